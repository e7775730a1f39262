/*
 * Serves HTTP GET and POST requests for a channel named in the URI after "httpService". It finds
 * the started channel server, builds the configured communication class by reflection and hands
 * the request to the srcDta service flow bean. For each request it takes two data pool ids (tpId
 * and cpId) and reads the body once into the session and the tpId pool. It then runs
 * dtaRevService, finallyDone and dtaSvrDown in that order and returns both pool ids. Unknown or
 * unstarted channels get 404, and reflection failures get 500.
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.dta.protocol.servlet.ServletDtaServer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.factory.FactoryConf;
import com.seltaza.starring.util.SpringUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpServletDta extends HttpServlet {

	private static final long serialVersionUID = 8981189144724726442L;

	@Override
	public void init() {}
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		//获取道的名字
		String[] uriParts = req.getRequestURI().split("httpService");
		// The channel name is the second piece because the text after "httpService" begins with a
		// slash: "/app/httpService/orders/x" gives ["", "orders", "x"], so the name is "orders".
		String[] segs = uriParts.length > 1 ? uriParts[1].split("\\/") : new String[0];
		// A URI without "httpService", or with nothing after its slash such as
		// "/app/httpService/", yields fewer than two pieces and gets 404.
		if (segs.length < 2) {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String dtaName = segs[1];
		
		 ServletDtaServer dta = null;
        // An unknown name sets 404 here and leaves dta null, so the branch below skips all pool
        // and flow work.
        if(DtaManager.dtaAndAlaMap.containsKey(dtaName)){
            dta = (ServletDtaServer) DtaManager.dtaAndAlaMap.get(dtaName);
        }else{
            //表示没有这个道
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
        
        SrcDtaServiceFlow sdsf = null;
        try {
            // A known channel is served only while its state flag is true, which start() sets;
            // before that, or after setState(false), the request gets 404.
            if(dta != null && dta.isState()){
            	//获取道对应的DTA类实例化一个类
                String classId = ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName)).getDtaParm().getCompileProperty().getComInterface();
                String className = ((FactoryConf) PoolOperate.getResData(PoolOperate.FACTORY, classId)).getFactoryClass();
                IComm comm = (IComm)Thread.currentThread().getContextClassLoader().loadClass(className).newInstance();
                
                // A fresh session per request carries the streams and body bytes from this servlet
                // to the comm instance.
                ICommSession iCommSession = new ICommSession();
                comm.setICommSession(iCommSession);
                
                sdsf = (SrcDtaServiceFlow)SpringUtil.getBean("srcDta");
                
                SrcFlowParam flowParam = new SrcFlowParam();
                flowParam.setDtaName(dtaName);
                // 参数池、本次请求的数据池和带请求流的通讯交给服务流程
                flowParam.setESAdmin(PoolOperate.getParmPool().getEsadmin());
                flowParam.setTpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, dtaName));
                flowParam.setCpId(DataPoolManager.requestEpId(DataPoolManager.TRPOOLTYPE, dtaName));
                // If any step before handedOver is set throws, the finally below returns both pool
                // ids at once; otherwise the outer finally returns them after the flow.
                boolean handedOver = false;
                try {
                flowParam.setiComm(comm);
                flowParam.setSession(iCommSession);
                sdsf.dtaSvrInit(flowParam);
                flowParam.getDtaInfo().setRequest(req);
                InputStream in = req.getInputStream();
                iCommSession.setInputStream(in);
                // Whatever the comm sends through the session is written straight into the HTTP
                // response body.
                iCommSession.setOutputStream(resp.getOutputStream());
                
                // The body is kept as the bytes sent, line breaks and charset included.
                byte[] bytes = in.readAllBytes();
                
                // The whole body is stored in the data pool before dtaRevService runs, so the
                // service flow can read it from there; the protocol format reads it through the
                // comm's receive().
                iCommSession.setBytes(bytes);
                // The body is stored under both the __GDTA_ keys and the plain item keys; a
                // 12-byte body leaves 12 in both length keys.
                EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA", bytes);
                EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", bytes.length);
                EPOper.copy(flowParam.getTpId(), flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA",
                        "__GDTA_FORMAT[0].__ITEMDATA");
                EPOper.copy(flowParam.getTpId(), flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH",
                        "__GDTA_FORMAT[0].__ITEMDATA_LENGTH");
                handedOver = true;
                } finally {
                    if (!handedOver) {
                        DataPoolManager.restoreEpId(flowParam.getTpId());
                        DataPoolManager.restoreEpId(flowParam.getCpId());
                    }
                }
                
                //兼容成功和失败
                try{
                    // A failure in dtaRevService or finallyDone marks the transaction state as 1
                    // and is logged. finallyDone replies either way, and dtaSvrDown still runs.
                    try{
                        // If finallyDone throws after dtaRevService has thrown, its exception
                        // replaces the first one in the catch below.
                        sdsf.dtaRevService(flowParam);
                    }finally{
                        sdsf.finallyDone(flowParam);
                    }
                }catch(Throwable e){
                    flowParam.setTranState(1);
                    new ErrLog().errlog("10000", e,e.getMessage());
                    TransLog.getInstance().error(e.getMessage());
                    e.printStackTrace(BaseLog.getExpOut());
                }finally{
                    try {
                        // Failures in dtaSvrDown are only printed, so the pool ids below are still
                        // returned.
                        sdsf.dtaSvrDown(flowParam);
                    } catch (Throwable th) {
                        th.printStackTrace(BaseLog.getExpOut());
                    }
                    DataPoolManager.restoreEpId(flowParam.getTpId());
                    DataPoolManager.restoreEpId(flowParam.getCpId());
                }
            }else {
            	//表示没有这个道
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            }
        } catch (InstantiationException e) {
            // Reflection failures are logged and answered with a server error status.
            e.printStackTrace(BaseLog.getExpOut());
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (IllegalAccessException e) {
            e.printStackTrace(BaseLog.getExpOut());
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } catch (ClassNotFoundException e) {
            e.printStackTrace(BaseLog.getExpOut());
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST takes the same path as GET, and the body is read from the request stream either
		// way.
		doGet(req,resp);
	}

}
