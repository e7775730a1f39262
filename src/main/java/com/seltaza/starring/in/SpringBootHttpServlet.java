/*
 * Handles POST requests whose path ends in HttpServer/<access point>[/<service code>]. It looks up
 * the access point's DTA parameters and Spring bean, passes the raw request body to the bean's
 * process(Message), and writes back the bytes left in the data pool item
 * __GDTA_FORMAT[0].__ITEMDATA. Per-request state is torn down in nested finally blocks whatever
 * the outcome.
 */
package com.seltaza.starring.in;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.pubmethod.Head;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.util.SpringUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 接入点的Web容器入口：SpringBootAccessPointImpl 向注册中心登记本机 MchIP:MchPort(Web容器端口)，
 * 请求 URL 为 http://MchIP:MchPort/[WebProName/]HttpServer/接入点/服务码，
 * 由此交给接入点bean的 process(Message)，应答为数据池 __GDTA_FORMAT[0].__ITEMDATA。
 */
public class SpringBootHttpServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Taking the last piece after "HttpServer/" ignores any web project prefix:
		// "/web/HttpServer/ap1/S001" gives names {"ap1", "S001"}.
		String[] tmp = req.getRequestURI().split("HttpServer/");
		String[] names = tmp[tmp.length - 1].split("/");
		String inServerName = names[0];
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// Both lookups run before the try, so an exception here reaches the servlet container
		// instead of producing the error body.
		DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA, inServerName)).getDtaParm();
		BaseDTA iDta = (BaseDTA) SpringUtil.getBean(inServerName);
		DtaInstInfo dtaInstInfo = null;
		byte[] rspBytes;
		try {
			// Assigned inside the try so the finally releases the instance only when
			// initialization returned one.
			dtaInstInfo = iDta.initAccessPointService();
			// 服务码取自URL，ServiceCodeHandler 直接使用
			if (names.length > 1) {
				dtaInfo.setSvcName(names[1]);
			}
			byte[] reqBytes = req.getInputStream().readAllBytes();
			dtaInfo.setFormatData(reqBytes);
			Head head = new Head();
			head.setContentType(req.getContentType());
			head.setUrl(req.getRequestURL().toString());
			Message message = new Message(inServerName, head, reqBytes, req, resp);
			if (message.getCharset() == null) {
				message.setCharset(dtaParam.getEncoding());
			}
			((IAccessPoint) iDta).process(message);
			rspBytes = (byte[]) EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA");
		} catch (Throwable t) {
			t.printStackTrace(BaseLog.getExpOut());
			// Any failure, Errors included, yields this fixed text in the DTA's encoding.
			rspBytes = "error desc".getBytes(dtaParam.getEncoding());
		} finally {
			// The inner finally still clears the error registry and global variables if log
			// writing or release throws.
			try {
				new BaseLog().writeLogToFile();
				if (dtaInstInfo != null) {
					iDta.releaseDtaInstInfo(1, dtaInstInfo);
				}
			} finally {
				BaseException.clearErrRegInfo();
				GVarContainer.clearVar();
			}
		}
		// A null pool item leaves the response body empty.
		if (rspBytes != null) {
			resp.getOutputStream().write(rspBytes);
		}
	}
}
