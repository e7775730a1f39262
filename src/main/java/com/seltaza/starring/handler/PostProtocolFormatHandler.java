/*
 * Runs a message through protocol conversion around the rest of a handler stack, choosing the
 * direction from the connection type in the current DTA's parameters. For the INPOINT type it
 * parses the message with the inbound format, invokes the next stack element, then builds a reply
 * with the outbound format. For the OUTPOINT type it builds with the inbound format first and
 * parses the reply with the outbound format afterwards. Optional expression events can run before
 * and after each parse or build, and the DtaInfo instance carries the enable flag and element list
 * that the inherited parse and build methods read. Any other type only passes the message on.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.util.StringTool;

/**
 * 协议对象转换到发送对象，发送对象转换到协议对象
 * 
 */
public class PostProtocolFormatHandler extends BaseFormatHandler implements
        IHandler
{

    /**
     * Returns whatever the next stack element returns; it is null when an INPOINT call fails
     * downstream and a reply is built instead. msg is cast to Message without a check whenever a
     * parse or build runs.
     */
    public Object handle(Object msg, StackInvocation invocation)
    {      
        TransLog.getInstance().info("post协议对象处理栈开始");
        Object result = null;
        // DtaInfo comes from getInstance, so the enable flag and element list set below are state
        // shared with parsePostFormat and buildPostFormat; each path resets the flag to false once
        // its parse or build ends.
        DtaInfo dtaInfo = DtaInfo.getInstance();

        // The DTA's parameters decide the direction of conversion and which formats, element
        // tables and event expressions are used.
        DTA dta = (DTA) PoolOperate
                .getResData(PoolOperate.DTA, dtaInfo.getDtaName());
        DtaParam dtaParam = dta.getDtaParm();

        // INPOINT: parse the received message before the downstream call. Events here use the
        // EvtIfmt pair, unlike the OUTPOINT parse after the call, which uses the EvtIprtcfmt pair.
        if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT)
        {
            // Set only when the parse stage fails, so the finally block below builds an error
            // reply into the same message before the exception leaves this method.
            boolean isPostServiceExcep = false;
            try
            {
                if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtBegin()))
                {
                    // The expression is evaluated against the current tpId; the log line comes
                    // after the evaluation, so an expression that throws is not logged here.
                    Expr.calc(dtaParam.getEvtIfmtBegin(), dtaInfo.getTpId(), 0);
                    TransLog.getInstance().info("解析协议报文前事件，表达式[" + dtaParam.getEvtIfmtBegin() + "]");
                }
                
                if(!StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt()))
                {
                    // The enable flag and element table must be set before parsing because the
                    // inherited parse reads them from DtaInfo rather than from its arguments.
                    dtaInfo.setEnable(dtaParam.isInEnable());
                    dtaInfo.setElemList(dtaParam.getInElemItemTab());
                    parsePostFormat((Message) msg, dtaParam.getiPrtcFmt());
                }
            
                if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtEnd()))
                {
                    Expr.calc(dtaParam.getEvtIfmtEnd(), dtaInfo.getTpId(), 0);
                    TransLog.getInstance().info("解析协议报文后事件，表达式[" + dtaParam.getEvtIfmtEnd() + "]");
                }  
            }
            catch(BaseException e)
            {
                // Records the request-side error on the DRQ info before the error propagates; both
                // catch blocks set the same value.
                dtaInfo.getDrqInfo().setDrqErrNo(2);
                isPostServiceExcep = true;
                throw e;
            }
            catch (Exception e)
            {                
                dtaInfo.getDrqInfo().setDrqErrNo(2);
                isPostServiceExcep = true;
                // Other exceptions are wrapped with code 16004 and the arguments (DTA name,
                // "parse"), so callers see a BaseException from this stage.
                throw new BaseException("16004", e, new Object[]{
                        dtaInfo.getDtaName(), "parse"});
            }
            finally
            {
                // On failure the outbound format is built into msg here, and the original
                // exception then still propagates. If this build throws instead, its exception
                // replaces the original one.
                if(isPostServiceExcep)
                {
                    //异常情况
                    try
                    {
                        if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin()))
                        {
                            Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
                            TransLog.getInstance().info("组织协议报文前事件，表达式[" + dtaParam.getEvtOprtcfmtBegin() + "]");
                        }
                        TransLog.getInstance().info("组织协议报文:" + dtaParam.getoPrtcFmt());
                        dtaInfo.setEnable(dtaParam.isOutEnable());
                        dtaInfo.setElemList(dtaParam.getOutElemItemTab());
                        buildPostFormat((Message) msg, dtaParam.getoPrtcFmt());

                        if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd()))
                        {
                            Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
                            TransLog.getInstance().info("组织协议报文后事件，表达式[" + dtaParam.getEvtOprtcfmtEnd() + "]"); 
                        }
                    }
                    catch(BaseException e)
                    {
                        throw e;
                    }
                    catch (Exception e)
                    {
                        throw new BaseException("16004", e, new Object[]{
                                dtaInfo.getDtaName(), "build"});
                    }
                    finally
                    {
                        // Reset however the error reply build ended, so no later stage sees the
                        // outbound enable flag.
                        dtaInfo.setEnable(false);
                    }
                }
                else
                {
                    // Parse succeeded: the flag is cleared before the downstream call.
                    dtaInfo.setEnable(false);
                }
            }
        }
        else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT)
        {
            try
            {
                // OUTPOINT: build the outgoing message from the inbound format before invoking the
                // next element; the events use the EvtOprtcfmt pair, as on the INPOINT reply
                // paths.
                if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin()))
                {
                    Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
                    TransLog.getInstance().info("组织协议报文前事件，表达式[" + dtaParam.getEvtOprtcfmtBegin() + "]");
                }
                
                if (!StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt()))
                {
                    TransLog.getInstance().info("组织协议报文:" + dtaParam.getiPrtcFmt());
                    dtaInfo.setEnable(dtaParam.isInEnable());
                    dtaInfo.setElemList(dtaParam.getInElemItemTab());
                    buildPostFormat((Message) msg, dtaParam.getiPrtcFmt());
                }
             
                if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd()))
                {
                    Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
                    TransLog.getInstance().info("组织协议报文后事件，表达式[" + dtaParam.getEvtOprtcfmtEnd() + "]");                                  
                }
            }
            catch (BaseException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new BaseException("16004", e, new Object[]{
                        dtaInfo.getDtaName(), "build"      
                        });
            }
            finally
            {
                // The flag is cleared whether the build succeeded or failed.
                dtaInfo.setEnable(false);
            }
        }
        try
        {
            /**
             * 调用消息在post栈上下一个栈或POST服务
             */
            result = invocation.invoke(msg);
        }
        catch (Exception e)
        {
            // For type 4 the failure is turned into a reply below. For any other type the
            // exception is logged and then passed on to the caller.
            e.printStackTrace(BaseLog.getExpOut());
            // The error goes to the exception stream, the error log and the transaction log before
            // any reply is built.
            new ErrLog().errlog("10000", new Object[]{e, e.getMessage()});
            TransLog.getInstance().error(e.getMessage());
            
            // For INPOINT the failure is answered with a reply and not rethrown. Example: if the
            // next element throws and errFmt is non-empty, the before and after events still run
            // but no build happens, and null is returned. Other types skip this block and reach
            // the rethrow.
            if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT)
            {
                try
                {
                    if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin()))
                    {
                        Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
                        TransLog.getInstance().info("组织协议报文前事件，表达式[" + dtaParam.getEvtOprtcfmtBegin() + "]");
                    }
                    
                    // The normal reply is built only when an outbound format exists and no error
                    // format is configured.
                    if (!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt()) && StringTool.isNullOrEmpty(dtaParam.getErrFmt()) )
                    {
                        TransLog.getInstance().info("组织协议报文:" + dtaParam.getoPrtcFmt());
                        dtaInfo.setEnable(dtaParam.isOutEnable());
                        dtaInfo.setElemList(dtaParam.getOutElemItemTab());
                        buildPostFormat((Message) msg, dtaParam.getoPrtcFmt());
                    }                  

                    if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd()))
                    {
                        Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
                        TransLog.getInstance().info("组织协议报文后事件，表达式[" + dtaParam.getEvtOprtcfmtEnd() + "]");                           
                    }
                    // result is still null here, because invoke threw before assigning it.
                    return result;
                }
                catch(BaseException be)
                {
                    throw be;
                }
                catch (Exception ex)
                {
                    throw new BaseException("16004", ex, new Object[]{
                            dtaInfo.getDtaName(), "build"});
                }
                finally
                {
                    dtaInfo.setEnable(false);
                }
            }
            // Reached for OUTPOINT and any other type; the original downstream exception is
            // rethrown unchanged.
            throw e;
        }
        // Downstream succeeded: INPOINT builds the reply into msg with the outbound format and
        // outbound element table.
        if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT)
        {                          
            try
            {
                if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin()))
                {
                    Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
                    TransLog.getInstance().info("组织协议报文前事件，表达式[" + dtaParam.getEvtOprtcfmtBegin() + "]");  
                }
                
                if (!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt()))
                {
                    TransLog.getInstance().info("组织协议报文:" + dtaParam.getoPrtcFmt());
                    dtaInfo.setEnable(dtaParam.isOutEnable());
                    dtaInfo.setElemList(dtaParam.getOutElemItemTab());
                    buildPostFormat((Message) msg, dtaParam.getoPrtcFmt());
                }
                
               if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd()))
               {
                   Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
                   TransLog.getInstance().info("组织协议报文后事件，表达式[" + dtaParam.getEvtOprtcfmtEnd() + "]");                          
               }
            }
            catch (BaseException e)
            {
                throw e;
            }
            catch(Exception e)
            {
                throw new BaseException("16004", e, new Object[]{
                        dtaInfo.getDtaName(), "build"});
            }
            finally
            {
                dtaInfo.setEnable(false);
            }
        }
        else if(dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT)  
        {
            // OUTPOINT parses the reply. These event calls sit outside any try block, so their
            // exceptions reach the caller without the 16004 wrapping.
            if(!StringTool.isNullOrEmpty(dtaParam.getEvtIprtcfmtBegin()))
            {
                Expr.calc(dtaParam.getEvtIprtcfmtBegin(), dtaInfo.getTpId(), 0);
                TransLog.getInstance().info("解析协议报文前事件,表达式[" + dtaParam.getEvtIprtcfmtBegin() + "]");               
            }  
            if(!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt()))
            {
                try
                {
                    dtaInfo.setEnable(dtaParam.isOutEnable());
                    dtaInfo.setElemList(dtaParam.getOutElemItemTab());
                    // The reply is parsed with the outbound format and outbound element table,
                    // while the build before the call used the inbound ones.
                    parsePostFormat((Message) msg, dtaParam.getoPrtcFmt());
                }
                catch(BaseException e)
                {
                    throw e;
                }
                catch (Exception e)
                {                
                    throw new BaseException("16004", e, new Object[]{
                            dtaInfo.getDtaName(), "parse"});
                }    
                finally
                {
                    // The flag is cleared whether or not the parse succeeded, matching every other
                    // parse and build path.
                    dtaInfo.setEnable(false);
                }
            }                      
            
            if(!StringTool.isNullOrEmpty(dtaParam.getEvtIprtcfmtEnd()))
            {
                Expr.calc(dtaParam.getEvtIprtcfmtEnd(), dtaInfo.getTpId(), 0);
                TransLog.getInstance().info("解析协议报文后事件，表达式[" + dtaParam.getEvtIprtcfmtEnd() + "]"); 
            }  
        }
        // Logged only when no exception has left the method.
        TransLog.getInstance().info("post协议对象处理栈结束");
        // Result is what the invoke returned.
        return result;
    }

}
