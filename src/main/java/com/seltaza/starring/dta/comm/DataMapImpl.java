/*
 * Copies data from a source data pool to a destination pool, both found by endpoint ID, following
 * mapping entries read from the mapping table of an ALA or DTA resource. processDataMap picks that
 * table by srcType and runs setDataMap twice, first with empty service names and then with the
 * given ones. It then copies the platform element lists, copies transfer files when the DRQ info
 * marks a file exchange, and at log level 8 dumps both pools as JSON. setDataMap drives getValue
 * and setValue for each mapping item, and flag 1 selects the i-lists while any other flag selects
 * the o-lists.
 */
package com.seltaza.starring.dta.comm;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPool;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.EpxLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.datamap.DataMapInfo;
import com.seltaza.starring.struct.datamap.DataMapItem;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.FileTool;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class DataMapImpl implements IDataMap {
	/**
	 * flag==1  src -> dest
	 * flag==2  dest -> src
	 */
	@Override
	public boolean processDataMap(String srcEpId, String dstEpId, int srcType, int dstType, String srcDtaName, 	// 数据映射
			String dstDtaName, String srcSvcName, String dstSvcName, int flag, String version) {
		
		//版本无作用，暂时不用增加操作
		
		TransLog.getInstance().info("数据映射 Src:"+srcDtaName+" Dest:"+dstDtaName+
										" SrcSvc:"+srcSvcName+" DestSvc:"+dstSvcName);
		EpxLog epxLog=new EpxLog();
		
		Object obj=null;
		ConcurrentHashMap<String, DataMapInfo> dataMapTable = null;
		// Only srcType 2 (an ALA resource) and 1 (a DTA resource) choose a mapping table.
		if(srcType==2){
			obj=PoolOperate.getResData(PoolOperate.ALA, srcDtaName);
			ALA ala=(ALA)obj;
			dataMapTable=ala.getDataMapTable();
		}else if(srcType==1){
			obj=PoolOperate.getResData(PoolOperate.DTA, srcDtaName);
			DTA dta=(DTA)obj;
			dataMapTable=dta.getDataMapTable();
		}
		
		// The pass with empty service names applies entries keyed without services. The
		// service-specific pass runs after it, so its writes land last for the same targets.
		setDataMap( srcEpId, dstEpId,  srcType,  dstType,  srcDtaName,  dstDtaName,  
				"",  "",  flag, dataMapTable);

		setDataMap( srcEpId, dstEpId,  srcType,  dstType,  srcDtaName,  dstDtaName,  
				srcSvcName,  dstSvcName,  flag, dataMapTable);
		
		setPlamList( srcEpId,  dstEpId);
		
		// Files are copied only after the data mapping and the platform elements are done.
		boolean isfile = DtaInfo.getInstance().getDrqInfo().isFile();
		if(isfile){
			copyFile(srcEpId,dstEpId, srcDtaName,  dstDtaName, flag) ;
		}
		
		if(epxLog.isLog(8)){
			int srcEpSize = DataPoolManager.getEpById(srcEpId).size();
			int dstEpSize = DataPoolManager.getEpById(dstEpId).size();
			String srcEpStr = EPOper.epToJSON(srcEpId, "UTF-8");
			String dstEpStr = EPOper.epToJSON(dstEpId, "UTF-8");
			// For flag 2 the DTA names go to writeEpxLog in reverse order, destination first. A
			// flag other than 1 or 2 writes no log.
			if(flag==2){
				epxLog.writeEpxLog(srcEpId, dstEpId, srcSvcName, dstSvcName, srcEpSize, dstEpSize, srcEpStr, 
						dstEpStr, dstDtaName, srcDtaName);
			}else if(flag==1){
				epxLog.writeEpxLog(srcEpId, dstEpId, srcSvcName, dstSvcName, srcEpSize, dstEpSize, srcEpStr, 
						dstEpStr, srcDtaName, dstDtaName);
			}
		}
		return true;
	}
	
	/**
	 * 数据映射
	 * @param srcEpId
	 * @param dstEpId
	 * @param srcType
	 * @param dstType
	 * @param srcDtaName
	 * @param dstDtaName
	 * @param srcSvcName
	 * @param dstSvcName
	 * @param flag 1 为DRQ  2 为DRS
	 * @param dataMapTable
	 */
	private void setDataMap(String srcEpId, String dstEpId, int srcType, int dstType, String srcDtaName, 
			String dstDtaName, String srcSvcName, String dstSvcName, int flag, 
			ConcurrentHashMap<String, DataMapInfo> dataMapTable) {
		
		
		// Example: srcDtaName A, srcType 1, srcSvcName S1, dstDtaName B, dstType 2, dstSvcName S2
		// gives "A|1|S1|B|2|S2". With empty service names it gives "A|1||B|2|". When no entry
		// matches the key, the method does nothing.
		String key="";
		/*
		 * DTAYD_0001|1|PYXX0001|__DRQ_ROOT_PAYMENT201412041340v01.00|2|PYXX0002
		 * DTAYD_0001|1|PYXX0001|__DRQOUT_PAYMENT201412041340v01.00|2|PYXX0002
		 */
		key = String.format("%s|%s|%s|%s|%s|%s", srcDtaName, srcType, srcSvcName, dstDtaName, dstType, dstSvcName);
		
		//map中获取需要的数据映射信息
		DataMapInfo info = dataMapTable.get(key);
		
		if(null != info){//如果该数据映射信息不为空，则进入
			/*
			 * 1.drq:目的dta中到drq的数据映射信息  drs:源dta到drs的数据映射信息
			 * 2.drq:源dta向目的dta的数据映射信息  drs:目的dta向源dta的数据映射信息
			 */
			ArrayList<DataMapItem> itemList = null;		//源到目的数据映射关系列表
			ArrayList<String> elemList = null;			//需要复制的sdo名称列表
			String inSdoName = "";
			String outSdoName = "";
			// Flag 1 uses the i-prefixed source name, destination name, item list and element
			// list. Every other flag value uses the o-prefixed ones.
			if(flag == 1){//1.请求	服务中间件到业务中间件拷贝所有元素 2.接收 业务中间件到服务中间件需要有映射的拷贝
				itemList = info.getiItemList();
				inSdoName = info.getiSrcSdoName();
				outSdoName = info.getiDstSdoName();
				elemList = info.getiElemList();
			} else {//1.请求	服务中间件到业务中间件拷贝所有元素 2.接收 业务中间件到服务中间件需要有映射的拷贝
				itemList = info.getOItemList();
				inSdoName = info.getoSrcSdoName();
				outSdoName = info.getoDstSdoName();
				elemList = info.getoElemList();
			}
			
			CompSDO inSdo = null;
			if(inSdoName != null){
				inSdo = EPOper.getCompSDO(srcEpId, inSdoName, 0);	//第一个
			}
			DataPool dp = DataPoolManager.getEpById(srcEpId);
			ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp.getElementTable();
			ArrayList<CompSDO> compSDOList = null;
			// When the source pool holds a list under inSdoName, the loop below walks each
			// occurrence. Otherwise inSdo stays the first instance and the loop runs once.
			if(!StringTool.isNullOrEmpty(inSdoName)){
				compSDOList = poolMap.get(inSdoName);
			}
			
			if(inSdoName != null){
				inSdo = EPOper.getCompSDO(srcEpId, inSdoName, 0);
			}
			int index=0;
			// The do-while always runs at least once. Source occurrence i is written to
			// destination occurrence i. For example, three source occurrences give passes with
			// index 0, 1 and 2.
			do {
				if(compSDOList != null){
					inSdo = compSDOList.get(index);
				}
				
				CompSDO outSdo = null;
				if(outSdoName != null){
					outSdo = EPOper.getCompSDO(dstEpId, outSdoName, index);
				}
				
				TransLog.getInstance().info("数据映射 InElementName:"+inSdoName+" OutElementName:"+outSdoName);
				Object value = null;
				// Each item reads from inSdo and writes to outSdo, in the order the list holds the
				// items.
				for(DataMapItem item : itemList){ //如果是复合sdo,输出一次sdo后循环一次
					//根据不同映射方式取值
					value = getValue(item, inSdo, srcEpId);
					
					//根据不同的映射方式赋值
					setValue(item, outSdo, value, dstEpId, index);
				}
				index++;
				
			} while (compSDOList != null && index < compSDOList.size());
			
			// For a non-serial DTA, each named element is copied whole with EPOper.copy, after the
			// item mappings.
			if(!DtaInfo.getInstance().isSerial()){	//如果不是串行DTA，则将元素列表中的元素全部拷贝
				if(null != elemList && elemList.size() > 0){

					for(String elem : elemList) {
						TransLog.getInstance().info("传输对象："+elem);
						EPOper.copy(srcEpId,dstEpId,elem);
					}
				}
			}
		}
	}

	/**取数据
	 * @param item
	 * @param inSdo
	 * @param epId 
	 * @return
	 */
	private Object getValue(DataMapItem item, CompSDO inSdo, String epId){
		Object value = null;
		// The expression is always evaluated against the source pool at index 0, whatever the loop
		// index is.
		if(item.getMapType() == 2){				//2-通过表达式获取值
			value = Expr.calc(item.getExprt(), epId, 0);
		} else {
			// With the source root flag the whole input SDO is cloned. Otherwise only the item
			// named by getSrcSdo is read.
			if(item.isSrcRootFlag()){
				value = inSdo.objectClone();
			} else {
				value = inSdo.getItemValue(item.getSrcSdo());
			}
		}
		return value;
	}
	
	/**根据不同的映射方式赋值
	 * @param item
	 * @param outSdo
	 * @param value
	 * @param epId 
	 * @param index
	 */
	private void setValue(DataMapItem item, CompSDO outSdo, Object value, String epId, int index){
		//根据不同的映射方式映射
		if(item.isDstRootFlag()){	//目标是复合sdo
			// A CompSDO value replaces outSdo. A FieldSDO value gives its first element, cast to
			// CompSDO. Any other value leaves outSdo as fetched from the destination.
			if(value instanceof CompSDO){
				outSdo = (CompSDO)value;
			} else if(value instanceof FieldSDO){
				outSdo = (CompSDO)((FieldSDO)value).get(0);
			}
			if(outSdo != null){
				//处理CompSDO数据导引
				EPOper.put(epId, outSdo.getElementName(), index, outSdo);
			}
		} else {
			// Without the destination root flag, a single item named by getDestSdo is set on the
			// fetched outSdo.
			outSdo.setItemValue(item.getDestSdo(), value);
		}
	}
	
	
	/**映射平台数据元素
	 * @param srcEpId, dstEpId
	 */
	private void setPlamList(String srcEpId, String dstEpId) {
		DtaInfo.getInstance().getDrqInfo();
		TransLog.getInstance().info("映射平台数据元素");

		ArrayList<CompSDO> slist = null;
		ArrayList<CompSDO> dlist = null;

		CompSDO temp = null;

		FieldSDO value = null;
		int i = 0;
		int size = 0;

		slist = (ArrayList<CompSDO>) EPOper.getList(srcEpId,
				"__GDTA_FORMAT");
		dlist = (ArrayList<CompSDO>) EPOper.getList(dstEpId,
				"__GDTA_FORMAT");

		// When the destination has no list, getCompSDO is called for that name and the list is
		// read again. dlist then holds whatever that call leaves in the pool.
		if (dlist == null) {
			temp = EPOper.getCompSDO(dstEpId, "__GDTA_FORMAT");
			dlist = (ArrayList<CompSDO>) EPOper.getList(dstEpId,
					"__GDTA_FORMAT");
		}

		i = 0;
		 
		// Source entries are paired with destination entries by position. Existing entries are
		// reused and extra ones are appended. For example, with 3 source and 1 destination
		// entries, entry 0 is reused and two new ones are added.
		size = dlist.size();
		if (slist != null) {
			for (CompSDO sdo : slist) {
				if (size > i) {
					temp = dlist.get(i);
				} else {
					temp = new CompSDO("__GDTA_FORMAT");
					dlist.add(temp);
				}

				// Each of the five format fields is copied with objectClone, one field at a time.
				value = sdo.get("__ERR_MSG");
				temp.set("__ERR_MSG", value.objectClone());
				value = sdo.get("__ERR_RET");
				temp.set("__ERR_RET", value.objectClone());

				value = sdo.get("__ESWT_SEQ");
				temp.set("__ESWT_SEQ", value.objectClone());

				value = sdo.get("__MQ_MESSAGEID");
				temp.set("__MQ_MESSAGEID", value.objectClone());

				value = sdo.get("__GDTA_FILENAME");
				temp.set("__GDTA_FILENAME", value.objectClone());
				i++;
			}
		}
		
		
		// HTTP header entries use the same position pairing and copy __KEY and __VALUE.
		// HttpHeaderOper.delete on the destination runs only after this copy.
		slist = (ArrayList<CompSDO>) EPOper.getList(srcEpId,
				"__HTTP_HEADER");
		dlist = (ArrayList<CompSDO>) EPOper.getList(dstEpId,
				"__HTTP_HEADER");

		if (dlist == null) {
			temp = EPOper.getCompSDO(dstEpId, "__HTTP_HEADER");
			dlist = (ArrayList<CompSDO>) EPOper.getList(dstEpId,
					"__HTTP_HEADER");
		}

		i = 0;

		size = dlist.size();
		if (slist != null) {
			for (CompSDO sdo : slist) {
				if (size > i) {
					temp = dlist.get(i);
				} else {
					temp = new CompSDO("__HTTP_HEADER");
					dlist.add(temp);
				}

				value = sdo.get("__KEY");
				temp.set("__KEY", value.objectClone());


				value = sdo.get("__VALUE");
				temp.set("__VALUE", value.objectClone());
				i++;
			}
		}
		// 清理原有实体对象头
		HttpHeaderOper.delete(dstEpId);
		
		// 流程
		slist = (ArrayList<CompSDO>) EPOper.getList(srcEpId,
				"__PLAT_FLOW");
		// Flow entries use the same pattern and copy __ERR_CODE and __ERR_MSG.
		dlist = (ArrayList<CompSDO>) EPOper.getList(dstEpId,
				"__PLAT_FLOW");

		if (dlist == null) {
			temp = EPOper.getCompSDO(dstEpId, "__PLAT_FLOW");
			dlist = (ArrayList<CompSDO>) EPOper.getList(dstEpId,
					"__PLAT_FLOW");
		}

		i = 0;

		size = dlist.size();
		if (slist != null) {
			for (CompSDO sdo : slist) {
				if (size > i) {
					temp = dlist.get(i);
				} else {
					temp = new CompSDO("__PLAT_FLOW");
					dlist.add(temp);
				}

				value = sdo.get("__ERR_CODE");
				temp.set("__ERR_CODE", value.objectClone());


				value = sdo.get("__ERR_MSG");
				temp.set("__ERR_MSG", value.objectClone());
				i++;
			}
		}
		
	
		
	}


	/**拷贝文件
	 * @param srcEpId, dstEpId, srcDtaName, dstDtaName, flag
	 */
	public static void copyFile(String srcEpId,String dstEpId, 
			String srcDtaName, String dstDtaName, int flag) {
		ArrayList<Object> list = new ArrayList<Object>();
		// The file names come from the __GDTA_FILENAME field of the first __GDTA_FORMAT entry. If
		// that list or field is absent, an empty name array is passed on.
		ArrayList<CompSDO> sdoList = EPOper.getCompArray(srcEpId, "__GDTA_FORMAT");
		if(sdoList != null){
			FieldSDO fieldSDO = sdoList.get(0).get("__GDTA_FILENAME");
			if(fieldSDO != null){
				list = fieldSDO.get();
			}
		}
		
		String[] tempFileName = new String[list.size()];
		int i = 0;
		Iterator<Object> its = list.iterator();
		
		while(its.hasNext()){
			// Each stored value is cast to String.
			String name = (String) its.next();
			tempFileName[i] = name;
			i++;
		}

		// Both paths take the form WORK_DIR/file/transfile/<dta name>, joined with FILE_SP.
		String srcPath = SysDef.WORK_DIR + SysDef.FILE_SP+"file"+ SysDef.FILE_SP 
				+ "transfile" + SysDef.FILE_SP + srcDtaName;
		String sdtPath = SysDef.WORK_DIR + SysDef.FILE_SP + "file"+ SysDef.FILE_SP
				+ "transfile" + SysDef.FILE_SP + dstDtaName;

		// Flag 1 copies the named files from the source DTA directory to the destination one. Any
		// other flag copies them the other way.
		if (flag == 1) {
			FileTool.FileCopy(srcPath, sdtPath, tempFileName);
		} else {
			FileTool.FileCopy(sdtPath, srcPath, tempFileName);
		}

	}
	
	public static void main(String[] args) {
	}

}
