/*
 * Static shortcuts over EPOper that read the current domain id from
 * DtaInfo.getInstance().getTpId() on every call and pass it in front of the caller's arguments.
 * Because of this, the result depends on which domain is current when the call runs. The
 * same-domain copy methods pass that id twice, so source and target sit in one domain. Each
 * wrapper returns the delegate's result unchanged.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.struct.dta.DtaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 简化标注域操作<br>
 * 
 * 该类继承自EPOper类,为简化标注域操作类,提供更简洁的方法 
 * 不需要再指定domain,直接使用当前标注域进行数据在内存中的存取 
 * 
 * @see com.seltaza.starring.datapool.EPOper
 */
public class SEPOper extends EPOper
{
	/**
	 * 数据传输
	 * @param elementName
	 * @param suffixIx
	 * @param object
	 * @return
	 */
	public static boolean put(String elementName,int suffixIx,Object object)
	{
		String epID=DtaInfo.getInstance().getTpId();
		return put(epID,elementName,suffixIx,object);
	}
	public static int getSuffixNo(String elementName)
	{
		String epID=DtaInfo.getInstance().getTpId();
		return getSuffixNo(epID, elementName);
	}
	
	public static boolean isExistSDO(String elementName)
	{
		String epID=DtaInfo.getInstance().getTpId();
		return isExistSDO(epID, elementName);
	}
	
	public static boolean put(String elementName,String value)
	{
		String epID=DtaInfo.getInstance().getTpId();
		return put(epID, elementName, value);
	}
	
	/**
	 * Chosen for non-String values; a String argument resolves to put(String, String) above
	 * instead, since Java prefers the more specific parameter type.
	 */
	public static boolean put(String elementName,Object value)
	{
		String epID=DtaInfo.getInstance().getTpId();
		return put(epID, elementName, value);
	}
	public static CompSDO getComp(String elementName, int suffixNo)
	{
		String epID=DtaInfo.getInstance().getTpId();
		// getComp and getCompObj both pass a suffix or index along with the name; which occurrence
		// that selects is decided by the delegate.
		return getComp(epID, elementName, suffixNo);
	}
	
	public static ArrayList<CompSDO> getCompArray(String compSDOElementName){
		String epID = DtaInfo.getInstance().getTpId();
		return getCompArray(epID, compSDOElementName);
	}
	
	public static Object get(String elementName,int suffixIx)
	{
		String epID=DtaInfo.getInstance().getTpId();
		return get(epID,elementName,suffixIx);
	}
	
	public static Object getList(String elementName)
	{
		String epID=DtaInfo.getInstance().getTpId();
		return getList(epID,elementName);
	}

	public static Object get(String elementName)
	{
		String epID=DtaInfo.getInstance().getTpId();
		return get(epID,elementName);
	}
	
	public static Object getObject(String elementName)
	{
		String epID=DtaInfo.getInstance().getTpId();
		return getObject(epID,elementName);
	}
	
	public static Object getPathObject(String dataEleName, int idx){
		String epID = DtaInfo.getInstance().getTpId();
		return getPathObject(epID, dataEleName, idx);
	}
	
	/**
	 * 把epid的内容转化为byte[]
	 * @return
	 */
	public static byte[] epToBuf(){
		// Pairs with bufToEP, which loads a buffer into whichever domain is current when it runs,
		// not necessarily the one that produced the buffer.
		String epID = DtaInfo.getInstance().getTpId();
		return epToBuf(epID);
	}
	
	/**
	 * 把byte[]转化为epid 的内容
	 * @param value
	 * @return
	 */
	public static Object bufToEP(byte[] value){
		String epID = DtaInfo.getInstance().getTpId();
		return bufToEP(epID, value);
	}
	
	
	/**
	 * 在同一EP中复制path
	 * @param copyedElementName
	 * @param copyToElementName
	 * @return
	 */
	public static boolean copyPath(String copyedElementName,String copyToElementName){
		String epID = DtaInfo.getInstance().getTpId();
		// The current id is passed as both domain arguments, so the copy stays inside one domain;
		// copy, copySDO, copyRoot and copySdoValue below follow the same pattern.
		return copyPath(epID, epID, copyedElementName, copyToElementName);
	}
	
