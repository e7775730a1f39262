/*
 * Wraps the next handler in the stack so that a message is unwrapped before it and rewrapped after
 * it, depending on whether the current DTA is an inbound point or an outbound point. An inbound
 * point stores the arriving CompSDO in the data pool under the input format name and passes on the
 * value of its abstract item. When the inner handlers return, it wraps the reply into the pool
 * object named by the output format. An outbound point does the mirror: it places the outgoing
 * body into the abstract items of the pool object under the input format, calls onward, then
 * stores the reply under the output format and extracts its abstract item. Each encode or decode
 * step is bracketed by configured begin and end expressions run against the transaction id, and
 * failures that are not BaseException are wrapped with code 16004 plus the DTA name and a parse or
 * build tag.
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
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;

import java.util.concurrent.ConcurrentHashMap;

/**
 *	通讯后处理栈
 *	本身交易信息实体编码解码
 *
 */
public class SdoProtocolFormatHandler extends BaseFormatHandler implements IHandler
{

    /**
     * Returns whatever the next handler returns. The decoding and encoding rewrite the Message
     * passed in as input, so callers see the new body through that shared object, not through the
     * return value. It expects the input to be a Message whose body is a CompSDO or null.
     */
    @Override
    public Object handle( Object input, StackInvocation invocation )
    {
        // Stays null unless invocation.invoke returns normally, so the error-recovery path below
        // returns null.
        Object result = null;
        DtaInfo dtaInfo = DtaInfo.getInstance();
        Message message = (Message) input;
        DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
        //从dta中获取dtaparam
        DtaParam dtaParam = dta.getDtaParm();
        // Inbound point: the incoming request is decoded here before the next handler runs. With
        // an empty input format name the message passes through untouched.
        if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT)
        {//解码
            if (!StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt()))
            {
                try
                {

                    if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtBegin()))
                    {
                        // The DTA-level begin expression runs before the body is read and stored
                        // in the pool.
                        Expr.calc(dtaParam.getEvtIfmtBegin(), dtaInfo
                                .getTpId(), 0);
                    }
                    CompSDO sdo = (CompSDO) message.getBody();
                    if (null != sdo)
                    {
                        //创建通讯数据信息实体到数据池并且将org_msg赋值
                        TrcLog.log("format.log", " sdo.toJSON():"
                                + sdo.toJSON());
                        // Keeps the whole incoming object in the data pool under the input format
                        // name, so expressions and later steps can reach it through the
                        // transaction id.
                        EPOper.put(dtaInfo.getTpId(), dtaParam.getiPrtcFmt(),
                                sdo);
                        CompSDO svcSdo = null;
                        ConcurrentHashMap<String, DataElemItem> map = sdo
                                .getDataElement().getItemList();
                        TrcLog.log("format.log", " sdo.toJSON():"
                                + sdo.toJSON());
                        // If several items are abstract, the last one visited wins, and a
                        // ConcurrentHashMap fixes no iteration order. With no abstract item,
                        // svcSdo stays null and the message body becomes null.
                        for (DataElemItem item : map.values())
                        {
                            if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT)
                            {
                                svcSdo = (CompSDO) sdo.getValue(item.getName());
                            }
                        }
                        // message的body放body

