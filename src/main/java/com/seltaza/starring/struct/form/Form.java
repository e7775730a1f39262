package com.seltaza.starring.struct.form;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Message body definition: a name, a description and an ordered list of FormItem elements, plus
 * the template file it was read from.
 */
public class Form  implements Serializable, Cloneable,IResData{
 
	/**
	 * Field serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;
	/** 报文体名称 */
    private String formName;
    /** 报文体描述 */
    private String formDesc;
    /** formItem列表*/
    List<FormItem> itemList = new ArrayList<FormItem>();
    
    /** 模板所在文件 */
	private String sourceFile = "";
    
    /**
     * @see com.seltaza.starring.struct.IResData#getName()
     */
    public String getName() {
        return formName;
    }
    
    /**
     * @see com.seltaza.starring.struct.IResData#print()
     */
    public void print() {
        System.out.println("----Form:"+getName()+"----");
        System.out.println("FormName:"+formName);
        System.out.println("FormDesc:"+formDesc);

        Iterator<FormItem> iterFormItem = itemList.iterator();
        FormItem formItem;
        while( iterFormItem.hasNext() ){
            formItem = iterFormItem.next();
            formItem.print();
        }
    }
    
    /**
     * @see com.seltaza.starring.struct.IResData#objectClone()
     */
    public Object objectClone() {
        Form formClone = null;
        try {
            // super.clone copies fields shallowly. Unless itemList is replaced below, the clone
            // and this form would share one list.
            formClone = (Form)super.clone();
            // itemList must be an ArrayList here. The cast throws ClassCastException for any other
            // List passed to setItemList.
            ArrayList<FormItem> itemList = (ArrayList<FormItem>)this.getItemList(); 
            ArrayList<FormItem> itemListClone = new ArrayList<FormItem>();
            int size=itemList.size();
            if(null!=itemList && size>0){
            	FormItem formItemClone;
                for( FormItem formItem: itemList ){
                    formItemClone = (FormItem)formItem.objectClone();
                    itemListClone.add(formItemClone);
                }
            }
            formClone.setItemList(itemListClone);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        // Null is returned only when super.clone throws, and Object.clone does that only for
        // classes that lack Cloneable.
        return formClone;
    }
    
    /**
     * 获取 formName 的值
     * @return Returns the formName.
     */
    public String getFormName() {
        return formName;
    }
    /**
     * 设置 formName 的值
     * @param formName The formName to set.
     */
    public void setFormName(String formName) {
        this.formName = formName;
    }
    /**
     * 获取 formDesc 的值
     * @return Returns the formDesc.
     */
    public String getFormDesc() {
        return formDesc;
    }
    /**
     * 设置 formDesc 的值
     * @param formDesc The formDesc to set.
     */
    public void setFormDesc(String formDesc) {
        this.formDesc = formDesc;
    }
    /**
     * 获取 itemList 的值
     * @return Returns the itemList.
     */
    public List<FormItem> getItemList() {
        // Returns the live list, so caller changes show in this form.
        return itemList;
    }
    /**
     * 设置 itemList 的值
     * @param itemList The itemList to set.
     */
    public void setItemList(List<FormItem> itemList) {
        // Stores the caller's list itself, so later changes to that list show in this form.
        this.itemList = itemList;
    }

	@Override
	public String toXML() {
		
		// Always null for a Form.
		return null;
	}
	
	/**
	 * getSourceFile获取文件名称.
	 * @return String
	 */
	public String getSourceFile() {
		return sourceFile;
	}
	
	/**
	 * setSourceFile设置文件名称.
	 * @param sourceFile
	 */
	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}
	
	
}
