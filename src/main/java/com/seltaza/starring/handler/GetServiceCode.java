/*
 * Resolves the service code of the current request from the per-request DtaInfo and the DTA
 * parameters held in the resource pool. getServiceCode picks its source by content type and
 * protocol: a URL segment for file uploads, a walk through a CompSDO list for combined deployment,
 * an XPath query for XML, a slash path through parsed maps for JSON, and the URL tail for the
 * other protocols. An empty result raises 16011; otherwise the code is logged and returned. The
 * two URL helpers apply the seven-part URL rule for one protocol each and return null when it does
 * not apply.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.pubmethod.Head;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.util.StringTool;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/** 
 * <p>Description: 获取服务码</p>
 */

public class GetServiceCode {

	/**
	 * 
	 * getServiceCode:获取报文中对应位置的值.
	 * 
	 * @param pathName 服务码在报文中的路径
	 * @return 服务码
	 */
	public static String getServiceCode(String pathName) {
		// svcCode stays null unless a branch below finds a value, and null or empty at the end is
		// rejected with 16011.
		String svcCode = null;
		Head reqHead = null;
		// Both default to empty so that a missing message or head falls through to the non-file
		// branches.
		String ConType = "";
		String url = "";
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DtaParam dtaParam = 
				((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName()))
						.getDtaParm();
		@SuppressWarnings("unchecked")
		Message message = (Message) dtaInfo.getMessage();
		if (message != null) {
			reqHead = message.gethead();
			if (reqHead != null) {
				ConType = reqHead.getContentType();
				url = reqHead.getUrl();
			}
		}
		// Both sides are uppercased, so a header such as "Multipart/Form-Data; boundary=..." still
		// counts as a file request.
		if ((ConType != null) && !(ConType.equals("")) && 
				(ConType.toUpperCase().contains("multipart/form-data".toUpperCase()) || 
						ConType.toUpperCase().contains("application/octet-stream".toUpperCase()))) {
			// The flag stays on DtaInfo, where GetTranFormatHandler reads it through reqIsFile to
			// receive the body as files.
			dtaInfo.setReqIsFile(true);
			if (null != url && !StringTool.isNullOrEmpty(url)) {
				// Dropping a trailing slash lets lastIndexOf reach the final real segment, so
				// "/a/svc/" gives "svc".
				if (url.endsWith("/")) {
					url = url.substring(0, url.length() - 1);
				}
				int index = url.lastIndexOf("/");
				svcCode = url.substring(index + 1);// 取url最后一段
				// A dot marks the last segment as a file name, and the text before the first dot
				// is looked up in the nexus list.
				if (!StringTool.isNullOrEmpty(svcCode) && svcCode.contains(".")) {
					int idex = svcCode.indexOf(".");
					String dtaName = svcCode.substring(0,idex);
					String[] temp = url.split("\\/");
					int num = temp.length;
					//先获取请求中文件nexus区文件的名字在判断是否配置在文件nexus区，文件名如果不在文件nexus区服务码=倒数第二个参数；文件名在nexus区服务码=倒数第一个参数
						if(!StringTool.isNullOrEmpty(dtaName) && !dtaParam.getDtaNexusList().contains(dtaName)){
							if (num > 1){
								svcCode = temp[num-2];
							}
						}else{
							if (num > 0){
								svcCode = temp[num-1];
							}
						}
				}
			}
		} else {
			if (dtaInfo.isDeployComb()) {
				// List类型
				Object reqBody = message.getBody();
				if (null != reqBody && reqBody instanceof List) {
					String[] pathNameChilds = pathName.split("/");
					int size = pathNameChilds.length;
					// Each element walks the segments of pathName. A matched segment replaces
					// reqSDO with its value, and only the value found at the last segment becomes
					// the code. The loop stops at the first element that yields a non-empty code.
					for (Object reqSDO : (List<?>) reqBody) {
						if (null != reqSDO && reqSDO instanceof CompSDO) {
							for (int i = 0; i < size; i++) {
								// After a matched segment, reqSDO holds that segment's value, so
								// every intermediate value must itself be a CompSDO.
								CompSDO sdo = (CompSDO) reqSDO;
								if (sdo.getDataElement().getItemList()
										.containsKey(pathNameChilds[i])) {
									reqSDO = sdo.getValue(pathNameChilds[i]);
									if (i == size - 1 && null != reqSDO)
										svcCode = reqSDO.toString();
								}
							}
						}
						if (!StringTool.isNullOrEmpty(svcCode)) {
							break;
						}
					}
				}
			} else {
				if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {
					// The raw body bytes come from getFormatData, and a null body raises 16011
					// with the DTA name.
					byte[] body = dtaInfo.getFormatData();// 获取body中报文
					if (null == body) {
						throw new BaseException("16011", new Object[] { dtaInfo.getDtaName() });
					}
					XPathFactory xpfactory = XPathFactory.newInstance();
					XPath path = xpfactory.newXPath();
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					try {
						// 禁止DOCTYPE，防止外部实体注入
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						DocumentBuilder documentBuilder = factory
								.newDocumentBuilder();
						Document doc = documentBuilder
								.parse(new ByteArrayInputStream(body));// 数据源，得到整个xml数据
						// A string-typed XPath evaluation yields "" when nothing matches, and the
						// final check then rejects that with 16011.
						svcCode = path.evaluate(pathName, doc);// 得到节点所在的路径	
					} catch (Exception e) {
						throw new BaseException("16011", e, new Object[] { dtaInfo.getDtaName() });
					}
				} else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_JSON//JSON字符串解析
						|| dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTCOLTYPE_DUBBOX){
					byte[] body = dtaInfo.getFormatData();
					if (null == body) {
						throw new BaseException("16030");
					}
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> jsonInMap = null;
					
					try {
						// The bytes are decoded with the platform default charset. All three parse
						// failures map to 16011.
						jsonInMap = mapper.readValue(new String(body), new TypeReference<Map<String, Object>>(){});
					} catch (JsonParseException e) {
						throw new BaseException("16011", e, new Object[] { dtaInfo.getDtaName() });
					} catch (JsonMappingException e) {
						throw new BaseException("16011", e, new Object[] { dtaInfo.getDtaName() });
					} catch (IOException e) {
						throw new BaseException("16011", e, new Object[] { dtaInfo.getDtaName() });
					}
					// 处理
					Object root = jsonInMap;
					// Segments are separated by "/", so "SVC/h/TRAN_CODE" reads map SVC, then map
					// h, then key TRAN_CODE.
					String[] pathNameChilds = pathName.split("/");
					int size = pathNameChilds.length;
					for (int i = 0; i < size; i++) {
						if (null == root) {// svcCode is still null, so the check after the loop throws 16011
							break;
						}
						int index = pathNameChilds[i].indexOf("[");
						
						if (index != -1) {//数组
							int lastIndex = pathNameChilds[i].indexOf("]");
							// The index is read between the first "[" and the first "]". For
							// example, "items[2]" gives key "items" and root = items.get(2). When
							// the index is 0 or less, root becomes the whole value under the key.
							int num = Integer.parseInt(pathNameChilds[i].substring(index + 1, lastIndex));
							if (num > 0) {
								List list = (List) ((Map) root).get(pathNameChilds[i].split("\\[")[0]);
								root = list.get(num);
							}
							else{
								root = ((Map) root).get(pathNameChilds[i].split("\\[")[0]);
							}
						} else {
							//普通，SVC.h.TRAN_CODE
							Map map = (Map) root;
							root = map.get(pathNameChilds[i]);
						}
						
						// Only a non-null value at the final segment is taken; a numeric 1001
						// becomes "1001".
						if (i == size - 1 && null != root) {
							svcCode = root.toString();
						}
					}
				} else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService) {
					if (dtaParam.getSoapBinding().equals("R")) {
						String[] splitStr = url.split("/");
						if (splitStr.length == 7) {//当soap类型的REST，url中最后一串字符是服务码
							int index = url.lastIndexOf("/");
							svcCode = url.substring(index + 1);
						} else {//url中不带有服务码，从ftl开发规则中获取服务码。
							// Otherwise the code is read from the data pool under this
							// transaction's tpId.
							svcCode = (String)EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]");
						}
						
					} else {
						int index = url.lastIndexOf("/");
						svcCode = url.substring(index + 1);
					}
					
				} else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_POST){
					String[] splitStr = url.split("/");
					// This is the same seven-part rule; any other URL leaves svcCode null, which
					// ends in 16011.
					if (splitStr.length == 7) {//当json类型的REST，url中最后一串字符是服务码
						int index = url.lastIndexOf("/");
						svcCode = url.substring(index + 1);
					}	
				} else {
					// The text after the last "/" is taken; a URL with no "/" is returned whole.
					int index = url.lastIndexOf("/");
					svcCode = url.substring(index + 1);
				}

			}
		}
		if (null == svcCode || "".equals(svcCode)) {
			throw new BaseException("16011", new Object[] { dtaInfo.getDtaName() });
		}
		TrcLog.log(GetServiceCode.class.getSimpleName()+".log", "服务码为---"+svcCode, new Object[]{});
		TransLog.getInstance().info("服务码获取事件，服务码为["+svcCode+"]",new Object[]{});
		return svcCode;
	}
	
	/**
	 * getSvcCodeByUrl:(解析JSON_REST请求URL中服务码)
	 *
	 * @return
	 */
	public static String getSvcCodeByUrl(){
		String svcCode = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DtaParam dtaParam = 
					((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName()))
								.getDtaParm();
		// Only POST DTAs are handled; other protocols, or URLs without seven parts, return null
		// rather than raising 16011.
		if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_POST) {				
			@SuppressWarnings("unchecked")
			Message message = (Message) dtaInfo.getMessage();
			String url = message.getHead().getUrl();
			String[] splitStr = url.split("/");
			if (splitStr.length == 7) {//当REST请求，url中最后一串字符是服务码
				int index = url.lastIndexOf("/");
				svcCode = url.substring(index + 1);
			}	
		}
		return svcCode;
	}
	
	/**
	 * getXMLTypeSvcCodeByUrl:(解析XML_REST请求URL中服务码)
	 *
	 * @return
	 */
	public static String getXMLTypeSvcCodeByUrl(){
		String svcCode = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DtaParam dtaParam = 
					((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName()))
								.getDtaParm();
		// This is the XML counterpart of getSvcCodeByUrl, with the same seven-part rule and the
		// same null result.
		if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {				
			@SuppressWarnings("unchecked")
			Message message = (Message) dtaInfo.getMessage();
			String url = message.getHead().getUrl();
			String[] splitStr = url.split("/");
			if (splitStr.length == 7) {//当REST请求，url中最后一串字符是服务码
				int index = url.lastIndexOf("/");
				svcCode = url.substring(index + 1);
			}	
		}
		return svcCode;
	}
	
	public static void main(String[] args) { 
	}
	
	public static String getDtaInfoSvcCode(){
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// The service name already stored on DtaInfo is returned without parsing anything.
		return dtaInfo.getSvcName();
	}
}
