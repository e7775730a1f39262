/*
 * Settles the service code for a transaction before the rest of the handler stack runs, and
 * restores it afterwards. For INPOINT, the raw code comes from DtaInfo's service name or the DTA's
 * evtSvcCode expression. It is resolved through the alias map, a "dta.service" split, or the
 * pool's logic-to-alias map into a target DTA name, destination type, in/out element names, and
 * the EP slot __GDTA_FORMAT[0].__GDTA_SVCNAME. For OUTPOINT, the DTA's srvCodeMap rewrites only
 * the EP slot. A runtime log entry is written before invoke, and after a normal return the
 * remembered code is put back into DtaInfo and the EP slot.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.RutLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.SvcAlias;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.StringTool;

import java.util.Map;

/**
 * 服务码处理栈
 * 
 * (1)当为服务消费者模式时：此处将完成对传输服务名称的二次映射工作。
 * 如果对接资源池中提供有相关信息则直接推送到EP中，如果没有提供则直接使用所述服务名称作为后续服务码。
 * (2)当为服务提供者模式时：此处将完成对传输报文中服务码的映射工作。
 * 
 */
public class ServiceCodeHandler implements IHandler {

   /**
    * 进行服务码的处理
    * <p>
    * 根据参数配置中提供的服务码映射规则获取本系统中该服务的映射名称,如果用户没有提供,则直接将所接受的服务名称当作映射码进行后续处理
    * </p>
    */
   public Object handle(Object input, StackInvocation invocation) {

      TransLog.getInstance().info("\u670d\u52a1\u7801\u5904\u7406\u6808\u5f00\u59cb");

      Object result = null;

      DtaInfo dtaInfo = DtaInfo.getInstance();

      // svcCode is set only by an alias hit. tmpCode holds the code that is restored after invoke.
      String svcCode = null;
      String tmpCode = null;

      try {
         // 1.根据DTA的配置信息对所配置的映射项进行处理
         DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA,
               dtaInfo.getDtaName());
         DtaParam dtaParam = dta.getDtaParm();

         // 进行别名映射工作
         if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
            // The expression is evaluated only when no service name was set on the channel.
            tmpCode = dtaParam.getEvtSvcCode();

            TransLog.getInstance().info("\u670d\u52a1\u7801\u5904\u7406\u6808 [" + tmpCode + "]");

            // 1.1.如果通道中未设置服务码，则通过成员函数方法中的表达式解析获得服务码
            if (dtaInfo.getSvcName() != null) {
               // A non-null service name always wins, and an empty one then fails the check below
               // with 16011.
               tmpCode = dtaInfo.getSvcName();
            } else {
               tmpCode = (String) Expr.calc(tmpCode, dtaInfo.getTpId(),
                     0);
            }

            // 服务码为空判断
            if (StringTool.isNullOrEmpty(tmpCode)) // 服务为空
            {
               throw new BaseException("16011", dtaInfo
                     .getDtaName());
            }

            // 进行服务名称获取

            String alaName = "";
            // 直接进行服务码映射查找
            SvcAlias svcAlias = dtaParam.getSvcAilasMap()
                  .get(tmpCode);

            // On an alias hit, alaName is the target DTA, and svcCode is the service or logic name
            // inside it.
            if (svcAlias != null) {
               alaName = svcAlias.getAlaName();
               svcCode = svcAlias.getSvcLogic();

               dtaInfo.getDrqInfo().setdDtaName(alaName);
               // This EP slot holds the resolved code that later handlers read.
               EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcCode);

               // 如果服务存在，则判定服务映射的真实类别，进行服务对象和服务逻辑对象的获取
               if (svcAlias.getDstType() == 1) {
                  dtaInfo.setSvcName(alaName + "." + svcCode);

                  dtaInfo.getDrqInfo().setDstType(1);
                  dtaInfo.getDrqInfo().setDsvcName(svcCode);// 请求动态调度的服务名称

                  // ServiceCode为服务对象，将svcName赋值为 dtaName + "." + dstSvcCode
                  // 获取服务对象
                  Service service = (Service) PoolOperate.getResData(alaName,
                        PoolOperate.SERVICE, svcCode);
                  // 获取服务输入输出成员对应的EP名称
                  dtaInfo.setInElemName(service.getiElem());
                  dtaInfo.setOutElemName(service.getoElem());
               } else {
                  // Any other dstType is treated as service logic, so svcName is the bare svcCode
                  // and the recorded dstType is 2.
                  dtaInfo.setSvcName(svcCode);

                  dtaInfo.getDrqInfo().setDstType(2);
                  dtaInfo.getDrqInfo().setDsvcName(svcCode);// 请求动态调度的服务名称

                  // ServiceCode为服务逻辑对象,将svcName赋值为 dstSvcCode
                  // 获取服务逻辑对象
                  SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(
                        alaName, PoolOperate.LOGIC, svcCode);
                  // 获取服务输入输出成员对应的EP名称
                  dtaInfo.setInElemName(svcLogic.getInElemName());
                  dtaInfo.setOutElemName(svcLogic.getOutElemName());
               }
               TransLog.getInstance().info("\u670d\u52a1\u7801[" + svcCode + "]");
            } else // 进行部分服务码映射查找,返回别名名称
            {
               // 对取出的服务码按"."进行拆分
               int index = tmpCode.indexOf(".");

               if (index != -1) {
                  String dtaName = tmpCode.substring(0, index);
                  String svcName = tmpCode.substring(index + 1);
                  Object obj = PoolOperate.getResData(dtaName,
                        PoolOperate.SERVICE, svcName);

                  // 判断别名映射项是否存在，以及服务的有效性
                  if (dtaParam.getDtaNexusList().contains(dtaName)
                        && obj != null) {
                     alaName = dtaName;
                     dtaInfo.getDrqInfo().setDstType(1);
                     dtaInfo.getDrqInfo().setDsvcName(svcName);

                     // ServiceCode为服务对象，将svcName赋值为 dtaName + "." + dstSvcCode
                     Service service = (Service) PoolOperate.getResData(
                           alaName, PoolOperate.SERVICE, svcName);
                     dtaInfo.setInElemName(service.getiElem());
                     dtaInfo.setOutElemName(service.getoElem());
                  }
               } else // 通过服务数据池中的服务逻辑映射关系获取别名名称
               {
                  // 取服务数据池中的服务逻辑映射
                  Map<String, String> map = PoolOperate.getCurrVerResPool()
                        .getSvcLogic2Ala();
                  alaName = map.get(tmpCode);

                  dtaInfo.getDrqInfo().setDstType(2);// 请求动态调度的服务类型
                  dtaInfo.getDrqInfo().setDsvcName(tmpCode);// 请求动态调度的服务名称

                  // ServiceCode为服务逻辑对象,将svcName赋值为 dstSvcCode
                  // 获取服务逻辑对象
                  SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(
                        alaName, PoolOperate.LOGIC, tmpCode);

                  // 获取服务逻辑的输入输出映射元素
                  dtaInfo.setInElemName(svcLogic.getInElemName());
                  dtaInfo.setOutElemName(svcLogic.getOutElemName());
               }

               // Both non-alias paths keep the raw code as the service name and the EP value.
               dtaInfo.setSvcName(tmpCode);
               dtaInfo.getDrqInfo().setdDtaName(alaName);// 设置动调名称
               EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", tmpCode);

               TransLog.getInstance().info("\u670d\u52a1\u7801[" + tmpCode + "]");
            }

