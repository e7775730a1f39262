/*
 * Maps element names to lists of CompSDO instances in a ConcurrentHashMap, alongside a sub-pool
 * type value. print renders each non-null instance as JSON, each one preceded by SysDef.LINE_SP.
 * copyPool looks up both pools through DataPoolManager. For each element name in the source, it
 * replaces the destination's list with objectClone copies of the source entries.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.global.SysDef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class DataPool implements Serializable{
	private static final long serialVersionUID = 1L;
	private ConcurrentHashMap <String ,ArrayList<CompSDO>> elementTable=new ConcurrentHashMap <String ,ArrayList<CompSDO>>();
    private int  subDataPoolType;
    private String[] occupyFlag;
    public int getSubDataPoolType() {
		return subDataPoolType;
	}
	public void setSubDataPoolType(int subDataPoolType) {
		this.subDataPoolType = subDataPoolType;
	}
	
	public ConcurrentHashMap<String, ArrayList<CompSDO>> getElementTable() {
		return elementTable;
	}
	public void setElementTable(ConcurrentHashMap elementtable) {
		if(this.elementTable==null)this.elementTable=new ConcurrentHashMap <String ,ArrayList<CompSDO>>();
		this.elementTable = elementtable;
	}
	public String[] getOccupyFlag() {
		return null;
	}
	public String[] setOccupyFlag(String dtaFlag) {
		return null;
	}
	public String[] delOccupyFlag(String dtaFlag) {
		return null;
	}
	public String[] clearOccupyFlag() {
		return null;
	}
	public String print(){
		Iterator<String> it=elementTable.keySet().iterator();
		StringBuffer buf=new StringBuffer();
		while(it.hasNext()){
			String key=it.next();
			ArrayList<CompSDO> sdoList= elementTable.get(key);
			if(sdoList!=null){
				for (CompSDO sdo : sdoList) {
					if(sdo!=null){
						buf.append(SysDef.LINE_SP).append(sdo.toJSON());
					}
				}
				
			}
		}
		return buf.toString();
	}
	public int size(){
		return 0;
	}
	
	/**
	 * 将源EP的数据拷贝到目的EP
	 * @param srcEpID
	 * @param dstEpID
	 */
	public static void copyPool(String srcEpID,String dstEpID){
		// Copying a pool onto itself returns at once, leaving it unchanged.
		if(srcEpID.equals(dstEpID)){
			return ;
		}
		DataPool srcPool=DataPoolManager.getEpById(srcEpID);
		DataPool dstPool=DataPoolManager.getEpById(dstEpID);
		ConcurrentHashMap <String ,ArrayList<CompSDO>> srcElement=srcPool.getElementTable();
		ConcurrentHashMap <String ,ArrayList<CompSDO>> dstElement=dstPool.getElementTable();
		Iterator<?> iterator =srcElement.keySet().iterator();
		ArrayList<CompSDO> dstList;
		while (iterator.hasNext()) {
			String elementName=(String)iterator.next();
			// A fresh list for each name replaces the destination's list for that name, and null
			// entries are left out. Names that exist only in the destination keep their lists.
			dstList= new ArrayList<CompSDO> ();
			ArrayList<CompSDO> srcList= srcElement.get(elementName);
			for (CompSDO sdo : srcList) {
				if(sdo!=null){
					dstList.add(sdo.objectClone());
				}
			}
			dstElement.put(elementName, dstList);
		}
	}
	
}
