/*
 * Copies mapped data elements from a source data pool to a destination data pool, each identified
 * by an EP id. Both public methods load mapping settings from an ALA or DTA resource chosen by
 * srcType. They gather the items for the direction given by flag, then add fixed platform items
 * that are built from the source pool's __GDTA_FORMAT and __PLAT_FLOW entries. Each item is then
 * applied in order: expression items are evaluated and written into the destination, and the other
 * items are copied only when the source element exists. A failed write, an unknown map type or any
 * exception is logged and returns false; on success, when epxLog.isLog(8) holds, both pools are
 * also dumped to the exchange log.
 */
package com.seltaza.starring.dta.comm;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.EpxLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.datamap.DataMapInfo;
import com.seltaza.starring.struct.datamap.DataMapItem;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMap implements IDataMap{

	public DataMap()
	{
	}

	/**
	 * Finds items by scanning the resource's list of DataMapInfo entries, filters them by ioType
	 * and builds new items, swapping source and destination for flag 2.
	 */
	public boolean processDataMap2(String srcEpId, String dstEpId, int srcType, int dstType, 
			String srcDtaName, String dstDtaName,
			String srcSrvName, String dstSrvName, int flag, String version) {

		EpxLog epxLog = new EpxLog();

		try {
			
			// Service names must be given as a pair or both left empty; a one-sided pair returns
			// false before any resource is read.
			if(!StringTool.isNullOrEmpty(srcSrvName) && StringTool.isNullOrEmpty(dstSrvName)) {
				return false;
			}
			
			else if(!StringTool.isNullOrEmpty(dstSrvName) && StringTool.isNullOrEmpty(srcSrvName)) {
				return false;
			}
			
			
			ArrayList<DataMapItem> listPlam = new ArrayList<DataMapItem>();
			
			ArrayList<DataMapItem> itemList = new ArrayList<DataMapItem>();
			

			Object obj = null;
			
			ArrayList<DataMapInfo> dataMapList = new ArrayList<DataMapInfo>();
			
			// srcType 2 reads the ALA resource and srcType 1 the DTA resource; any other value
			// leaves dataMapList empty, so only the platform items are applied.
			if(srcType == 2)
			{
				obj = PoolOperate.getResData(PoolOperate.ALA,srcDtaName);
				
				ALA ala =  (ALA) obj;
				dataMapList = ala.getDataMapList();
			}
			else if(srcType == 1)
			{
				obj = PoolOperate.getResData(PoolOperate.DTA,srcDtaName);
				DTA dta =  (DTA) obj;
				dataMapList = dta.getDataMapList();
				
			}
			
			for(DataMapInfo map : dataMapList)
			{

				String srcDtaNameMap = map.getSrcDta();
				String destDtaNameMap = map.getDstDta();
				int dstTypeMap = map.getDstType();
				String srcSvcNameMap = map.getSrcSvcName();
				String dstSvcNameMap = map.getDstSvcName();
				
				// An entry matches on source DTA name, destination type and destination DTA name;
				// srcType is not compared. An entry with no service names is transaction level and
				// is always taken. An entry with service names is taken only when the caller
				// passes both names and they equal the entry's names.
				if(srcDtaName.equals(srcDtaNameMap) && dstType == dstTypeMap && dstDtaName.equals(destDtaNameMap))
				{
					if(StringTool.isNullOrEmpty(srcSvcNameMap) && StringTool.isNullOrEmpty(dstSvcNameMap))
					{
						//交易级映射  SDO
						itemList.addAll(map.getItemList());
					}
					else if(!StringTool.isNullOrEmpty(srcSrvName)&& !StringTool.isNullOrEmpty(dstSrvName))
					{
						if(srcSvcNameMap.equals(srcSrvName) && dstSvcNameMap.equals(dstSrvName))
						{
						//服务级映射  SDO
							itemList.addAll(map.getItemList());
						}
						else 
						{
							continue;
						}
						
					}
					else 
					{
						continue;
					}
					
				}
			}
			
			ArrayList<DataMapItem> ioItemList = new ArrayList<DataMapItem>();

			// Only items whose ioType equals flag are kept, each copied into a new DataMapItem, so
			// the swap below leaves the resource's own items unchanged.
			for(DataMapItem item : itemList)
			{				
				int ioType = item.getIoType();
				if(flag == ioType)
				{

					DataMapItem temp = new DataMapItem();
					temp.setExprt(item.getExprt());
					temp.setIoType(item.getIoType());
					temp.setMapType(item.getMapType());

                    // output mapping swaps source and destination
                    if(flag == 2)
				    {

                        // For example, an item with source A and destination B becomes source B
                        // and destination A, so output data flows back the other way.
                        temp.setSrcSdo(item.getDestSdo());
                        temp.setDestSdo(item.getSrcSdo());

                    }
                    else
                    {
                        temp.setSrcSdo(item.getSrcSdo());
                        temp.setDestSdo(item.getDestSdo());
                    }

					ioItemList.add(temp);
				}
			}

			// Platform items get mapType 1 and ioType flag and are appended last, so they run
			// after the configured items in both directions.
			listPlam = getPlamList(srcEpId, 1, flag);
			ArrayList<DataMapItem> allList = new ArrayList<DataMapItem>();
			
			allList.addAll(ioItemList);
			allList.addAll(listPlam);
			for(DataMapItem item: allList)
			{
				// Items run in list order with no rollback; if one fails, writes made by earlier
				// items stay in the destination pool.
				int srcTyp = item.getMapType();
				String srcSDO = item.getSrcSdo();
				String dstSDO = item.getDestSdo();
				String expr = item.getExprt();
				

				if(srcTyp == 2)				
				{
					// The expression is evaluated against the source pool; if the put into the
					// destination fails, error 11226 is logged and mapping stops.
					Object value = Expr.calc(expr, srcEpId, 0);
                    if(!EPOper.put(dstEpId, dstSDO, value))
                    {
                        new ErrLog().errlog("11226",new Object[]{dstEpId,dstSDO,value});
                        return false;
                    }

				}
				else if(srcTyp == 1 || srcTyp == 0 || srcTyp == 4)
				{
					

					// If the existence check throws, 13319 is logged with the version, and isExist
					// stays false. The item is then skipped rather than aborting, just as a
					// missing source element is skipped.
					boolean isExist = false;
					try 
					{
						isExist = EPOper.isExistSDO(srcEpId, srcSDO);
					}
					catch (Exception e)
					{
						e.printStackTrace(BaseLog.getExpOut());
						new ErrLog().errlog("13319", new Object[]{version, "数据元素", srcSDO});
					}
					if(isExist)
					{
						// A dotted path such as __GDTA_FORMAT[0].__ERR_MSG is copied with
						// EPOper.copy at indexes 0 and 0; a plain name is copied whole with
						// copyRoot. Here only srcSDO decides which is used.
						if(srcSDO.contains(".") )
						{
							if(!EPOper.copy(srcEpId, dstEpId,	srcSDO, dstSDO, 0, 0))
                            {
                                new ErrLog().errlog("11225",new Object[]{srcEpId,srcSDO,dstEpId,dstSDO});
                                return false;
                            }
						}
						else
						{
							if(!EPOper.copyRoot(srcEpId, dstEpId, srcSDO, dstSDO))
                            {
                                new ErrLog().errlog("11225",new Object[]{srcEpId,srcSDO,dstEpId,dstSDO});
                                return false;
                            }
							
						}
											
					}
					
				}
				else
				{
					new ErrLog().errlog("11223",new Object[]{"item项",srcTyp});
					return false;
				}
				
			}
			// Pool sizes and JSON dumps are built only when this log level is on, to avoid
			// serializing both pools on every call.
			if (epxLog.isLog(8)) {					
					
				int srcEpSize = DataPoolManager.getEpById(srcEpId).size();
				int dstEpSize = DataPoolManager.getEpById(dstEpId).size();

				String srcEpStr = EPOper.epToJSON(srcEpId, "UTF-8");
				String dstEpStr = EPOper.epToJSON(dstEpId, "UTF-8");
				
				epxLog.writeEpxLog(srcEpId, dstEpId, srcSrvName, dstSrvName, srcEpSize, dstEpSize, srcEpStr, dstEpStr,srcDtaName, dstDtaName);
			}
			

			
		} catch (Exception e) {
		    // Any exception from the resource lookup, the cast or the mapping ends up here and is
		    // logged as 11221 with the four DTA and service names.
		    e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("11221",new Object[]{srcDtaName,srcSrvName,dstDtaName, dstSrvName});

			return false;
		}
		
		return true;
		
	}

	/**
	 * Instead of scanning, looks up at most two DataMapInfo entries by key in a table. Their items
	 * are already split into input and output lists, so no ioType filtering or swapping is done
	 * here.
	 */
	@Override
	public boolean processDataMap(String srcEpId, String dstEpId, int srcType, int dstType, 
			String srcDtaName, String dstDtaName,
			String srcSvcName, String dstSvcName, int flag, String version) {
		EpxLog epxLog = new EpxLog();
		
		try 
		{
			if(!StringTool.isNullOrEmpty(srcSvcName) && StringTool.isNullOrEmpty(dstSvcName)) {
				return false;
			}
			
			else if(!StringTool.isNullOrEmpty(dstSvcName) && StringTool.isNullOrEmpty(srcSvcName)) {
				return false;
			}
			
			ArrayList<DataMapItem> listPlam = new ArrayList<DataMapItem>();
			
			Object obj = null;
			
			ConcurrentHashMap<String,DataMapInfo> dataMapTable = null;
			
			if(srcType == 2)
			{
				obj = PoolOperate.getResData(PoolOperate.ALA,srcDtaName);
				ALA ala =  (ALA) obj;
				dataMapTable = ala.getDataMapTable();
				
			}
			else if(srcType == 1)
			{
				obj = PoolOperate.getResData(PoolOperate.DTA,srcDtaName);
				DTA dta =  (DTA) obj;
				dataMapTable =  dta.getDataMapTable();
				
			}
			// A null table, which includes any srcType other than 1 or 2, returns false without
			// mapping anything.
			if(dataMapTable == null)
			{
				//出现异常的情况
				return false;
			}
			
			listPlam = getPlamList(srcEpId, 1, flag);
			
			ArrayList<DataMapItem> allList = new ArrayList<DataMapItem>();
			
			// Transaction-level key: with srcDtaName "A", srcType 1, dstDtaName "B" and dstType 2,
			// the key is "A1B2".
			String key = srcDtaName +srcType + dstDtaName + dstType;
			
			DataMapInfo info = dataMapTable.get(key);
			
			if(info != null)
			{
				// flag 1 takes the input item list; any other flag takes the output list.
				if(flag == 1)
				{
					
					allList.addAll(info.getiItemList());
					
				}
				else 
				{
					allList.addAll(info.getOItemList());
				}
				
			}
			
			// Service-level key: adding service names "S" and "T" to the example above gives
			// "A1SB2T". Both levels may match. Service items are appended after transaction items,
			// so they write later to any destination the two share.
			key = srcDtaName + srcType + srcSvcName + dstDtaName + dstType+dstSvcName;
			
			info = dataMapTable.get(key);
			
			if(info != null)
			{
				if(flag == 1)
				{	
					allList.addAll(info.getiItemList());
				}
				else 
				{
					allList.addAll(info.getOItemList());
				}
			}
			
			// As in processDataMap2, platform items are applied after all configured items.
			allList.addAll(listPlam);
			for(DataMapItem item: allList)
			{
				int srcTyp = item.getMapType();
				String srcSDO = item.getSrcSdo();
				String dstSDO = item.getDestSdo();
				String expr = item.getExprt();
				

				if(srcTyp == 2)				
				{
					Object value = Expr.calc(expr, srcEpId, 0);

					// Unlike processDataMap2, this uses the put variant that takes an index
					// argument, passing 0.
					if(!EPOper.put(dstEpId, dstSDO, 0, value))
                    {
                        new ErrLog().errlog("11226",new Object[]{dstEpId,dstSDO,value});
                        return false;
                    }

				}
				else if(srcTyp == 1 || srcTyp == 0 || srcTyp == 4)
				{

					boolean isExist = false;
					try {
						isExist = EPOper.isExistSDO( srcEpId,  srcSDO);
					} catch (Exception e) {
						e.printStackTrace(BaseLog.getExpOut());
						new ErrLog().errlog("13319", new Object[]{version, "数据元素", srcSDO});
					}
					if(isExist)
					{
						// The indexed copy is used when either side is a dotted path; only when
						// both are plain names is the whole root copied.
						if(srcSDO.contains(".") || dstSDO.contains("."))
						{
							
							if(!EPOper.copy(srcEpId, dstEpId,	srcSDO, dstSDO, 0, 0))
                            {
                                new ErrLog().errlog("11225",new Object[]{srcEpId,srcSDO,dstEpId,dstSDO});
                                return false;
                            }
						}
						else
						{
							if(!EPOper.copyRoot(srcEpId, dstEpId, srcSDO, dstSDO))
                            {
                                new ErrLog().errlog("11225",new Object[]{srcEpId,srcSDO,dstEpId,dstSDO});
                                return false;
                            }
						}
											
					}
				}
				else
				{
					new ErrLog().errlog("11223",new Object[]{"item项",srcTyp});
					return false;
				}
				
			}
			if (epxLog.isLog(8)) {					
					
				int srcEpSize = DataPoolManager.getEpById(srcEpId).size();
				int dstEpSize = DataPoolManager.getEpById(dstEpId).size();
				String srcEpStr = EPOper.epToJSON(srcEpId, "UTF-8");
				String dstEpStr =EPOper.epToJSON( dstEpId,"UTF-8");
				
				epxLog.writeEpxLog(srcEpId, dstEpId, srcSvcName, dstSvcName, srcEpSize, dstEpSize, srcEpStr, dstEpStr,srcDtaName, dstDtaName);
			}
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("11221",new Object[]{srcDtaName,srcSvcName,dstDtaName, dstSvcName});

			return false;
		}
		return true;
		
	}

	/**
	 * Builds one identity item, with the same source and destination name, for each platform data
	 * element name, in the key set's iteration order.
	 */
	private ArrayList<DataMapItem> getPlamList(int mapType, int ioType)
	{
		//默认返回所有全局的变量
		ArrayList<DataMapItem> list = new ArrayList<DataMapItem>();
		Map<String,DataElement> map= PoolOperate.getPlatDataElemHashMap();
		List<String> plamElementList  = new ArrayList<String>(map.keySet());
		for(Iterator<String> iter = plamElementList.iterator(); iter.hasNext();)
		{
			String name = iter.next();
			DataMapItem item  = new DataMapItem();
			item.setSrcSdo(name);
			item.setDestSdo(name);
			item.setMapType(mapType);
			item.setIoType(ioType);

			list.add(item);
		
		}
		
		return list;		
		
	}
	
	/**
	 * Builds identity items for the error and sequence fields of every occurrence of __GDTA_FORMAT
	 * and __PLAT_FLOW in the given pool. A count of zero adds nothing for that name.
	 */
	private ArrayList<DataMapItem> getPlamList(String epId, int mapType, int ioType)
	{	
		ArrayList<DataMapItem> list = new ArrayList<DataMapItem>();
		
		// If the pool holds 2 occurrences, indexes 0 and 1 each get __ERR_MSG, __ERR_RET and
		// __ESWT_SEQ items, giving 6 items.
		int num = EPOper.getSuffixNo(epId, "__GDTA_FORMAT");

		for(int i=0;i<num;i++)
		{
			DataMapItem item  = new DataMapItem();
			item.setSrcSdo("__GDTA_FORMAT"+"["+i+"]"+"."+"__ERR_MSG");
			item.setDestSdo("__GDTA_FORMAT"+"["+i+"]"+"."+"__ERR_MSG");
			item.setMapType(mapType);
			item.setIoType(ioType);
			list.add(item);
			item  = new DataMapItem();
			item.setSrcSdo("__GDTA_FORMAT"+"["+i+"]"+"."+"__ERR_RET");
			item.setDestSdo("__GDTA_FORMAT"+"["+i+"]"+"."+"__ERR_RET");
			item.setMapType(mapType);
			item.setIoType(ioType);
			list.add(item);
			item = new DataMapItem();
			item.setSrcSdo("__GDTA_FORMAT"+"["+i+"]"+"."+"__ESWT_SEQ");
			item.setDestSdo("__GDTA_FORMAT"+"["+i+"]"+"."+"__ESWT_SEQ");
			item.setMapType(mapType);
			item.setIoType(ioType);
			list.add(item);
			
		}		

		// Each __PLAT_FLOW occurrence adds two items, __ERR_CODE and __ERR_MSG, after all the
		// __GDTA_FORMAT items.
		num = EPOper.getSuffixNo(epId, "__PLAT_FLOW");
		
		for(int i=0;i<num;i++)
		{
			DataMapItem item  = new DataMapItem();
			item.setSrcSdo("__PLAT_FLOW"+"["+i+"]"+"."+"__ERR_CODE");
			item.setDestSdo("__PLAT_FLOW"+"["+i+"]"+"."+"__ERR_CODE");
			item.setMapType(mapType);
			item.setIoType(ioType);
			list.add(item);
			item  = new DataMapItem();
			item.setSrcSdo("__PLAT_FLOW"+"["+i+"]"+"."+"__ERR_MSG");
			item.setDestSdo("__PLAT_FLOW"+"["+i+"]"+"."+"__ERR_MSG");
			item.setMapType(mapType);
			item.setIoType(ioType);
			list.add(item);
		}
		
		return list;		
		
	}
}
