/*
 * Converts the message between protocol formats around the call to the next handler on the post
 * stack, producing the reply as JSON text. The DTA named in the DtaInfo instance is taken from the
 * resource pool, and its DtaParam picks the direction by consumption type. For INPOINT the request
 * is parsed with iPrtcFmt, the call runs, and the reply is built with oPrtcFmt, serialized by
 * Jackson and stored both as the message body and in the data pool. For OUTPOINT the request is
 * built with iPrtcFmt before the call. Every parse or build first sets the shared enable flag and
 * element list on DtaInfo and clears the flag in a finally block.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.EPOper;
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
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * postjson协议对象转换到发送对象，发送对象到协议对象
 * 
 */
public class PostToJSONProtocolFormatHandler extends BaseFormatHandler implements IHandler
{

    /**
     * Type 4 parses with iPrtcFmt, calls on, then builds the reply as JSON with oPrtcFmt. Type 5
     * only builds with iPrtcFmt before the call and parses nothing afterwards.
     */
    public Object handle(Object msg, StackInvocation invocation)
    {      
        // Stays null unless invoke returns, and it is the only value this method returns.
        Object result = null;
        DtaInfo dtaInfo = DtaInfo.getInstance();

        // The DTA is looked up by the name held in DtaInfo, and its DtaParam supplies every
        // format, event expression and element table used below.
        DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());	
        DtaParam dtaParam = dta.getDtaParm();	

