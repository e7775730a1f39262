/*
 * Passes message bodies between the transport Message and the transaction's EP data area, on both
 * sides of the downstream handler call, and the DTA's consType decides which side does what. For
 * INPOINT, the incoming body is stored under the service logic's in-element before invoke, and
 * afterwards the reply body is read from the out-element or the error-format element. For
 * OUTPOINT, the request body is read from the service's iElem between its begin and end format
 * expressions. After invoke, the reply is stored under oElem, falling back to the error format if
 * that fails. Downstream exceptions become an error reply for INPOINT and are rethrown for any
 * other consType.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.StringTool;

/**
 * Title :传输解析/构建处理栈
 * Description :通过该处理栈完成对传入报文数据的解析和应答报文的构建。
 */
public class  SdoTranFormatHandler extends BaseFormatHandler implements IHandler {

   /**
    * handle(Object input, StackInvocation invocation) 处理栈方法
    * @param input<br>
    *        报文内容Message
    * @param invocation<br>
    *        栈链对象
    * @return <br>
    *         后续处理栈的返回结果
    */
   public Object handle(Object input, StackInvocation invocation) {
      // Stays null unless the downstream invoke returns normally, and every exit returns it.
      Object result = null;

      DtaInfo dtaInfo = DtaInfo.getInstance();
      Message message = (Message) input;

      // The service and logic lookups below are keyed on getSvcName() and
      // getDrqInfo().getdDtaName(). ServiceCodeHandler sets both through DtaInfo.getInstance()
      // before it invokes the rest of the stack.
      DtaParam dtaParam = ( (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo
            .getDtaName())).getDtaParm();

      // A consType that is neither INPOINT nor OUTPOINT skips both the parse and build steps and
      // only passes through to invoke.
      if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {// 被调上送
         // 解析报文
         try {
            SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(
                  dtaInfo.getDrqInfo().getdDtaName(), PoolOperate.LOGIC, dtaInfo
                        .getSvcName());
            // The EP element named here receives the incoming body. The same logic's out-element
            // later supplies the reply.
            String inElementName = svcLogic.getInElemName();
            CompSDO svcSdo = (CompSDO) message.getBody();
            // A null body leaves the EP untouched instead of storing null.
            if (svcSdo != null) {
               EPOper.put(dtaInfo.getTpId(), inElementName, 0,
                     svcSdo);
            }
         } catch (BaseException be) { // 对于基类错误直接抛出
            // BaseException is rethrown unchanged so its own code is not replaced by 16008.
            throw be;
         } catch (Exception e) {
            // Other failures, such as a body that is not a CompSDO or a missing logic object, are
            // wrapped with the DTA name and the phase "parse".
            throw new BaseException("16008", e,
                  new Object[] { dtaInfo.getDtaName(), "parse" });
         }
         // 输出解析后报文信息
         TrcLog.log("format.log", EPOper.epToJSON(dtaInfo.getTpId(),
               "utf-8"), new Object[0]);
      } else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {// 主调上送
         // 构建报文
         try {
            Service service = (Service) PoolOperate.getResData(dtaInfo
                  .getDrqInfo().getdDtaName(), PoolOperate.SERVICE, dtaInfo
                  .getSvcName());
            // The service's iElem names the EP element whose content becomes the outgoing body.
            String outElementName = service.getiElem();

            // 执行成员函数
            String Evt = service.getEvtOfmtBegin();
            // The begin expression runs against this transaction's EP before the element is read,
            // so it can fill or adjust it first.
            if (!StringTool.isNullOrEmpty(Evt)) {
               Expr.calc(Evt, dtaInfo.getTpId(), 0);
            }

            CompSDO svcSdo = EPOper.getCompSDO(dtaInfo.getTpId(),
                  outElementName);
            message.setBody(svcSdo);

            // 执行成员函数
            Evt = service.getEvtOfmtEnd();
            // The end expression runs after the body has been set on the message.
            if (!StringTool.isNullOrEmpty(Evt)) {
               Expr.calc(Evt, dtaInfo.getTpId(), 0);
            }
         } catch (BaseException be) { // 对于基类错误直接抛出
            throw be;
         } catch (Exception e) {
            throw new BaseException("16008", e,
                  new Object[] { dtaInfo.getDtaName(), "build" });
         }

      }

      // Any exception from the rest of the stack is logged before the consType decides whether it
      // propagates.
      try {
         // 执行后续处理栈程序
         result = invocation.invoke(input);
      } catch (Exception ex) {
         // 打印异常
         ex.printStackTrace(BaseLog.getExpOut());
         new ErrLog().errlog("10000", new Object[] { ex, ex.getMessage() });
         TransLog.getInstance().error(ex.getMessage());
         // 非服务消费者模式直接抛出异常
         if (dtaParam.getConsType() != SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
            // Only INPOINT converts a downstream failure into a reply, and every other consType
            // rethrows.
            if (ex instanceof BaseException) {
               throw (BaseException) ex;
            }
            throw new BaseException("16008", ex,
                  new Object[] { dtaInfo.getDtaName() });
         }

         // For INPOINT, the exception is swallowed and an error reply is built from errFmt if
         // configured, otherwise from the logic's out-element. The method then returns result,
         // which is still null because invoke threw.
         String outElementName = null;
         // 获取应答格式
         if (StringTool.isNullOrEmpty(dtaParam.getErrFmt())) {
            // 获取服务逻辑对象
            SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(dtaInfo
                  .getDrqInfo().getdDtaName(), PoolOperate.LOGIC, dtaInfo
                  .getSvcName());
            outElementName = svcLogic.getOutElemName();
         } else {
            outElementName = dtaParam.getErrFmt();
         }
         // 构建报文
         CompSDO svcSdo = EPOper.getCompSDO(dtaInfo.getTpId(), outElementName);
         message.setBody(svcSdo);
         return result;
      }

      // 如果是服务消费者模式
      if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
         // 构建报文
         String outElementName = null;
         // For example, DrqErrNo 0 always uses the out-element. A non-zero DrqErrNo with errFmt
         // "X" uses element "X", and with an empty errFmt falls back to the out-element.
         if (dtaInfo.getDrqInfo().getDrqErrNo() != 0) {
            // 获取应答格式
            if (StringTool.isNullOrEmpty(dtaParam.getErrFmt())) {
               // 获取服务逻辑对象
               SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(dtaInfo
                     .getDrqInfo().getdDtaName(), PoolOperate.LOGIC, dtaInfo
                     .getSvcName());
               outElementName = svcLogic.getOutElemName();
            } else {
               outElementName = dtaParam.getErrFmt();
            }
         } else {
            // 获取服务逻辑对象
            SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(dtaInfo
                  .getDrqInfo().getdDtaName(), PoolOperate.LOGIC, dtaInfo
                  .getSvcName());
            outElementName = svcLogic.getOutElemName();
         }

         // Failures here are wrapped with code 16004 and the phase "build".
         try {
            CompSDO svcSdo = EPOper.getCompSDO(dtaInfo.getTpId(),
                  outElementName);
            message.setBody(svcSdo);
         } catch (BaseException be) { // 对于基类错误直接抛出
            throw be;
         } catch (Exception e) {
            throw new BaseException("16004", e,
                  new Object[] { dtaInfo.getDtaName(), "build" });
         }
         // The trace holds the whole EP as JSON after the reply body is set.
         TrcLog.log("format.log", "buildeTranFormat:"
               + EPOper.epToJSON(dtaInfo.getTpId(), "utf-8"),
               new Object[0]);

      } else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {// 如果是服务提供者模式
         // 获取Service对象
         Service service = (Service) PoolOperate.getResData(dtaInfo
               .getDrqInfo().getdDtaName(), PoolOperate.SERVICE, dtaInfo
               .getSvcName());
         // 获取接收信息的ep元素名称,并装载ep区
         String inElementName = service.getoElem();
         // 解析传输报文
         try {
            // 执行成员函数
            String Evt = service.getEvtIfmtBegin();
            // The begin expression runs before the reply body is stored, and the end expression
            // runs after it.
            if (!StringTool.isNullOrEmpty(Evt)) {
               Expr.calc(Evt, dtaInfo.getTpId(), 0);
            }

            CompSDO svcSdo = (CompSDO) message.getBody();
            // The reply body is stored under the service's oElem, which is the mirror of the iElem
            // used when building the request.
            EPOper.put(dtaInfo.getTpId(), inElementName, 0,
                  svcSdo);

            // 执行成员函数
            Evt = service.getEvtIfmtEnd();
            if (!StringTool.isNullOrEmpty(Evt)) {
               Expr.calc(Evt, dtaInfo.getTpId(), 0);
            }
         } catch (Exception e) {
            // This catch also covers BaseException thrown by the expressions. Without errFmt the
            // failure is wrapped as 16004.
            if (StringTool.isNullOrEmpty(dtaParam.getErrFmt())) {
               throw new BaseException("16004", e,
                     new Object[] { dtaInfo.getDtaName(), "parse" });
            } else {
               // 尝试按照异常格式进行解析
               try {
                  // parsePojoFormat, inherited from BaseFormatHandler, retries using the error
                  // format. If it succeeds, the original exception is dropped and result is
                  // returned.
                  parsePojoFormat(((Message) input), dtaParam.getErrFmt());
               } catch (Exception e1) {
                  // The retry's failure is attached to the first exception so both causes stay
                  // visible.
                  e.addSuppressed(e1);
                  throw new BaseException("16004", e,
                        new Object[] { dtaInfo.getDtaName(), "parse" });
               }
            }
         }
      }

      return result;
   }

}