                        message.setBody(svcSdo);

                    }

                    // Runs after the body has been swapped for the service-level object.
                    if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtEnd()))
                    {
                        Expr.calc(dtaParam.getEvtIfmtEnd(), dtaInfo.getTpId(),
                                0);
                    }
                    //日志打印线程存放的对象
                    TrcLog.log("format.log", EPOper.epToJSON(
                            dtaInfo.getTpId(), "utf-8"));

                }
                catch (BaseException e)
                {
                    // A BaseException passes through unchanged so its own code survives; any other
                    // exception becomes 16004 tagged "parse".
                    throw e;
                }
                catch (Exception e)
                {
                    throw new BaseException("16004", e,
                            new Object[] { dtaInfo.getDtaName(), "parse" });
                }
            }
        }
        else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT)
        {//可访问，编码
            // Outbound point: the outgoing request is built under the input format name, the same
            // name an inbound point decodes under.
            if (!StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt()))
            {
                try
                {

                    if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin()))
                    {
                        Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo
                                .getTpId(), 0);
                    }
                    // 获取output层的上来的数据
                    CompSDO sdo = EPOper.getCompSDO(dtaInfo.getTpId(), dtaParam
                            .getiPrtcFmt());
                    // The current body is the service-level object, while the protocol-level
                    // container comes from the pool. If no container is stored under the input
                    // format name, the resulting exception is reported as 16004 "build".
                    CompSDO svcSdo = (CompSDO) message.getBody();
                    if (svcSdo != null)
                    {
                        ConcurrentHashMap<String, DataElemItem> map = sdo
                                .getDataElement().getItemList();
                        TrcLog.log("format.log", " sdo.toJSON():"
                                + sdo.toJSON());
                        for (DataElemItem item : map.values())
                        {
                            if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT)
                            {
                                // The same svcSdo instance is set into every abstract item.
                                sdo.setValue(item.getName(), svcSdo);
                            }
                        }
                        // message的body放body

                    }
                    // Runs even when the body was null, so in this branch the message always
                    // leaves carrying the pool container.
                    message.setBody(sdo);

                    if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd()))
                    {
                        Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo
                                .getTpId(), 0);
                    }

                }
                catch (BaseException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    throw new BaseException("16004", e,
                            new Object[] { dtaInfo.getDtaName(), "build" });
                }
            }

        }
        try
        {
            // The same Message instance goes down the stack, so inner handlers see the body as
            // rewritten above.
            result = invocation.invoke(input);
        }
        catch (Exception e)
        {
            // Recovery case: an inbound point with an output format but no error format turns the
            // failure into a normal reply instead of throwing.
            if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT)
            {
                if (!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt()))
                {
                    if (StringTool.isNullOrEmpty(dtaParam.getErrFmt()))
                    {
                        // The failure is written to the exception stream, the error log under code
                        // 10000, and the transaction log before the reply is built.
                        e.printStackTrace(BaseLog.getExpOut());
                        //根据异常错误码以及上下文定义错误信息，记录到错误日志上
                        new ErrLog().errlog("10000", new Object[] { e,
                                e.getMessage() });
                        //记录到交易日志上
                        TransLog.getInstance().error(e.getMessage());
                        // Encodes the reply the same way as the success path below, using whatever
                        // body the message holds after the failure.
                        try
                        {
                            if (!StringTool.isNullOrEmpty(dtaParam
                                    .getEvtOprtcfmtBegin()))
                            {
                                Expr.calc(dtaParam.getEvtOprtcfmtBegin(),
                                        dtaInfo.getTpId(), 0);
                            }
                            // 获取output层的上来的数据
                            CompSDO svcSdo = (CompSDO) message.getBody();
                            CompSDO sdo = EPOper.getCompSDO(
                                    dtaInfo.getTpId(), dtaParam.getoPrtcFmt());
                            if (svcSdo != null)
                            {
                                ConcurrentHashMap<String, DataElemItem> map = sdo
                                        .getDataElement().getItemList();
                                TrcLog.log("format.log", " sdo.toJSON():"
                                        + sdo.toJSON());
                                for (DataElemItem item : map.values())
                                {
                                    if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT)
                                    {
                                        sdo.setValue(item.getName(), svcSdo);
                                    }
                                }
                                // message的body放body

                            }
                            // After this, result is still null, so the caller gets null back and
                            // finds the reply in the message body.
                            message.setBody(sdo);

                            if (!StringTool.isNullOrEmpty(dtaParam
                                    .getEvtOprtcfmtEnd()))
                            {
                                Expr.calc(dtaParam.getEvtOprtcfmtEnd(),
                                        dtaInfo.getTpId(), 0);
                            }
                            //正常返回
                            return result;
                        }
                        catch (BaseException e1)
                        {
                            throw e1;
                        }
                        catch (Exception e2)
                        {
                            throw new BaseException("16004",
                                    e2, new Object[] { dtaInfo.getDtaName(),
                                            "build" });
                        }
                    }
                }

            }
            // Every other configuration rethrows: a BaseException as is, anything else as 16004
            // "build", even when the failure came from an inbound point.
            if (e instanceof BaseException)
            {
                throw (BaseException) e;
            }
            else
            {
                throw new BaseException("16004", e,
                        new Object[] { dtaInfo.getDtaName(), "build" });
            }
        }

        // Inbound point on success: the reply body from the inner handlers is wrapped into the
        // container held under the output format name.
        if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT)
        {
            //结果编码
            if (!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt()))
            {
                try
                {

                    if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin()))
                    {
                        Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo
                                .getTpId(), 0);
                    }
                    // 获取output层的上来的数据
                    CompSDO svcSdo = (CompSDO) message.getBody();
                    // A container stored earlier under the output format name is reused; the
                    // inbound decode stored the request under the input format name instead.
                    CompSDO sdo = EPOper.getCompSDO(dtaInfo.getTpId(), dtaParam
                            .getoPrtcFmt());
                    if (svcSdo != null)
                    {
                        ConcurrentHashMap<String, DataElemItem> map = sdo
                                .getDataElement().getItemList();
                        TrcLog.log("format.log", " sdo.toJSON():"
                                + sdo.toJSON());
                        for (DataElemItem item : map.values())
                        {
                            if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT)
                            {
                                sdo.setValue(item.getName(), svcSdo);
                            }
                        }
                        // message的body放body

                    }
                    // Also runs when the reply body was null, leaving the container unchanged.
                    message.setBody(sdo);

                    if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd()))
                    {
                        Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo
                                .getTpId(), 0);
                    }

                }
                catch (BaseException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    throw new BaseException("16004", e,
                            new Object[] { dtaInfo.getDtaName(), "build" });
                }
            }

        }
        else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT)
        {//可访问，解码
          //根据服务编号到数据池中获取服务信息

            Service service = (Service) PoolOperate.getResData(dtaInfo
                    .getDtaName(), PoolOperate.SERVICE, DtaInfo.getInstance().getDrqInfo()
                    .getDsvcName());

            //查看服务报文解码前事件是否存在
            String evtIfmtBegin = service.getEvtIfmtBegin();
            // The service is found by the DTA name and the service name in DrqInfo. Its begin
            // expression takes precedence; the DTA's own expression runs only when the service has
            // none, so at most one of them runs.
            if (!StringTool.isNullOrEmpty(evtIfmtBegin))
            {
                //存在时执行
                Expr.calc(evtIfmtBegin, dtaInfo.getTpId(), 0);
            }
            else
            {//不存在时判断dta数据交换报文解码前事件是否存在，存在执行
                if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtBegin()))
                {
                    Expr.calc(dtaParam.getEvtIfmtBegin(), dtaInfo.getTpId(), 0);
                }
            }
            // This decode runs whenever the body is non-null, with no check on the output format
            // name.
            try
            {
                CompSDO sdo = (CompSDO) message.getBody();
                if (sdo != null)
                {
                    //创建通讯数据信息实体到数据池并且将org_msg赋值
                    EPOper.put(dtaInfo.getTpId(), dtaParam.getoPrtcFmt(), sdo);
                    CompSDO svcSdo = null;
                    ConcurrentHashMap<String, DataElemItem> map = sdo
                            .getDataElement().getItemList();
                    TrcLog.log("format.log", " sdo.toJSON():"
                            + sdo.toJSON());
                    for (DataElemItem item : map.values())
                    {
                        // Same selection rule as the inbound decode: the last abstract item
                        // visited supplies the new body, and none leaves it null.
                        if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT)
                        {
                            svcSdo = (CompSDO) sdo.getValue(item.getName());
                        }
                    }
                    // message的body放body

                    message.setBody(svcSdo);

                }

            }
            catch (BaseException e)
            {
                // A BaseException keeps its code; any other exception is reported as 16004 tagged
                // "parse".
                throw e;
            }
            catch (Exception e)
            {
                throw new BaseException("16004", e,
                        new Object[] { dtaInfo.getDtaName(), "parse" });
            }

            //查看服务报文解码后事件是否存在
            String evtIfmtEnd = service.getEvtIfmtEnd();
            // Same precedence as the begin event: the service's end expression, otherwise the
            // DTA's. It runs outside the try, so its exceptions propagate without the 16004
            // wrapping.
            if (!StringTool.isNullOrEmpty(evtIfmtEnd))
            {
                //存在时执行
                Expr.calc(evtIfmtEnd, dtaInfo.getTpId(), 0);
            }
            else
            {//不存在时判断dta报文解码后事件是否存在，存在执行
                if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtEnd()))
                {
                    Expr.calc(dtaParam.getEvtIfmtEnd(), dtaInfo.getTpId(),
                            0);
                }
            }
        }
        // For an outbound point this is the inner handlers' return value; the decoded service
        // object is reachable only through the message body.
        return result;
    }

}
