/*
 * Converts messages around the rest of the handler chain: at an in-point it parses the incoming
 * POST request (or receives an uploaded file) before the chain runs and builds a JSON reply
 * afterwards, and at an out-point it builds a POST request before the chain runs and parses the
 * JSON reply afterwards. Every step reads the DtaInfo from getInstance, the DTA and DtaParam
 * looked up under its DTA name, and the Message passed as paramObject. Each conversion block ends
 * with setEnable(false). If the chain fails at an in-point, a JSON error reply is built and the
 * failure is not rethrown; other consumer types rethrow it.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.httpserver.HttpFileServer;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.pubmethod.Head;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.StringTool;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;

  /**
   * POST格式转换，本类支持POST转JSON
   */
  
  public class PostToJSONTranFormatHandler extends BaseFormatHandler implements IHandler {


  /**
   * 由DTA根据具体的格式类型开启的格式转换调度入口。 消息格式由多种表示如POST等。
   * @param paramObject 上游传入的消息
   * @param paramStackInvocation 依次调用handler用的内置方法
   * @return 返回调用结果。
   */
  @SuppressWarnings("unchecked")
  public Object handle(final Object paramObject, final StackInvocation paramStackInvocation){
    Object result = null;
    HttpFileServer httpFileServer = null;
    String ConType="";
	String reqUrl="";
    DtaInfo dtaInfo = DtaInfo.getInstance();
    DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
    // Same pool entry as dta, read again to get its DtaParam; getConsType decides which branch
    // runs before and after the chain.
    DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo
        .getDtaName())).getDtaParm();
    if (dtaParam.getConsType ()==SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
    	  
      try {
    	   Message message = (Message) dtaInfo.getMessage();
    	   if (message != null) {
   		    Head head = message.gethead();
   		    if (head != null) {
   		       ConType = head.getContentType();
   		       reqUrl = head.getUrl();
   		    }
    	  }
	      // File uploads skip format parsing; the body bytes go to HttpFileServer together with
	      // the request content type.
	      boolean isFile = dtaInfo.reqIsFile();
	      if (isFile) {
	        byte[] bytes = null;
	        if(message != null) {
       		 	bytes = (byte[]) message.getBody();    			
       		}

	        httpFileServer = new HttpFileServer(bytes, ConType);
			// One slot whose default is null; it is filled from the URL only when the last path
			// segment is not the service name. Example: URL "/svcA/report.txt/" with service
			// "svcA" loses its trailing slash and gives "report.txt", while "/svcA" leaves the
			// slot null.
			String[] fileNames=new String[1];
			if(!StringTool.isNullOrEmpty(reqUrl)){
				if(reqUrl.endsWith("/")){
					reqUrl=reqUrl.substring(0,reqUrl.length()-1);
				}
				String[] urlTemp=reqUrl.split("\\/");
				String svcName=dtaInfo.getSvcName();
				if(urlTemp.length>=1){
					String filename=urlTemp[urlTemp.length-1];
					if(!StringTool.isNullOrEmpty(svcName)&&!svcName.equals(filename)){
						fileNames[0]=filename;
					}
				}
			}
			// Assumes the __GDTA_FORMAT array has at least one entry; names stored in its
			// __GDTA_FILENAME take precedence over the URL-derived name.
			ArrayList<CompSDO> SDO = EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT");
			ArrayList<Object> list = SDO.get(0).get("__GDTA_FILENAME").get();

			if (list.size() > 0) {
			    // The array is sized to the whole list, but blank names are skipped, so unused
			    // slots stay null at the end: ["a.txt", "", "b.txt"] becomes ["a.txt", "b.txt",
			    // null].
			    fileNames=new String[list.size()];
			    int i=0;
	            for (Iterator<Object> it = list.iterator(); it.hasNext();) {
	                String name=(String)it.next();
	                if(!StringTool.isNullOrEmpty(name)){					
					fileNames[i]=name;
					i=i+1;
				}
	            }
	            
            }
		
			httpFileServer.recvFile(fileNames);
	      } else {
		   String inElementName = null;
		   // The service logic is read from the resource pool of the request's destination DTA,
		   // keyed by service name, and its input element receives the parsed POST fields.
		   SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(dtaInfo.getDrqInfo().getdDtaName(), PoolOperate.LOGIC, dtaInfo
					.getSvcName());
			inElementName = svcLogic.getInElemName();
	        //交易码领域数据转换，输入
	    	super.checkSvcDataTrans(dta.getInServiceMap(), dtaInfo.getSvcName(), 0);
	        parsePostFormat((Message)paramObject, inElementName); 
	      }
	      
	          
      }catch (BaseException e) {
          // BaseException passes through unchanged; anything else is wrapped as 16008 with the DTA
          // name and "parse".
          throw e;
        } catch (Exception e) {
          throw new BaseException("16008", e, new Object[]{dtaInfo.getDtaName(), "parse"});
        }finally {
          // Runs on success and on failure alike: the raw request body is replaced by an empty
          // array so it is not carried down the chain, and the DtaInfo is disabled.
          Message message = (Message)paramObject;
          message.setBody("".getBytes());
          dtaInfo.setEnable(false);
        }
    } else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {

      try {
        // Out-point side tests the request info's isFile rather than reqIsFile; file transfers
        // build nothing here.
        boolean isFile = dtaInfo.getDrqInfo().isFile();
        if (!isFile) {
		  String outElementName = null;
		  Service service = (Service) PoolOperate.getResData(dtaInfo.getDrqInfo().getdDtaName(), PoolOperate.SERVICE, dtaInfo
					.getSvcName());
		  // The called service's input element supplies the fields serialized into the outgoing
		  // POST body.
		  outElementName = service.getiElem();
          //原子服务领域数据转换，输出
	    	super.checkPointOutSvcDataTrans(dta.getOutServiceMap(), dtaInfo.getSvcName(), 3);  
        buildPostFormat((Message)paramObject, outElementName);
		}
      }catch (BaseException e) {
          throw e;
        } catch (Exception e) {
          throw new BaseException("16008", e, new Object[]{dtaInfo.getDtaName(), "build"});
        }finally {
          dtaInfo.setEnable(false);
        }
    }

    try {
      result = paramStackInvocation.invoke(paramObject);
    } catch (Exception e) {
      // A chain failure is written to the exception stream, the error log and the transaction log
      // before any recovery.
      e.printStackTrace(BaseLog.getExpOut());
      new ErrLog().errlog("10000", new Object[]{e, e.getMessage()});
      TransLog.getInstance().error(e.getMessage(), new Object[0]);
      // Only an in-point answers the caller with an error reply; other consumer types fall through
      // to the rethrow below.
      if (dtaParam.getConsType ()==SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
        String outElementName = null;
        // Without an error format the normal output element and output data conversion are used;
        // with one, its name becomes the element and the error enable flag and element list
        // replace the current ones.
        if (StringTool.isNullOrEmpty(dtaParam.getErrFmt())) {
		  SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(dtaInfo.getDrqInfo().getdDtaName(), PoolOperate.LOGIC, dtaInfo
					.getSvcName());
		  outElementName = svcLogic.getOutElemName();
        //交易码领域数据转换，输出
	    super.checkSvcDataTrans(dta.getInServiceMap(), dtaInfo.getSvcName(), 1);

        } else {
          outElementName = dtaParam.getErrFmt();
          dtaInfo.setEnable(dtaParam.isErrEnable());
          dtaInfo.setElemList(dtaParam.getErrElemItemTab());
        }

        try {
          buildJsonFormat((Message)paramObject, outElementName,null);
          if (StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())) {
            // Runs only when no outer protocol format is set: Jackson turns the built body into
            // JSON text, encoded as UTF-8. For example a map body holding a=1 becomes {"a":1}, 7
            // bytes, and 7 is stored as __ITEMDATA_LENGTH.
            byte[] tranBytes = new ObjectMapper().writeValueAsString(((Message)paramObject).getBody()).getBytes("utf-8");
            ((Message)paramObject).setBody(tranBytes);
            EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", tranBytes);
            EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", Integer.valueOf(tranBytes.length));
          }
		  // result is still null because invoke threw; the error reply replaces the exception.
		  return result;
        } catch (BaseException ex) {
          throw ex;
        } catch (Exception ex) {
          throw new BaseException("16008", ex, new Object[]{dtaInfo.getDtaName()});
        } finally {
          dtaInfo.setEnable(false);
        }

      }

      if (e instanceof BaseException) {
        throw (BaseException)e;
      }

      throw new BaseException("16008", e, new Object[]{dtaInfo.getDtaName()});
    }

    if(dtaParam.getConsType ()==SystemParameter.DTAPARM_CONSTYPE_INPOINT){

    	String outElementName = null;
    	// A nonzero request error number means the chain reported a failure, so the configured
    	// error format is used when one exists.
    	if(dtaInfo.getDrqInfo().getDrqErrNo()!=0){
    		if(StringTool.isNullOrEmpty(dtaParam.getErrFmt())){
    			SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(dtaInfo.getDrqInfo().getdDtaName(),
						PoolOperate.LOGIC, dtaInfo.getSvcName());
        		outElementName = svcLogic.getOutElemName();
            //交易码领域数据转换，输出
            super.checkSvcDataTrans(dta.getInServiceMap(), dtaInfo.getSvcName(), 1);

        	}else{
        		outElementName = dtaParam.getErrFmt();
            	dtaInfo.setEnable(dtaParam.isErrEnable());
            	dtaInfo.setElemList(dtaParam.getErrElemItemTab());
        	}
    	}else{
    		SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(dtaInfo.getDrqInfo().getdDtaName(),
                  PoolOperate.LOGIC, dtaInfo.getSvcName());
          outElementName = svcLogic.getOutElemName();
        //交易码领域数据转换，输出
		super.checkSvcDataTrans(dta.getInServiceMap(), dtaInfo.getSvcName(), 1);

		}
    	// Reply build failures are reported as 16004, unlike the 16008 of the request phase.
    	try {
            boolean isFile = dtaInfo.getDrqInfo().isFile();
            if (!isFile) {    	
            buildJsonFormat((Message)paramObject, outElementName,null);
            if (StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())) {
              byte[] tranBytes = new ObjectMapper().writeValueAsString(((Message)paramObject).getBody()).getBytes("utf-8");
              ((Message)paramObject).setBody(tranBytes);
              EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", tranBytes);
              EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", Integer.valueOf(tranBytes.length));
            }
            }
    	}catch (BaseException e) {
            throw e;
          } catch (Exception e) {
            throw new BaseException("16004", e, new Object[]{dtaInfo.getDtaName(), "build"});
          } finally {
            dtaInfo.setEnable(false);
          }
     }else if(dtaParam.getConsType ()==SystemParameter.DTAPARM_CONSTYPE_OUTPOINT){
    	 
    	 
          try {
        	  boolean isFile = dtaInfo.getDrqInfo().isFile();
        	  if (!isFile) {
          	  	String inElementName = null;
          	  	Service service =(Service) PoolOperate.getResData(dtaInfo.getDrqInfo().getdDtaName(),PoolOperate.SERVICE, dtaInfo
                  		.getSvcName());
          	  	inElementName = service.getoElem();
              //原子服务领域数据转换，输出
    		  super.checkPointOutSvcDataTrans(dta.getOutServiceMap(), dtaInfo.getSvcName(), 4);
      		  // The reply JSON is parsed into the called service's output element.
      		  parseJsonFormat((Message)paramObject,inElementName);
        	  }
        }catch (Exception e) {
              // Without an error format the parse failure ends the call; otherwise the same body
              // is parsed again with the error format name used directly as the element.
              if (StringTool.isNullOrEmpty(dtaParam.getErrFmt())) {
                throw new BaseException("16004", e, new Object[]{dtaInfo.getDtaName(), "parse"});
              }
              try {      	
              dtaInfo.setEnable(dtaParam.isErrEnable());
              dtaInfo.setElemList(dtaParam.getErrElemItemTab());
              parseJsonFormat((Message)paramObject, dtaParam.getErrFmt());
              } catch (Exception ex) {
                    // The fallback's failure is recorded as suppressed on the first exception, so
                    // both show in the 16004 error.
                    e.addSuppressed(ex);
                    throw new BaseException("16004", e, new Object[]{dtaInfo.getDtaName(), "parse"});
                }
          } finally {
            dtaInfo.setEnable(false);
          }

      	}

    return result;
  }
}
