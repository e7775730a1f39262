/*
 * Converts POST-format messages around the rest of the handler chain: at an in-point it parses the
 * incoming POST request (or receives an uploaded file) before the chain runs and builds a POST
 * reply afterwards, and at an out-point it builds a POST request and parses the POST reply.
 * Element names for the in-point come from getDsvcElemName of the destination type, while
 * out-point names come from the called Service. Each conversion block ends with setEnable(false).
 * A chain failure at an in-point is answered with a built POST error reply and not rethrown; other
 * consumer types rethrow the original exception.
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
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.Iterator;

  /**
   * POST格式转换
   */
  public class PostTranFormatHandler extends BaseFormatHandler implements IHandler {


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
    DtaParam dtaParam = dta.getDtaParm();
    // Read once up front so the parse, the normal reply and the error reply all use the same pair.
    String[] elems = super.getDsvcElemName(dtaInfo.getDrqInfo().getDstType ());//elems[0]为输入领域名，elems[1]为输出领域名
    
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
	      boolean isFile = dtaInfo.reqIsFile();
	      if (isFile) {
	        byte[] bytes = null;
	        if(message != null) {
       		 	bytes = (byte[]) message.getBody();    			
       		}

	        httpFileServer = new HttpFileServer(bytes, ConType);
			// One slot whose default is null; it is filled from the URL only when the last path
			// segment differs from the service name, e.g. "/svcA/report.txt/" with service "svcA"
			// yields "report.txt".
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
			// Assumes the __GDTA_FORMAT array has at least one entry; a non-empty __GDTA_FILENAME
			// list replaces the URL-derived name.
			ArrayList<CompSDO> SDO = EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT");
			ArrayList<Object> list = SDO.get(0).get("__GDTA_FILENAME").get();

			if (list.size() > 0) {
			    // Blank names are skipped, so trailing slots stay null: ["a.txt", "", "b.txt"]
			    // becomes ["a.txt", "b.txt", null].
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
	        String inElementName =elems[0];
	        //交易码领域数据转换，输入
	    	super.checkSvcDataTrans(dta.getInServiceMap(), dtaInfo.getSvcName(), 0);
	        parsePostFormat((Message)paramObject, inElementName); //POST转JSON
	      }
	      
	          
      }catch (BaseException e) {
    	  // Error number 2 is stored on the shared request info before the exception leaves, so
    	  // anything reading getDrqErrNo afterwards sees the parse failure.
    	  dtaInfo.getDrqInfo().setDrqErrNo(2);
          throw e;
        } catch (Exception e) {
          dtaInfo.getDrqInfo().setDrqErrNo(2);
          throw new BaseException("16008", e, new Object[]{dtaInfo.getDtaName(), "parse"});
        }finally {
          // Clears the raw request body whether or not parsing succeeded, then disables the
          // DtaInfo.
          Message message = (Message)paramObject;
          message.setBody("".getBytes());
          dtaInfo.setEnable(false);
        }
    } else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {

      try {
        // File transfers on the out-point side build no POST body.
        boolean isFile = dtaInfo.getDrqInfo().isFile();
          if (!isFile) {
        	  String outElementName = null;
        	  Service service = (Service) PoolOperate.getResData(dtaInfo.getDrqInfo().getdDtaName(), PoolOperate.SERVICE, dtaInfo
                      .getSvcName());
        	  // The called service's input element supplies the outgoing POST fields.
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
      e.printStackTrace(BaseLog.getExpOut());
      new ErrLog().errlog("10000", new Object[]{e, e.getMessage()});
      TransLog.getInstance().error(e.getMessage(), new Object[0]);
      // Only an in-point builds an error reply; other consumer types reach the rethrow below.
      if (dtaParam.getConsType ()==SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
        String outElementName = null;
        // Without an error format the normal output element and output data conversion are used;
        // otherwise the error format name becomes the element and the error enable flag and
        // element list are applied.
        if (StringTool.isNullOrEmpty(dtaParam.getErrFmt())) {
          outElementName =elems[1];
        //交易码领域数据转换，输出
	    super.checkSvcDataTrans(dta.getInServiceMap(), dtaInfo.getSvcName(), 1);

        } else {
          outElementName = dtaParam.getErrFmt();
          dtaInfo.setEnable(dtaParam.isErrEnable());
          dtaInfo.setElemList(dtaParam.getErrElemItemTab());
        }

        try {
          buildPostFormat((Message)paramObject, outElementName);
		  // result is still null because invoke threw; the built error reply replaces the
		  // exception.
		  return result;
        } catch (BaseException ex) {
          throw ex;
        } catch (Exception ex) {
          throw new BaseException("16004", ex, new Object[]{dtaInfo.getDtaName(), "build"});
        } finally {
          dtaInfo.setEnable(false);
        }

      }
      // Rethrown as caught, without wrapping.
      throw e;
    }


    if(dtaParam.getConsType ()==SystemParameter.DTAPARM_CONSTYPE_INPOINT){

    	String outElementName = null;
    	// A nonzero request error number switches the reply to the error format when one is
    	// configured.
    	if(dtaInfo.getDrqInfo().getDrqErrNo()!=0){
    		if(StringTool.isNullOrEmpty(dtaParam.getErrFmt())){
        	  outElementName =elems[1];
            //交易码领域数据转换，输出
            super.checkSvcDataTrans(dta.getInServiceMap(), dtaInfo.getSvcName(), 1);

        	}else{
        		outElementName = dtaParam.getErrFmt();
            	dtaInfo.setEnable(dtaParam.isErrEnable());
            	dtaInfo.setElemList(dtaParam.getErrElemItemTab());
        	}
    	}else{
    	  outElementName =elems[1];
        //交易码领域数据转换，输出
		super.checkSvcDataTrans(dta.getInServiceMap(), dtaInfo.getSvcName(), 1);

		}
    	try {
            boolean isFile = dtaInfo.getDrqInfo().isFile();
            if (!isFile) {    	
            buildPostFormat((Message)paramObject, outElementName);
            }
    	}catch (BaseException e) {
            throw e;
          } catch (Exception e) {
            // Reply build failures are reported as 16004.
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
            // The reply body is parsed as POST into the called service's output element.
            parsePostFormat((Message)paramObject,inElementName);
            }
          } catch (Exception e) {
              // Without an error format the failure is wrapped as 16008; otherwise the body is
              // parsed again using the element name of the Format registered under that error
              // format.
              if (StringTool.isNullOrEmpty(dtaParam.getErrFmt())){
                throw new BaseException("16008", e, new Object[]{dtaInfo.getDtaName(), "parse"});
              }
              try {
                Format format = (Format) PoolOperate.getResData(PoolOperate.FORMAT, dtaParam.getErrFmt());
                String inElement = format.getElemName();
                dtaInfo.setEnable(dtaParam.isErrEnable());
                dtaInfo.setElemList(dtaParam.getErrElemItemTab());
                parsePostFormat((Message)paramObject, inElement);
            } catch (BaseException ex) {
              throw ex;
            } catch (Exception ex) {
                // Non-BaseException fallback failures are reported as 16008 carrying the
                // fallback's exception.
                throw new BaseException("16008", ex, new Object[]{dtaInfo.getDtaName(), "parse"});
              }
          } finally {
            dtaInfo.setEnable(false);
          }
    	} 
    return result;
  }
}
