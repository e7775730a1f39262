/*
 * Holds one element name, returned by both getName and getElemName, written to standard output by
 * print and copied by objectClone. Form's objectClone calls objectClone on each of its items, so
 * each Form copy gets its own FormItem objects.
 */
package com.seltaza.starring.struct.form;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class FormItem implements Serializable, Cloneable,IResData {
	
	/**
	 * Field serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;
	/** 体内元素名 */
    private String elemName;
    
    /**
     * @see com.seltaza.starring.struct.IResData#getName()
     */
    public String getName() {
        return elemName;
    }


    /**
     * @see com.seltaza.starring.struct.IResData#print()
     */
    public void print() {
        System.out.println("----FormItem:" + getName() + "----");
        System.out.println("ElemName:" + elemName);
    }

	/**
     * @see com.seltaza.starring.struct.IResData#objectClone()
     */
    public Object objectClone() {
        FormItem formItemClone = null;
        try {
            // Object.clone copies fields one by one, so the copy shares the same elemName String
            // reference.
            formItemClone = (FormItem) super.clone();
        } catch (CloneNotSupportedException e) {
            // If cloning throws, the trace is printed and formItemClone stays null, so callers
            // receive null.
            e.printStackTrace();
        }
        return formItemClone;
    }

    /**
     * 获取 elemName 的值
     * @return Returns the elemName.
     */
    public String getElemName() {
    	
        return elemName;
    }

    /**
     * 设置 elemName 的值
     * @param elemName The elemName to set.
     */
    public void setElemName(String elemName) {
        this.elemName = elemName;
    }


	@Override
	public String toXML() {
		// Returns null, so no XML text is produced for an item.
		return null;
	}

}
