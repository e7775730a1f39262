/*
 * Sends a service's input data element as a form-encoded POST through commons HttpClient, and
 * parses a key=value&key=value response into the service's output element. send looks up the
 * service, builds one form pair per input item, applies the configured headers and executes the
 * request. It also stores the PostMethod, service and DtaInfo in fields. receive reads the body
 * from that same PostMethod, fills the output element, copies the response headers into the data
 * pool and releases the connection. For this reason send must succeed before receive is called.
 */
package com.seltaza.starring.dta.protocol.http;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.DtaNode;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

/* 
 * Http通讯
 *
 */
public class HttpClientPostMethodComm extends HttpClientComm implements IComm {

	/**
	 * Executed in send and read in receive. It is released in send on a non-200 status, and
	 * otherwise in the finally block of receive.
	 */
	private PostMethod postMethod = null;

	/**
	 * Kept from send so that receive can find the output element.
	 */
	private Service service = null;

	private DtaInfo dtaInfo = null;

	@Override
	public void send(String svcName, byte[] sendByte, int len) {
		int statusCode = 0;
		try {
			TrcLog.log("Url.log", strUrl);
			this.dtaInfo = DtaInfo.getInstance();
			HttpClient httpClient = new HttpClient();
			DtaInfo dtaInfo = DtaInfo.getInstance();
			DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
			String externalNodeName = drqInfo.getExternalNodeName();
			ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
			DtaParm dtaParm = esAdmin.getDtaParm(dtaInfo.getDtaName());
			DtaNode dtaNode = dtaParm.getDtaNodeMap().get(externalNodeName);
			// The proxy comes from the node configuration of the external node named in the
			// current request.
			if (dtaNode.isProxySet()) {
				httpClient.getHostConfiguration().setProxy(dtaNode.getProxyHost(), dtaNode.getProxyPort());
			}
			// 请求内容字符集
			httpClient.getParams().setParameter("http.protocol.content-charset", "GBK");
			postMethod = new PostMethod(strUrl);

			DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
			service = dta.getSrvHashMap().get(svcName);
			String inElem = service.getiElem();
			CompSDO sdo = EPOper.getCompSDO(dtaInfo.getTpId(), inElem, 0);
			DataElement dataElem = sdo.getDataElement();
			Map<String, DataElemItem> map = dataElem.getItemList();

			// 创建要传送的数据
			NameValuePair[] data = new NameValuePair[map.size()];
			NameValuePair nameValuePair = null;
			TrcLog.log("Url.log", "Build format...");
			String log = "";
			int i = 0;
			for (String key : map.keySet()) {
				String value = (String) sdo.getValue(key);
				TrcLog.log("Url.log", key + "=" + value);
				if (StringTool.isNullOrEmpty(value)) {
					value = "";
				}
				log += key + "=" + value + "&";
				nameValuePair = new NameValuePair(key, value);
				data[i++] = nameValuePair;
			}
			// Strips the trailing "&". With no items, lastIndexOf returns -1 and an empty string
			// is logged.
			TrcLog.log("sendData.log", log.substring(0, log.lastIndexOf("&") != -1 ? log.lastIndexOf("&") : 0));
			// 添加请求头域到httppost请求中
			HashMap<String, String> httpHeaderMap = new HashMap<String, String>();
			HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
			// The headers start from an empty map, so only the configurator's headers are set:
			// there are no default User-Agent, Cookie or Connection values here.
			Map<String, String> maps = httpHeaderOper.addHttpHeader(httpHeaderMap);
			for (Iterator<Map.Entry<String, String>> it = maps.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> entry = it.next();
				String key = entry.getKey();
				String valu = maps.get(key);
				// 添加请求头
				postMethod.setRequestHeader(key, valu);
			}
			// 将请求数据添加到httppost中
			postMethod.setRequestBody(data);
			// Any exception during the build or the execution is wrapped as 10000 with the URL.
			statusCode = httpClient.executeMethod(postMethod);
		} catch (HttpException e) {
			e.printStackTrace(BaseLog.getExpOut());
			throw new BaseException("10000", e, "发送http信息方法异常" + strUrl);
		} catch (IOException e) {
			e.printStackTrace(BaseLog.getExpOut());
			throw new BaseException("10000", e, "发送http信息方法异常" + strUrl);
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			throw new BaseException("10000", e, "发送http信息方法异常" + strUrl);
		}
		if (statusCode != 200) {
			postMethod.releaseConnection();
			throw new BaseException("11118", strUrl, statusCode, "receive error");
		}
	}

	@Override
	public byte[] receive(String svcName, int timeout) {
		InputStream resInputStream = null;
		try {
			resInputStream = postMethod.getResponseBodyAsStream();
			String outElem = service.getoElem();
			CompSDO sdo = EPOper.getCompSDO(dtaInfo.getTpId(), outElem, 0);

			DataElement dataElem = sdo.getDataElement();
			Map<String, DataElemItem> map = dataElem.getItemList();

			// readLine drops line breaks, so a body spread over several lines is parsed as one
			// joined string. The default charset decodes it.
			BufferedReader reader = new BufferedReader(new InputStreamReader(resInputStream));
			String tempBf = null;
			StringBuffer html = new StringBuffer();
			while ((tempBf = reader.readLine()) != null) {
				html.append(tempBf);
			}
			TrcLog.log("Url.log", "Parse format...");
			String resMes = html.toString();
			TrcLog.log("Url.log", resMes);
			String[] str = resMes.split("&");
			String[] value = null;
			for (int i = 0; i < str.length; i++) {
				TrcLog.log("Url.log", str[i]);
				// Only pairs with a non-empty value and a key known to the output element are
				// stored. For example, "code=0&msg=&x=1" with items code and msg sets only code,
				// because "msg=" splits to one part. A value such as "k=a=b" keeps only "a".
				value = str[i].split("=");
				if (value.length > 1 && map.containsKey(value[0])) {
					String data = value[1];
					TrcLog.log("Url.log", value[0] + "=" + data);
					sdo.setValue(value[0], data);
				}
			}

			// Response headers go into the data pool, and a repeated header name keeps its last
			// value.
			HashMap<String, String> maps = new HashMap<String, String>();
			Header[] headers = postMethod.getResponseHeaders();
			for (Header header : headers) {
				String key = header.getName();
				String valu = header.getValue();
				maps.put(key, valu);
			}
			new HttpHeaderOper().setToCompSDO(maps);
			// Returns the joined body re-encoded in the platform default charset, so the line
			// breaks are missing here too.
			return resMes.getBytes();
		} catch (IOException e) {
			throw new BaseException("11118", e, strUrl, "", e.getMessage());
		} finally {
			postMethod.releaseConnection();
		}
	}
}
