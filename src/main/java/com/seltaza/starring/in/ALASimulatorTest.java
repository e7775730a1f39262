/*
 * Runs a service directly from an XML request. It picks the ALA whose service logic map contains
 * the service code, fills DtaInfo with versions, node, sequence number and data pool ids, and maps
 * the request XML into the input component stored under tpId. The Spring bean alaFlowBean then
 * runs the flow, and buildXmlFormat turns the output component back into XML in the caller's
 * encoding. parseXmlFormat and handleSubElement walk the data element definitions recursively to
 * read XML, while bulidSubNode and getValue walk them to write it. Errors become response bytes,
 * and finally releases both ids and clears error and global state.
 */
package com.seltaza.starring.in;

import com.seltaza.starring.bpm.IALAFlow;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.SDO;
import com.seltaza.starring.datapool.util.XmlOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exception.ErrInfo;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ALASimulatorTest {

	public byte[] process(byte[] reqMsg, String enCoding, String serviceCode) {

		DtaInfo dtaInfo = DtaInfo.getInstance();
		String alaName = null;
		byte[] response = "error request".getBytes();
		try {
			// A platform status of 0 returns a text reply in the requested encoding before the
			// request is parsed.
			if (DtaRunInfo.platformStatus == 0) {
				return "平台已停止".getBytes(enCoding);
			}
			String reqStr = new String(reqMsg, enCoding);
			// An empty decoded request returns a text reply instead of failing later in XML
			// parsing.
			if (StringTool.isNullOrEmpty(reqStr)) {
				return "报文数据为空".getBytes(enCoding);
			}
			// The bytes are stored as UTF-8, and parseXmlFormat decodes them as UTF-8 too, so both
			// sides match whatever enCoding is.
			dtaInfo.setFormatData(reqStr.getBytes(Charset.forName("UTF-8")));

			SvcLogic svcLogic = null;
			// 1.遍历所有的ALA,得到alaName
			Map alaMap = (Map) PoolOperate.getResPool(PoolOperate.ALA);
			// The first ALA in the pool map's iteration order whose service logic map holds
			// serviceCode is used; null entries are skipped.
			Iterator<Map.Entry<String, ALA>> entryIter =alaMap.entrySet().iterator();
				while (entryIter.hasNext()) {
					Map.Entry<String, ALA> entry = entryIter.next();
					if (null != entry.getValue()&& entry.getValue().getSvcLogicHashMap().containsKey(serviceCode)) {
						alaName = entry.getKey();
						svcLogic = entry.getValue().getSvcLogicHashMap().get(serviceCode);
						break;
					}
				}
			// When no ALA matches, the reply is the service code in brackets followed by a
			// not-found message.
			if (null == svcLogic) {
				return ("[" + serviceCode + "]对应的ala业务逻辑不存在").getBytes(enCoding);
			}

			dtaInfo.setDtaName(alaName);
			dtaInfo.setSvcName(serviceCode);
			dtaInfo.setInElemName(svcLogic.getInElemName());
			dtaInfo.setOutElemName(svcLogic.getOutElemName());
			// 2.本地信息，参数信息和部署版本（从平台获取）
			LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
			dtaInfo.setMachineName(localInfo.getLocMchName());
			dtaInfo.setDepVersion(localInfo.getCurResNewVer());
			dtaInfo.setParVersion(localInfo.getCurParNewVer());
			MchParm parm = PoolOperate.getCurrVerParmPool().getEsadmin().getMachParm(localInfo.getLocMchName());
			// Without machine parameters for this host, "00" is used as both the node name and the
			// sequence seed.
			String nodeName = null != parm ? parm.getNodeId() : "00";
			dtaInfo.setSeqNo(StarringSeq.getTranSeq(nodeName));
			dtaInfo.setNodeName(nodeName);
			// 3.TPID,CPID
			String tpId = DataPoolManager.requestEpId(1, alaName);
			dtaInfo.setTpId(tpId);
			String cpId = DataPoolManager.requestEpId(3, alaName);

			// These ids must be set before parseXmlFormat, which stores components under tpId
			// (set right after it is requested). The finally block releases both.
			dtaInfo.setCpId(cpId);

			// 4.填充输入组件
			parseXmlFormat(svcLogic.getInElemName());

			DrqMsgInfo drqMsg = new DrqMsgInfo();
			drqMsg.setLogStep(dtaInfo.getParentLogStepNo());
			drqMsg.setdDtaName(alaName);
			drqMsg.setSsDtaName(alaName);
			drqMsg.setParVersion(localInfo.getCurParNewVer());
			dtaInfo.setDrqInfo(drqMsg);
			// 5调用ALA流程类进行业务处理
			IALAFlow alaFlowBean = (IALAFlow) SpringUtil.getBean("alaFlowBean");
			alaFlowBean.remoteCall(alaName, serviceCode);
			// 6.将业务处理数据，封装为xml
			String resultStr = buildXmlFormat(svcLogic.getOutElemName(), enCoding);

			// Every occurrence of utf-8 is replaced by enCoding, with lowercase checked first; the
			// uppercase form is replaced only when no lowercase one exists.
			if (resultStr.indexOf("utf-8") != -1) {
				resultStr = resultStr.replace("utf-8", enCoding);
			} else if (resultStr.indexOf("UTF-8") != -1) {
				resultStr = resultStr.replace("UTF-8", enCoding);
			}
			return resultStr.getBytes(enCoding);
		} catch (Throwable t) {
			t.printStackTrace(BaseLog.getExpOut());
			// For a BaseException only the first registered error is checked: code 10008 returns
			// its message in enCoding, and any other code returns a fixed text.
			if (t instanceof BaseException) {
				ErrInfo errInfo = BaseException.getErrRegInfo()[0];
				if(errInfo.getErrCode().equals("10008")){
					response = errInfo.getErrMsg().getBytes(Charset.forName(enCoding));
				}
				else response ="error desc".getBytes();
			} else {
				// String.valueOf turns a null message into the text null instead of throwing.
				response = String.valueOf(t.getMessage()).getBytes(Charset.forName(enCoding));
			}
			return response;
		} finally {
			// 垃圾释放
			if (null != dtaInfo.getTpId()) {
				// Each release has its own try, so a failure releasing tpId still lets cpId be
				// released; failures are printed, not rethrown.
				try {
					// 释放ep-id
					DataPoolManager.resetEpId(dtaInfo.getTpId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (null != dtaInfo.getCpId()) {
				try {
					// 释放ep-id
					DataPoolManager.resetEpId(dtaInfo.getCpId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The error registry and global variables are cleared on every exit path, including
			// the early returns.
			BaseException.clearErrRegInfo();
			GVarContainer.clearVar();
		}

	}

	/**
	 * 解析XML格式数据，填充入业务组件
	 * 
	 * @param rootElementName
	 *            业务组件
	 */
	private void parseXmlFormat(String rootElementName) {
		// A null or empty input element name leaves the data pool untouched.
		if (StringTool.isNullOrEmpty(rootElementName)) {
			return;
		}

		// XML报文
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String xmlStr = new String(dtaInfo.getFormatData(), Charset.forName("UTF-8"));
		Document document = XmlOper.stringToDocument(xmlStr);

		Element root = document.getRootElement();
		CompSDO compSDO = SDO.getCompSDO(rootElementName);
		DataElement dataElement = compSDO.getDataElement();
		// The top component is stored under tpId with index 0 before any field is filled; for
		// example, a name of Req gives the key Req[0].
		EPOper.put(dtaInfo.getTpId(), dataElement.getName() + "[" + 0 + "]", compSDO);
		// 判断是否为动态数据
		if (dataElement.getName().equals("__DYNAMIC_DATA")) {
			compSDO.setValue("__TYPE", 1);
			compSDO.setValue("__BUF", xmlStr);
			return;
		}
		ConcurrentHashMap<String, DataElemItem> map = dataElement.getItemList();
		Iterator<String> iterator = map.keySet().iterator();
		String key;
		DataElemItem value;
		String elementName;
		while (iterator.hasNext()) {
			key = iterator.next();
			// 数据元类型
			value = map.get(key);
			elementName = value.getName();
			// 数据元类型,如果数据元类型为复合数据元类型,递归
			if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				FieldSDO fieldSDO = new FieldSDO(value);
				fieldSDO.setElementName(rootElementName);
				// 这里是获得当前根结点下一级子节点名称为元素名的所有元素
				// 要求下一级子节点名称即是复合数据元域名
				List<Element> subElementList = root.elements(elementName);
				if (subElementList == null) {
					throw new BaseException("11008", new Object[] { elementName });
				}
				handleSubElement(subElementList, fieldSDO);
				compSDO.set(elementName, fieldSDO);
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				// 基本数据元元素值获取
				List<Element> elemList = root.elements(elementName);
				for (Element element : elemList) {
					// NODE items take the element's text; ATT items read an attribute of the same
					// name from that child, so an amt element with attribute amt="5" yields 5.
					if (value.getNodeType() == SystemParameter.ELEM_NODETYPE_NODE) {
						compSDO.get(elementName).set(element.getText());
					} else if (value.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT) {
						Object obj = element.attributeValue(elementName);
						if (obj != null) {
							compSDO.get(elementName).set((String) obj);
						}
					}

					// Non-array items stop after the first matching child; array items set a value
					// for each match.
					if (!value.isArray())
						break;
				}
			}
		}
	}

	/**
	 * 处理下级复合数据元
	 * 
	 * @param elementList
	 *            XML文档中下级复合数据元对应的元素
	 * @param fieldSDO
	 *            字段
	 */
	@SuppressWarnings("unchecked")
	private void handleSubElement(List<Element> elementList, FieldSDO fieldSDO) {
		// Each XML element becomes one new component of the item's type, which is added to
		// fieldSDO and stored under tpId by its data element name, without an index.
		Iterator iteratorEle = elementList.iterator();
		while (iteratorEle.hasNext()) {
			Element element = (Element) iteratorEle.next();
			CompSDO compSDO = SDO.getCompSDO(fieldSDO.getDataElemItem().getTypeName());
			DataElement dataElement = compSDO.getDataElement();
			EPOper.put(DtaInfo.getInstance().getTpId(), dataElement.getName(), compSDO);
			fieldSDO.set(compSDO);
			if (dataElement.getName().equals("__DYNAMIC_DATA")) {
				String xml = element.asXML();
				compSDO.setValue("__TYPE", 1);
				compSDO.setValue("__BUF", xml);
				// This return leaves the whole method, so for a dynamic type only the first
				// element of elementList is kept, as raw XML.
				return;
			}
			ConcurrentHashMap<String, DataElemItem> map = dataElement.getItemList();
			Iterator<String> iterator = map.keySet().iterator();
			String key;
			DataElemItem value;
			String elementName;
			while (iterator.hasNext()) {
				key = iterator.next();
				// 数据元类型
				value = map.get(key);
				elementName = value.getName();
				// 数据元类型,如果数据元类型为复合数据元类型,递归
				if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
					FieldSDO field = new FieldSDO(value);
					field.setElementName(fieldSDO.getDataElemItem().getTypeName());
					List<Element> subElemenetList = element.elements(elementName);
					if (subElemenetList == null) {
						throw new BaseException("11008", new Object[] { elementName });
					}
					this.handleSubElement(subElemenetList, field);
					compSDO.set(elementName, field);
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {

					List<Element> elemList = element.elements(elementName);

					for (Element subElement : elemList) {
						if (value.getNodeType() == SystemParameter.ELEM_NODETYPE_NODE) {
							// When the item name equals the component's element name, the value is
							// the enclosing element's own text rather than the child's; this
							// branch is reached only if at least one child with that name exists.
							if (elementName.equals(compSDO.getElementName())) {
								FieldSDO field = new FieldSDO(value);
								field.set(element.getText());
								compSDO.set(elementName, field);
								break;
							} else {
								compSDO.get(elementName).set(subElement.getText());
							}
						} else if (value.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT) {
							// Attributes are read from the enclosing element, not from the matched
							// child as parseXmlFormat does.
							Object obj = element.attributeValue(elementName);
							if (obj != null) {
								compSDO.get(elementName).set((String) obj);
							}
						}

						if (!value.isArray())
							break;
					}
				}
			}
		}
	}

	/**
	 * 自动拼装为XML格式数据
	 * 
	 * @param rootElementName
	 *            组件顶层元素
	 * @param enCoding
	 *            报文编码
	 * @return XML格式数据
	 */
	@SuppressWarnings("unchecked")
	private String buildXmlFormat(String rootElementName, String enCoding) {
		DtaInfo dtaInfo = DtaInfo.getInstance();

		Document document = DocumentHelper.createDocument();

		// The lookup uses the bare name; if nothing is stored, an empty component is created and
		// stored with index 0, so a document of the right shape is still produced.
		CompSDO compSDO = (CompSDO) EPOper.get(dtaInfo.getTpId(), rootElementName);
		if (compSDO == null) {
			compSDO = SDO.getCompSDO(rootElementName);
			EPOper.put(dtaInfo.getTpId(), rootElementName + "[0]", compSDO);
		}

		DataElement dataElement = compSDO.getDataElement();
		// The root element uses the data element's XML node name, while the children below it use
		// item keys.
		Element compElement = document.addElement(dataElement.getXmlNodeName());
		this.bulidSubNode(dataElement, compSDO, compElement);
		// XML文档转换为字符串，编码格式为enCoding
		return XmlOper.doc2String(document, enCoding);
	}

	@SuppressWarnings("unchecked")
	public void bulidSubNode(DataElement dataElement, CompSDO compSDO, Element element) {
		ConcurrentHashMap<String, FieldSDO> subMap = compSDO.getItemList();
		if (subMap == null) {
			throw new BaseException("10001", new Object[] { "subMap" });
		}
		Iterator<String> iterator = dataElement.getItemList().keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			DataElemItem item = dataElement.getItemList().get(key);
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				FieldSDO fieldSDO = subMap.get(key);
				// A missing compound field is replaced by one that holds a single empty component,
				// so one empty child element is still written.
				if (fieldSDO == null) {
					fieldSDO = new FieldSDO(item);
					CompSDO c = new CompSDO(item.getTypeName());
					fieldSDO.get().add(c);
				}

				List compSDOList = fieldSDO.get();

				for (Object obj : compSDOList) {
					CompSDO sdo = (CompSDO) obj;
					DataElement subDataElement = sdo.getDataElement();
					bulidSubNode(subDataElement, sdo, element.addElement(key));
				}
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				// The control fields of a dynamic component are not written out.
				if (dataElement.getName().equals("__DYNAMIC_DATA")) {
					if ("__BUF".equals(key)) {
						continue;
					}
					if ("__TYPE".equals(key)) {
						continue;
					}
				}
				List<Object> values = new ArrayList<Object>();
				FieldSDO sdo = (FieldSDO) compSDO.getFieldSDO(key);
				// Array items write every stored value; other items write only the first.
				if (item.isArray())
					values = sdo.get();
				else
					values.add(sdo.get(0));
				for (Object object : values) {
					if (item.getNodeType() == SystemParameter.ELEM_NODETYPE_NODE) {
						if (null != object) {
							String nodeValue = getValue(object, item);// 基本元素
							// 不需要加入根节点已存在的元素
							if (compSDO.getElementName().equals(item.getName())) {
								element.setText(nodeValue);
							} else {
								Element temp = element.addElement(item.getName());
								temp.setText(nodeValue);
							}
						}
					} else if (item.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT) {
						// 为空不生产该节点
						if (null != object) {
							String nodeValue = getValue(object, item); // 属性
							element.addAttribute(item.getName(), nodeValue);
						}
					}
				}
			}
		}
	}

	/**
	 * Formats one basic value as text: data types 5 and 6 go through DecimalFormat with dataDec
	 * fixed decimals, other types use toString, and a null value of another type gives an empty
	 * string.
	 */
	private String getValue(Object data, DataElemItem value) {
		String result = "";
		int type = value.getDataDict().getDataType();
		if (type == 5 || type == 6) {
			if (data == null) {
				throw new BaseException("10001", new Object[] { "data" });
			}

			if (value.getDataDict().getMaxLen() > 0 && value.getDataDict().getDataDec() > 0) {
				// When both are positive, decimals plus 2 must fit in maxLen; dataDec 2 with
				// maxLen 3 gives 4 > 3 and throws 10002.
				if (value.getDataDict().getDataDec() + 2 > value.getDataDict().getMaxLen()) {
					throw new BaseException("10002",
							new Object[] { value.getDataDict().getDataDec() + "+2", "" + value.getDataDict().getMaxLen() });
				}
			}

			DecimalFormat format = new DecimalFormat();
			if (value.getDataDict().getDataDec() > 0) {
				// dataDec 3 builds the pattern 0.000, so 1.5 becomes 1.500; dataDec 0 uses the
				// pattern 0, which rounds to a whole number.
				format.applyPattern(String.format("0.%0" + value.getDataDict().getDataDec() + "d", 0));
			} else {
				format.applyPattern("0");
			}
			// DecimalFormat.format accepts only Number values and throws IllegalArgumentException
			// for anything else.
			result = format.format(data);
		} else {
			if (data != null)
				result = data.toString();
		}
		return result;
	}

}