	/**
	 * 将指定的被拷SDO,重新生成一个新的拷贝好的CompSDO
	 * 
	 * @param copyedElementName 
	 * 				要拷贝的SDO的名称
	 * @param copyToElementName 
	 * 				要拷贝到的SDO的名称
	 * @return
	 * 		true表示拷贝成功，false表示拷贝失败
	 */
	public static boolean linkPath(String copyedElementName,String copyToElementName){
		String epID = DtaInfo.getInstance().getTpId();
		// Unlike copyPath, this delegate takes a single domain id, so the id is passed only once.
		return linkPath(epID, copyedElementName, copyToElementName);
	}
	
	/**
	 * 在同一EP中复制
	 * @param copyedElementName
	 * @param copyToElementName
	 * @return
	 */
	public static boolean copy(String copyedElementName, String copyToElementName)
	{
		String epID = DtaInfo.getInstance().getTpId();
		return copy(epID, epID, copyedElementName, copyToElementName);
	}
	
	/**
	 * 在同一EP中复制SDO
	 * @param copyedElementName
	 * @param copyToElementName
	 * @return
	 */
	public static boolean copySDO(String copyedElementName,String copyToElementName){
		String epID = DtaInfo.getInstance().getTpId();
		return copySDO(epID, epID, copyedElementName, copyToElementName);
	}
	
	/**
	 * 在同一EP中拷贝根节点
	 * @param copyedElementName
	 * @param copyToElementName
	 * @return
	 */
	public static boolean copyRoot(String copyedElementName,String copyToElementName){
		String epID = DtaInfo.getInstance().getTpId();
		return copyRoot(epID, epID, copyedElementName, copyToElementName);
	}
	
	/**
	 * 复制同一标注域中的数组
	 * @param copyedElementName
	 * @param copyToElementName
	 * @param source
	 * @return
	 */
	public static boolean copy(String copyedElementName,String copyToElementName,int[] source){
		String epID = DtaInfo.getInstance().getTpId();
		return copy(epID, epID, copyedElementName, copyToElementName, source);
	}
	
	/**
	 * 在同一标注域中复制SDO
	 * @param copyedElementName
	 * @param copyToElementName
	 * @param copyedSuffixNo
	 * @param copytoSuffixNo
	 * @return
	 */
	public static boolean copy(String copyedElementName,String copyToElementName,int copyedSuffixNo,int copytoSuffixNo){
		
		String epID = DtaInfo.getInstance().getTpId();
		return copy(epID, epID, copyedElementName, copyToElementName, copyedSuffixNo, copytoSuffixNo);
	}
	/**
	 * 在同一EP中拷贝SDO中的元素
	 * @param copyedElementName 要拷贝的SDO的名称
	 * @param copyToElementName 拷贝到的SDO的名称
	 * @param copyedSuffixNo 拷贝SDO的新标号
	 * @param copytoSuffixNo 被拷贝到的SDO的地址
	 * @return
	 */
	public static boolean copySdoValue(String copyedElementName,String copyToElementName,int copyedSuffixNo,int copytoSuffixNo){
		String epID = DtaInfo.getInstance().getTpId();
		return copySdoValue(epID, epID, copyedElementName, copyToElementName, copyedSuffixNo, copytoSuffixNo);
	}
	
	
	/**
	 * 在同一EP中将不同SDO中的元素组成list
	 * @param srcName 源FieldSDO名称
	 * @param dstName 目标FieldSDO名称
	 * @param srcItemNameList 源CompSDO的元素列表
	 * @param dstItemNameList 目标CompSDO的元素列表
	 * @return
	 */
	public static FieldSDO copyValueAsList(String srcName, String dstName, ArrayList<String> srcItemNameList,
            ArrayList<String> dstItemNameList){
		String epID = DtaInfo.getInstance().getTpId();
		// Only one domain id is passed, so both the source and target items are looked up in the
		// current domain; the FieldSDO built by the delegate is returned.
		return copyValueAsList(epID, srcName, dstName, srcItemNameList, dstItemNameList);
	}
	