        // A consumption type that is neither INPOINT nor OUTPOINT skips all formatting, both
        // before and after the invoke.
        if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT)
        {
            // An empty iPrtcFmt skips the parse together with its begin and end events.
            if(!StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt()))
            {
                boolean isPostServiceExcep = false;
                try
                {
                    if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtBegin()))
                    {
                        // The begin event runs before the enable flag and element list are set, so
                        // it sees whatever DtaInfo held before.
                        Expr.calc(dtaParam.getEvtIfmtBegin(), dtaInfo.getTpId(), 0);                       
                    }
                    // The element table follows the direction: in settings for parsing the
                    // request, out settings for the reply.
                    dtaInfo.setEnable(dtaParam.isInEnable());	
                    dtaInfo.setElemList(dtaParam.getInElemItemTab());
                    // The parse uses the enable flag and element list set just above, so those two
                    // calls must come first.
                    parsePostFormat((Message) msg, dtaParam.getiPrtcFmt());	

                    if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtEnd()))
                    {
                        Expr.calc(dtaParam.getEvtIfmtEnd(), dtaInfo.getTpId(), 0);
                    }  
                }
                catch(BaseException e)
                {
                    // This flag lets the finally block build an error reply while the exception
                    // still propagates.
                    isPostServiceExcep = true;
                    // The finally block runs before this exception leaves, and if the error build
                    // there throws, that exception is the one the caller sees.
                    throw e;
                }
                catch (Exception e)
                {                 
                    isPostServiceExcep = true;
                    throw new BaseException("16004", e, new Object[]{
                            dtaInfo.getDtaName(), "parse"});
                }
                finally
                {
                    if(isPostServiceExcep)
                    {
                        try
                        {
                            // Unlike the normal reply path, this build runs even when oPrtcFmt is
                            // empty.
                            dtaInfo.setEnable(dtaParam.isOutEnable());
                            dtaInfo.setElemList(dtaParam.getOutElemItemTab());
                            // This failure reply goes through buildPostFormat rather than the JSON
                            // builder, and the oprtcfmt begin and end events are not run.
                            buildPostFormat((Message) msg, dtaParam.getoPrtcFmt());                           
                        }                   
                        catch(BaseException bae)
                        {
                            throw bae;
                        }
                        catch (Exception ex)
                        {
                            throw new BaseException("16004", ex, new Object[]{
                                    dtaInfo.getDtaName(), "build"});
                        }     
                        finally
                        {
                            // The flag is cleared whether or not the build succeeds.
                            dtaInfo.setEnable(false);
                        }    
                    }
                    else
                    {
                        dtaInfo.setEnable(false);
                    }
                }
            }            
        }
        else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT)
        {
            // An empty iPrtcFmt leaves the message as it is for the invoke.
            if(!StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt()))
            {
                try
                {
                    dtaInfo.setEnable(dtaParam.isInEnable());
                    dtaInfo.setElemList(dtaParam.getInElemItemTab());
                    // No event expressions are evaluated around this OUTPOINT build.
                    buildPostFormat((Message) msg, dtaParam.getiPrtcFmt());                           
                }
                catch(BaseException bae)
                {
                    throw bae;
                }
                catch (Exception e)
                {                       
                    throw new BaseException("16004", e, new Object[]{
                            dtaInfo.getDtaName(), "build"    
                    });
                }
                finally
                {
                    dtaInfo.setEnable(false);
                }    
            } 
        }

        // Any exception from the formatting above has already left the method, so the invoke only
        // runs after a successful parse or build.
        try
        {
            /**
             * 调用消息在post栈上下一个栈或POST服务 
             */
            result = invocation.invoke(msg);        
        }
		catch(Exception e)
        {
            // Only type 4 with an oPrtcFmt and an empty errFmt is logged and answered with a
            // reply. Every other failure is rethrown without logging.
            if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT &&
            		!StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt()) &&
            		StringTool.isNullOrEmpty(dtaParam.getErrFmt()))
            {
            	// Logging happens only in this branch, once to the exception stream, once to the
            	// error log and once to the transaction log.
            	e.printStackTrace(BaseLog.getExpOut());
                new ErrLog().errlog("10000", new Object[]{e, e.getMessage()});
                TransLog.getInstance().error(e.getMessage());
                try
                {
					if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin()))
					{
						Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
					}
					dtaInfo.setEnable(dtaParam.isOutEnable());
					dtaInfo.setElemList(dtaParam.getOutElemItemTab());
					// The body left in the message after buildJsonFormat is what Jackson
					// serializes on the next line, so the build must come first.
					buildJsonFormat((Message) msg, dtaParam.getoPrtcFmt(), null);
					// The length stored below counts bytes, not characters: a body serialized as
					// {"a":1} gives 7 bytes, while each non-ASCII character such as é adds more
					// than one.
					byte[] tranBytes = new ObjectMapper().writeValueAsString(((Message) msg).getBody()).getBytes("utf-8");
					((Message) msg).setBody(tranBytes);
					// The same bytes go into the data pool for this tpId at entry 0 of
					// __GDTA_FORMAT, so the pool and the message body hold identical reply data.
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", tranBytes);
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", tranBytes.length);
					if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd()))
					{
						Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
					}
					// Result is still null here, and returning skips the normal reply build below.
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
                    // Runs after the return or a throw, so the flag is cleared on every way out of
                    // this error path.
                    dtaInfo.setEnable(false);
                } 
            }
			// A BaseException passes through unchanged; anything else is wrapped with the stage
			// marked "build".
			if (e instanceof BaseException)
				throw (BaseException) e;
			throw new BaseException("16004", e, new Object[] { dtaInfo.getDtaName(), "build" });
        }
        // The normal reply is built only for type 4 with a non-empty oPrtcFmt; type 5 returns the
        // invoke result as it is.
        if(dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT && !StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt()) )
        {                         
            // Same steps as the error reply above, except that the events run and no logging is
            // done.
            try
            {
            	if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin()))
            	{
            		Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
            	}
                dtaInfo.setEnable(dtaParam.isOutEnable());
                dtaInfo.setElemList(dtaParam.getOutElemItemTab());
                buildJsonFormat((Message) msg, dtaParam.getoPrtcFmt(), null);
                // The serialized bytes replace the body object, so the message leaves this handler
                // carrying UTF-8 JSON rather than the built structure.
                byte[] tranBytes = new ObjectMapper().writeValueAsString(((Message) msg).getBody()).getBytes("utf-8");
                ((Message) msg).setBody(tranBytes);
                EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", tranBytes);
                EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", tranBytes.length);
				if (!StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd()))
				{
					Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
				}
            }
            catch (BaseException e)
            {
                throw e;
            }
            catch(Exception e)
            {
                throw new BaseException("16004", e, new Object[]{
                        dtaInfo.getDtaName(), "build"      
                        });
            }
            finally
            {
                dtaInfo.setEnable(false);
            }
        }                
        // For INPOINT the JSON reply is carried in the message body and the data pool, not in this
        // return value.
        return result;
    }     
}
