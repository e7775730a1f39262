/*
 * Builds a formatted message for a DTA service and writes it back as UTF-8 text. It reads the
 * request body as text and picks the service's input or output format name. Both go to
 * DataElementFmtAction, and its result is the response. POST is handled exactly like GET.
 */
package com.seltaza.starring.comm;

import com.seltaza.starring.action.DataElementFmtAction;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.service.Service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FormartHttpServlet  extends HttpServlet {

   public void init(ServletConfig config) throws ServletException{
	}
   protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
		DTA dta = null;
		String message = null;
		String forName=null;
		// Type "in" selects the service's input format; any other non-empty value selects its
		// output format.
		String type = req.getParameter("Type");
      	String valueStr = "";
		try{
		   	StringBuffer sb = new StringBuffer();
			InputStream is = req.getInputStream();
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader br = new BufferedReader(isr);
			String s = "";
			// readLine strips line terminators, so a multi-line body is joined into one line with
			// no separators.
			while ((s = br.readLine()) != null) {
				sb.append(s);
			}
			valueStr = sb.toString();
		}catch(IOException e){
        	e.printStackTrace(BaseLog.getExpOut());
				// On a read error the body is treated as empty and processing continues.
				valueStr="";
		}    
		String dtaName = req.getParameter("DtaName");
		String svcName = req.getParameter("SvcName");
		try{
			dta=PoolOperate.getCurrVerResPool().getDtaHashMap().get(dtaName);
		if (dta == null){
			new ErrLog().errlog("10000", new Object[]{"dtaName输入错误"});
		}else{
			if ("".equals(type) || null == type){
				new ErrLog().errlog("10000", new Object[]{"报文名参数为空"});
			}else{
				if (type.equals("in")) {
					// An unknown svcName makes get return null and this call throw; the catch
					// below then logs the service name as invalid because forName is still unset.
					forName=dta.getSrvHashMap().get(svcName).getiFmt();
				}else{
					forName=dta.getSrvHashMap().get(svcName).getoFmt();
				}
			}
		}
		}catch(Exception e){
        	e.printStackTrace(BaseLog.getExpOut());
				if ("".equals(forName) || null == forName){
					new ErrLog().errlog("10000", new Object[]{"svcName输入错误"});
				}
		}
		// Runs even when the lookups above failed, so forName may be null. A failed build comes
		// back as the exception text; only when getFormataction throws does the client get 500.
		DataElementFmtAction de = new DataElementFmtAction();
		de.setDtaName(dtaName);
		de.setName(forName);
		de.setSvcName(svcName);
		de.setXmlText(valueStr);
		try{
			message = de.getFormataction();
		}catch(Exception e){
			new ErrLog().errlog("10000", new Object[]{e, "报文生成失败"});
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		// The encoding is set before getWriter is called so that the writer encodes with UTF-8.
		resp.setCharacterEncoding("UTF-8");
		PrintWriter out = resp.getWriter();
		out.print(message);
	}
   protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException{
		this.doGet(req,resp);
	}
   @Override
   public void destroy(){
	}
}