	/**
	 * 获取CompSDO类型的Object对象
	 * @param elemName
	 * @param idx
	 * @return
	 */
	public static CompSDO getCompObj(String elemName,int idx){
		String epID = DtaInfo.getInstance().getTpId();
		return getCompObj(epID, elemName, idx);
	}
	
	/**
	 * Both delete overloads return the delegate's boolean unchanged; the second one also passes a
	 * suffix number.
	 */
	public static boolean delete(String elementName)
	{
		
		String epID=DtaInfo.getInstance().getTpId();
		return delete(epID,elementName);
	}
	
	public static boolean delete(String elementName,int suffixNo)
	{		
		String epID=DtaInfo.getInstance().getTpId();
		return delete(epID,elementName,suffixNo);
	}	
	/**
	 * 将当前标注域的内容转换为JSON
	 * @param charSet
	 * @return
	 */
	public static String epToJSON(String charSet){
		// The charset name is passed through untouched, and epToXml below does the same for XML
		// output.
		String epID = DtaInfo.getInstance().getTpId();
		return epToJSON(epID,charSet);
	}
	
	/**
	 * 将当前标注域的内容转换为XML
	 * @param charSet
	 * @return
	 */
	public static String epToXml(String charSet){
		String epID = DtaInfo.getInstance().getTpId();
		return epToXml(epID,charSet);
	}
	
	/**
	 * 将XML内容装入当前标注域
	 * @param xmlStr
	 */
	public static void xmlToEP(String xmlStr){
		// Unlike the copy methods, the XML and JSON loaders return no status, so callers cannot
		// check a result here.
		String epID = DtaInfo.getInstance().getTpId();
		xmlToEP(epID,xmlStr);
	}
	
	/**
	 * 将XML内容装入当前标注域的指定SDO
	 * @param xmlStr
	 * @param sdoElementName
	 */
	public static void xmlToSDO(String xmlStr,String sdoElementName){
		String epID = DtaInfo.getInstance().getTpId();
		xmlToSDO(epID,xmlStr,sdoElementName);
	}
	
	/**
	 * 将JSON内容装入当前标注域
	 * @param jsonStr
	 */
	public static void jsonToEP(String jsonStr){
		String epID = DtaInfo.getInstance().getTpId();
		jsonToEP(epID,jsonStr);
	}
	
	/**
	 * 获得SDO信息
	 * @param key
	 * @return
	 */
	public static CompSDO getCompSDO(String key){
		// The local variable only holds the delegate's result before returning it;
		// getCompSDO(String, int) below does the same with a suffix number.
		String epID = DtaInfo.getInstance().getTpId();
		CompSDO epidCompSDO=null;	
		epidCompSDO = getCompSDO(epID,key);
		
		return epidCompSDO;
	}
	
	/**
	 * 获得SDO信息
	 * @param elementName
	 * @param suffixNo
	 * @return
	 */
	public static CompSDO getCompSDO(String elementName,int suffixNo){
		String epID = DtaInfo.getInstance().getTpId();
		CompSDO epidCompSDO=null;	
		epidCompSDO = getCompSDO(epID,elementName,suffixNo);	
		return epidCompSDO;
	}
	
	/**
	 * epToObject and objectToEp both resolve the current domain at call time: the first returns
	 * the delegate's list, and the second writes the object's content into that domain.
	 */
	public static List<Object> epToObject(String dataEleName){
		String epId = DtaInfo.getInstance().getTpId();
		return epToObject(epId,dataEleName);
	}
	
	
	/**
	 * 从对象中创建SDO内容
	 * @param obj
	 */
	public static void objectToEp(Object obj){
		String epId = DtaInfo.getInstance().getTpId();
		objectToEp(epId,obj);
	}
	
	
}
