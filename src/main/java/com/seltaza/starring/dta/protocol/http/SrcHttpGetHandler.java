/*
 * Serves HTTP requests for one named DTA channel. handle borrows a channel instance from the IDTA
 * pool, works out the service name from the request path, reads the body according to
 * Content-Type, and passes everything to processTask. processTask fills a session, the DtaInfo
 * returned by DtaInfo.getInstance() and the data pool keyed by the instance's tpId. It then drives
 * the ISrcDtaServiceFlow through dtaSvrInit, dtaRevService, finallyDone or endRecStat, and
 * dtaSvrDown. The service flow must be set through setSrcDtaServiceFlow before requests arrive.
 * Failures handled in handle are answered with a plain text message, still with status 200, and a
 * borrowed instance is returned in handle's finally block.
 */
package com.seltaza.starring.dta.protocol.http;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ISrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.StringTool;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SrcHttpGetHandler implements HttpHandler {

  /**
   * processTask calls this service flow with no null check, so it has to be injected through
   * setSrcDtaServiceFlow before the handler serves requests.
   */
  private ISrcDtaServiceFlow srcDtaServiceFlow;

  private String dtaName;

  /**
   * Chooses how handle reads the path. When true, the service name comes from the last path
   * segment, or the one before it. When false, the path must look like /HttpServer/<x>/<service>,
   * and its first segment is checked.
   */
  private boolean urlFlag = false;

  private boolean dupFlag = false;

  /**
   * Key passed to both getDtaInstInfo and releaseDtaInstInfo, so an instance goes back to the pool
   * it came from. handle writes it as this.type because a local String named type shadows it.
   */
  private int type = 1;

  private IDTA dtaBean;

  public SrcHttpGetHandler(String dtaName, IDTA dtaBean) {
    this.dtaName = dtaName;
    this.dtaBean = dtaBean;
  }

  @SuppressWarnings("restriction")
  @Override
  public void handle(HttpExchange httpExchange) throws IOException {
    DtaInstInfo tracer = null;
    String svcName = null;
    HashMap<String, String> httpHeaderMap = new HashMap<String, String>();
    HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
    try {
      // 获取数据池 DTA解析块
      DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
      // 获取ESAdmin
      ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
      SrcFlowParam flowParam = new SrcFlowParam();
      flowParam.setdDtaName(dtaName);
      flowParam.setDta(dta);
      flowParam.setESAdmin(admin);

      if (dupFlag) {
        // 多连接模式暂流程没有，不支持
      }
      byte[] bytes = null;
      // 发送过来的请求类型
      String type = null;
      // 用于获取隶属通道的实例
      tracer = dtaBean.getDtaInstInfo(this.type);
      // A null result means the pool has no free instance, so the request is answered without
      // running the flow. Because tracer stays null, the finally block releases nothing.
      if (tracer == null) {
        String str = "无可用实例!";
        bytes = str.getBytes();
        Map<String, String> map = httpHeaderOper.addHttpHeader(httpHeaderMap);
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
          String value = map.get(key);
          httpExchange.getResponseHeaders().add(key, value);
        }
        httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        OutputStream out = null;
        out = httpExchange.getResponseBody();
        out.write(bytes);
        out.flush();
        out.close();
        new ErrLog().errlog("10000", new Object[] {str});
        TransLog.getInstance().error(str);
        Headers header = httpExchange.getResponseHeaders();
        httpHeaderOper.httpHeaderToSDO(header);
        return;
      }

      // Marks the borrowed instance busy and tags it with the start time and the thread id. The
      // finally block of handle gives it back through releaseDtaInstInfo, on every exit, including
      // the early return for a wrong request type.
      tracer.setBeginTime(System.currentTimeMillis());
      tracer.setDtaInstState(DtaInstInfo.BUSY);
      tracer.setThreadId(Thread.currentThread().getId());

      flowParam.setInstId(tracer.getInstId());
      flowParam.setTpId(tracer.getTpId());
      flowParam.setCpId(tracer.getCpId());

      String url = httpExchange.getRequestURI().toString();
      // Example: "/HttpServer/a/query?id=7" splits into "", "HttpServer", "a", "query?id=7".
      // Without urlFlag, type is then "HttpServer" and svcName is "query?id=7", with the query
      // still attached.
      String[] urlParts = url.split("\\/");
      // 请求流水
      String reqSeq = null;
      if (urlFlag) {
        int num = urlParts.length;
        if (num >= 1) {
          // With urlFlag, a last segment whose part before '?' contains a dot is taken as a
          // resource name, so "/svc/page.do" yields svcName "svc". Otherwise the last segment
          // itself, query included, is used.
          if (urlParts[num - 1].split("\\?", 2)[0].contains(".") && num > 1) {
            svcName = urlParts[num - 2];
          } else {
            svcName = urlParts[num - 1];
          }
        }
      } else {
        type = urlParts[1];
        if (urlParts.length >= 4) {
          svcName = urlParts[3];
        }
      }
      InputStream in = httpExchange.getRequestBody();
      String conType = httpExchange.getRequestHeaders().getFirst("Content-Type");
      if (StringTool.isNullOrEmpty(conType)) {
        conType = httpExchange.getRequestHeaders().getFirst("Content-type");
      }
      if (!StringTool.isNullOrEmpty(conType)
          && conType.toUpperCase().contains("multipart/form-data".toUpperCase())) {
        int len = 0, recv = 0, rlen = 0;
        String sLen = httpExchange.getRequestHeaders().getFirst("Content-Length");
        // A missing Content-Length leaves len at 0, so no body is read and bytes becomes an empty
        // array. A non-numeric value throws NumberFormatException, which the catch below handles.
        if (!StringTool.isNullOrEmpty(sLen)) {
          len = Integer.parseInt(sLen);
        }
        if (len < 0) {
          throw new IOException("Invalid Content-Length: " + sLen);
        }
        // 按实际收到的数据逐块读取，最多读取Content-Length指定的长度
        ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        while (recv < len) {
          // Never asks for more than the remaining count: a Content-Length of 2500 reads at most
          // 1024, then 1024, then 452 bytes. If the stream ends early, error 10410 is raised with
          // the number of missing bytes.
          rlen = in.read(buff, 0, Math.min(buff.length, len - recv));
          if (rlen < 0) {
            throw new BaseException("10410", new Object[] {len - recv});
          }
          bodyStream.write(buff, 0, rlen);
          recv += rlen;
        }
        bytes = bodyStream.toByteArray();
      } else if (!StringTool.isNullOrEmpty(conType)
          && conType.toUpperCase().contains("application/octet-stream".toUpperCase())) {
        /**
         * 
         * 考虑可能不同的文件上传方式一种是通过application/octet-stream，这种也就是直接将文件二进制流直接读出来
         */
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];// buff用于存放循环读取的临时数据
        int rc = 0;
        // Reads until the stream reports its end, without looking at Content-Length.
        while ((rc = in.read(buff, 0, 1024)) > 0) {
          swapStream.write(buff, 0, rc);
        }
        bytes = swapStream.toByteArray();
      } else {
        // URL中?后的参数解码后作为消息体
        if (svcName != null && svcName.indexOf("?") != -1) {
          String[] temps = svcName.split("\\?", 2);
          svcName = temps[0];
          String query = URLDecoder.decode(temps[1], "UTF-8");
          bytes = query.getBytes();
        }
        // The service-name check and the HttpServer type check run only in this branch, so the two
        // file-upload branches skip them.
        if (!urlFlag && StringTool.isNullOrEmpty(svcName)) {
          new ErrLog().errlog("10001", new Object[] {"服务码：svcName"});
          throw new BaseException("10001", new Object[] {"服务码：svcName"});
        }
        if (!urlFlag && !"HttpServer".equals(type)) {
          String str = "发送请求的类型不符合http协议!";
          bytes = str.getBytes();
          Map<String, String> map = httpHeaderOper.addHttpHeader(httpHeaderMap);
          Set<String> keySet = map.keySet();
          for (String key : keySet) {
            String value = map.get(key);
            httpExchange.getResponseHeaders().add(key, value);
          }
          httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
          OutputStream out = null;
          out = httpExchange.getResponseBody();
          out.write(bytes);
          Headers header = httpExchange.getResponseHeaders();
          httpHeaderOper.httpHeaderToSDO(header);
          out.flush();
          out.close();
          new ErrLog().errlog("10000", new Object[] {str});
          TransLog.getInstance().error(str);
          return;
        }
      }
      // Removes the query that the two file branches leave on svcName, since they do not split it.
      if (svcName != null && svcName.indexOf("?") != -1) {
        svcName = svcName.substring(0, svcName.indexOf("?"));
      }
      processTask(bytes, httpExchange, flowParam, svcName, reqSeq);
    } catch (Exception e) {
      // 对接收http请求流程异常异常处理
      String str = "接收http请求失败!";
      byte[] bytes = str.getBytes();
      httpHeaderMap.put("Content-Length", Long.toString(bytes.length));
      Map<String, String> map = httpHeaderOper.addHttpHeader(httpHeaderMap);
      Set<String> keySet = map.keySet();
      for (String key : keySet) {
        String value = map.get(key);
        httpExchange.getResponseHeaders().add(key, value);
      }
      httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
      OutputStream out = null;
      out = httpExchange.getResponseBody();
      out.write(bytes);
      Headers header = httpExchange.getResponseHeaders();
      httpHeaderOper.httpHeaderToSDO(header);
      out.flush();
      out.close();
      e.printStackTrace(BaseLog.getExpOut());
      new ErrLog().errlog("10000", new Object[] {e, "接收http请求失败!"});
      TransLog.getInstance().error("接收http请求失败!");
    } finally {
      if (tracer != null) {
        // 释放DTA实例
        dtaBean.releaseDtaInstInfo(this.type, tracer);
      }
    }
  }

  /**
   * Runs the service flow for one request. Exceptions from its steps are caught here and recorded
   * as tranState 1 instead of reaching handle's catch.
   */
  private void processTask(byte[] bytes, HttpExchange httpExchange, SrcFlowParam flowParam,
      String svcName, String reqSeq) {
    ICommSession iCommSession = new ICommSession();
    iCommSession.setHttpExchange(httpExchange);
    boolean result = false;
    DtaRunInfo dtaRunInfo = null;
    Long dtaInstInfoId = null;
    String ConType = null;
    boolean isFile = false;
    try {
      ConType = httpExchange.getRequestHeaders().getFirst("Content-Type");
      if (StringTool.isNullOrEmpty(ConType)) {
        ConType = httpExchange.getRequestHeaders().getFirst("Content-type");
      }
      // Uses the same Content-Type test as handle. isFile later decides whether the raw bytes
      // reach the session, and it is also recorded in DtaInfo.
      if (!StringTool.isNullOrEmpty(ConType)
          && (ConType.toUpperCase().contains("multipart/form-data".toUpperCase())
              || ConType.toUpperCase().contains("application/octet-stream".toUpperCase()))) {
        isFile = true;
      }
      flowParam.setDtaName(dtaName);
      flowParam.setSession(iCommSession);

      // 将bytes 赋值给iComm,若传递的是文件标志则直接赋值
      // 配置了协议格式时，也直接赋值
      String iPrtcFmt = flowParam.getDta().getDtaParm().getiPrtcFmt();
      // Raw bytes go into the session only for file uploads or when the DTA has a protocol format.
      // In every case they are also put into the data pool below.
      if (!StringTool.isNullOrEmpty(iPrtcFmt) || isFile) {
        iCommSession.setBytes(bytes);
      }
      // 组件初始化
      srcDtaServiceFlow.dtaSvrInit(flowParam);

      // 赋值前置结构体
      DtaInfo dtaInfo = DtaInfo.getInstance();
      if (!StringTool.isNullOrEmpty(reqSeq)) {
        dtaInfo.setReqSeq(reqSeq);
      }
      Headers headers = httpExchange.getRequestHeaders();
      new HttpHeaderOper().httpHeaderToSDO(headers);
      dtaInfo.setRequestURL(httpExchange.getRequestURI());
      dtaInfo.setReqHeaders(headers);
      dtaInfo.setRspHeaders(httpExchange.getResponseHeaders());
      dtaInfo.setThirdIp(httpExchange.getRemoteAddress().getHostString());
      dtaInfo.setThirdPort(httpExchange.getRemoteAddress().getPort());
      dtaInfo.setReqIsFile(isFile);
      // 将svcName，bytes存放到数据池中
      EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);

      EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA", bytes);
      EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH",
          bytes == null ? 0 : bytes.length);
      EPOper.copy(flowParam.getTpId(), flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA",
          "__GDTA_FORMAT[0].__ITEMDATA");
      EPOper.copy(flowParam.getTpId(), flowParam.getTpId(),
          "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", "__GDTA_FORMAT[0].__ITEMDATA_LENGTH");

      DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName)).getDtaParm();
      // dtaParam is read again from the resource pool, and an empty protocol format turns off
      // format handling in the flow.
      if (StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt())) {
        flowParam.setFlagPrtcFormat(false);
      }

      // 受理http请求数据，并将数据放置到数据池中，等待处理
      result = srcDtaServiceFlow.dtaRevService(flowParam);
      // A false result from dtaRevService marks the transaction failed with tranState 1, the same
      // as a caught exception does.
      if (!result) {
        flowParam.setTranState(1);
      }

    } catch (Exception ex) {
      ex.printStackTrace(BaseLog.getExpOut());
      flowParam.setTranState(1);
      new ErrLog().errlog("10000",
          new Object[] {"http dta service src threadwork exception:" + ex.getMessage()});
      TransLog.getInstance()
          .error("http dta service src threadwork exception:" + ex.getMessage());
    } finally {
      ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
      try {
        // When the DTA's dupFlag is set, the run is closed by endRecStat with status 0 or 1, and
        // the service name and sequence come from different places for each outcome. Otherwise
        // finallyDone returns the resources.
        if (admin.getDtaParmMap().get(dtaName).isDupFlag()) {
          if (result) {
            DtaRunProcess.endRecStat(0, dtaName, flowParam.getInstId(),
                flowParam.getService().getName(), flowParam.getDrq().getsDtaSeq(),
                2);
          } else {
            DtaRunProcess.endRecStat(1, dtaName, flowParam.getInstId(),
                flowParam.getFg().getService().getName(), DtaInfo.getInstance().getSeqNo(),
                2);
          }

        } else {
          // 资源归还
          srcDtaServiceFlow.finallyDone(flowParam);
        }
      } catch (Exception ex) {
        try {
          // If closing the run fails, a 500 with an empty body is attempted. An IOException here,
          // for example because headers were already sent, is only logged.
          httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_INTERNAL_ERROR, 0);
        } catch (IOException e1) {
          e1.printStackTrace(BaseLog.getExpOut());
        }
        flowParam.getiComm().close();
        flowParam.setTranState(1);
        ex.printStackTrace(BaseLog.getExpOut());
      } finally {
        try {
          // The log flush and dtaSvrDown run whether or not the steps above failed, and dtaSvrDown
          // is skipped when dupFlag is set.
          new BaseLog().writeLogToFile();
        } catch (Exception baseex) {
          baseex.printStackTrace(BaseLog.getExpOut());
        }
        try {
          if (!admin.getDtaParmMap().get(dtaName).isDupFlag()) {
            srcDtaServiceFlow.dtaSvrDown(flowParam);
          }
        } catch (Exception ex) {
          ex.printStackTrace(BaseLog.getExpOut());
        } finally {
          if (dtaRunInfo != null && dtaInstInfoId != null)
            dtaRunInfo.addIdleDtaInstID(dtaInstInfoId);
        }
      }
    }
  }


  public ISrcDtaServiceFlow getSrcDtaServiceFlow() {
    return srcDtaServiceFlow;
  }

  public void setSrcDtaServiceFlow(ISrcDtaServiceFlow srcDtaServiceFlow) {
    this.srcDtaServiceFlow = srcDtaServiceFlow;
  }

  /**
   * Switches handle to the urlFlag path parsing, which also drops the HttpServer type check and
   * the empty service-name check.
   */
  public void setUrlFlag(boolean urlFlag) {
    this.urlFlag = urlFlag;
  }
}