            // Every INPOINT path ends here, including an alias whose alaName is empty.
            if (StringTool.isNullOrEmpty(alaName)) {
               throw new BaseException("16022", dtaInfo
                     .getDtaName(), tmpCode);
            }
         }

         // 进行服务码映射工作
         if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
            // srvCodeMap maps the internal service name to the code placed in the EP, and an empty
            // mapped value counts as unmapped.
            Map<String, String> map = dta.getSrvCodeMap();

            // 判定是否存在该服务码的映射，如果存在则将映射后的名称取出
            if (map.containsKey(dtaInfo.getSvcName())
                  && !StringTool.isNullOrEmpty(map.get(dtaInfo.getSvcName()))) {
               // tmpCode remembers the unmapped name so the EP slot can be restored after invoke.
               // On the unmapped path tmpCode stays null, so nothing is restored.
               tmpCode = dtaInfo.getSvcName();

               EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", map
                     .get(dtaInfo.getSvcName()));

               TransLog.getInstance().info(
                     "\u670d\u52a1\u7801[" + map.get(dtaInfo.getSvcName()) + "]");
            } else {
               EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", dtaInfo
                     .getSvcName());

               TransLog.getInstance().info(
                     "\u670d\u52a1\u7801[" + dtaInfo.getSvcName() + "]");
            }

         }

         // 进行运行期的日志登记
         new RutLog(dtaInfo.getSvcName()).writeRutLog(dtaInfo.getMachineName(),
               dtaInfo.getDrqInfo().getdDtaName(), dtaInfo.getSvcName());

         // 继续栈执行
         result = invocation.invoke(input);

         // 恢复原服务码
         if (!StringTool.isNullOrEmpty(tmpCode)) {
            // This runs only after a normal return. For an INPOINT alias hit, svcName goes from
            // "B.s1" back to the incoming code, and the EP slot is reset the same way.
            dtaInfo.setSvcName(tmpCode);
            EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", tmpCode);
         }

      } catch (BaseException e) { // 对于基类错误直接抛出
         throw e;
      } catch (Exception e) {
         // The wrapped error carries the DTA name and whatever tmpCode held when the failure
         // occurred, which may be null.
         throw new BaseException("16006", e, new Object[] {
               dtaInfo.getDtaName(), tmpCode });
      }

      TransLog.getInstance().info("\u670d\u52a1\u7801\u5904\u7406\u6808\u7ed3\u675f");
      return result;
   }
}
