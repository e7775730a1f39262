/*
 * Computes where a routed message goes and records where its reply must return. computeRouteForDRQ
 * is the entry point. When the message already names a destination node and service, it only
 * resolves the physical machine. Otherwise it runs computeReqRoute over the sending node's request
 * rules, then computeRspRoute when a reply is expected. It ends by checking the route against the
 * source's service dependency map and logging the result. Both route methods share the
 * computeMachName helper for machine checks and balancing, and getEntranceMachNameFromConf for
 * machines pinned in the admin configuration.
 */
package com.seltaza.starring.esb.route;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.log.RutLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.RutEnt;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.StackInfo;
import com.seltaza.starring.struct.route.Entrance;
import com.seltaza.starring.struct.route.Route;
import com.seltaza.starring.struct.svcdepend.SvcDepend;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class ComputeRouteImp implements ComputeRoute 
{

    /**
     * Shared by all three routing methods to validate a node/machine/service triple and to pick a
     * machine by balancing.
     */
    ComputeMachName computeMachName=new ComputeMachNameImp();

	/***
	 * 计算报文的路由：已指定目的节点与目的服务时直接计算物理节点，否则按请求/应答路由规则计算
	 */
	@Override
	public void computeRouteForDRQ(ESAdmin esAdmin, DrqMsgInfo drq,
			String epid) throws BaseException
	{
		 TransLog.getInstance().info("计算路由开始");
		 String dDtaName=drq.getdDtaName(); //目的节点名称
		 String dsvcName=drq.getDsvcName(); //目的服务名称
		 String target ;
		 DTA  dta  = null;
		 DtaInfo dtaInfo= DtaInfo.getInstance();
		 // Type 1 nodes derive the transport flag from their own saFlag: 0 gives 1, anything else
		 // gives 0. computeRspRoute may later reset it to 0 and reads it to choose the reply code.
		 if (dtaInfo.getDtaType() ==1 ) {
			 dta =(DTA)PoolOperate.getResData(PoolOperate.DTA,dtaInfo.getDtaName());
			 if (dta.getDtaParm().getSaFlag()==0)
			 {
			    drq.setTransportFlag(1);
			 }
			 else 
			 {
				 drq.setTransportFlag(0);
			 }
		 }
		 // Both destination node and service are preset, so no route rules are matched; only the
		 // machine is resolved.
		 if(!StringTool.isNullOrEmpty(dDtaName) && !StringTool.isNullOrEmpty(dsvcName) )
		 {
			 	 //主动外交由外部主导去计算路由
			    //设置目的节点
				TrcLog.log("Route.log", "MachineName:"+drq.getSmachnName());
				
				// A preset machine is only validated; otherwise computeWithBalanc picks one from
				// the destination node, source machine and service, and the pick is then
				// validated.
				if(!StringTool.isNullOrEmpty(drq.getdMachnName()))
				{
					computeMachName.CheckNode(dDtaName, drq.getdMachnName(), dsvcName);
				}
				//f调用计算目前物理节点
				else
				{
						String resMch=computeMachName.computeWithBalanc(esAdmin,dDtaName,drq.getSmachnName(),dsvcName);
					    drq.setdMachnName(resMch);
						//检测目的节点
						computeMachName.CheckNode(dDtaName, drq.getdMachnName(), dsvcName);
				}
				// Ack flag 0 means a reply is expected. The pushed frame points back at the sender
				// and its machine, with reply code 100.
				if(drq.getAckFlag()==0)
				{
					StackInfo stackInfo=new StackInfo();
					stackInfo.setResDta(drq.getSdtaName()); 	 
					stackInfo.setResType(drq.getSrcType());    //0 主动交易，1 被动交易，2 自治	
					stackInfo.setSvcName(drq.getSvcName());
					stackInfo.setResMch(drq.getSmachnName());
					stackInfo.setReqId(drq.getReqId());
					stackInfo.setRsp((short) 100);
					drq.pushStack(stackInfo);
				}
			 
		 }
		//按外发报文计算 
		else
		{
			//原始发送方名称
			String sdtaName =drq.getSdtaName();    
			//原始发送方服务
			String  svcName  =drq.getSvcName();
			
			// Throws only when both values are empty; if just one is empty, computeReqRoute still
			// runs and throws 12199 when no DTA is found under that name.
			if (StringTool.isNullOrEmpty(sdtaName) &&  StringTool.isNullOrEmpty(svcName)  )
			{
				throw new BaseException("12199",new Object[]{sdtaName});
			}      	
			// computeReqRoute sets the ack flag read by the next check, so it must run first.
			drq=computeReqRoute(esAdmin, drq,epid,sdtaName, svcName);
			 //需要应答时计算应答路由
			if(drq.getAckFlag()==0)
			{
				drq=computeRspRoute(esAdmin, drq, epid,sdtaName, svcName);
			}
			//不处理应答报文
			else if (drq.getAckFlag()==1)
			{
			
			}

		}
	/*
	 * 检测转发路由和服务路由是否对应，
	 * 自治任务、分发节点的请求及源节点的应答不校验
	 */
	boolean isAutoTask=false;
	boolean isDistDtaReq=false;
	boolean isSourceDtaRsp=false;
	// Type 3 (autonomous task) nodes, the request side of a distribution node and the reply side
	// of a source node skip the dependency check.
	if(dtaInfo.getDtaType() ==3)
		isAutoTask=true;
	if(dtaInfo.getDtaType() ==1 && dta!=null){
		if( dta.getDtaParm().getConsType() == SystemParameter.DTAPARM_CONSTYPE_DES && dta.getDtaParm().getRoleType() == SystemParameter.DTAPARM_ROLETYPE_REQ){
			isDistDtaReq=true;
		}
		else if(dta.getDtaParm().getConsType() == SystemParameter.DTAPARM_CONSTYPE_SOUR && dta.getDtaParm().getRoleType() == SystemParameter.DTAPARM_ROLETYPE_RSP){
			isSourceDtaRsp=true;
		}
	}
	// The dependency key is the plain concatenation of source node, source service, destination
	// node and destination service, e.g. "A","s1","B","s2" gives "As1Bs2". A source type other
	// than 1 or 2 leaves the map null and always throws 12114.
	if(!isAutoTask && !isDistDtaReq && !isSourceDtaRsp && dtaInfo.getDtaType() !=3 && !"DBSERV".equals(drq.getdDtaName())){
		Map<String, SvcDepend> map =null;
		if(drq.getSrcType()==2) {
			ALA ala =PoolOperate.getResPoolByVersion(dtaInfo.getDepVersion()).getAlaHashMap().get(drq.getSdtaName());
			map = ala.getSvcDependMap();
		} 
		else if(drq.getSrcType()==1) {
			DTA dtabusi =PoolOperate.getResPoolByVersion(dtaInfo.getDepVersion()).getDtaHashMap().get(drq.getSdtaName());
			map = dtabusi.getSvcDependMap();
		}
		String srcDtaName=drq.getSdtaName();
		String srcSvcName=drq.getSvcName();
		String destinationDtaName=drq.getdDtaName();
		String dSvcName=drq.getDsvcName();
		if(map==null || !map.containsKey(srcDtaName+srcSvcName+destinationDtaName+dSvcName))
			 throw new BaseException("12114",new Object[]{srcDtaName,srcSvcName,destinationDtaName,dSvcName});
		
	}
	
	 // When the route went to an external node or link, the destination node name is empty, so the
	 // external node name is logged instead.
	 target = drq.getdDtaName();
	 if(StringTool.isNullOrEmpty(target)){
		 target = drq.getExternalNodeName();
	 }
	TransLog.getInstance().info("计算路由结束，路由目的["+target+"] 服务["+drq.getDsvcName()+"]");
	RutLog rutLog = new RutLog(drq.getDsvcName());
	rutLog.writeRutLog(drq.getdMachnName(), StringTool.isNullOrEmpty(drq.getdDtaName())?drq.getExternalNodeName():drq.getdDtaName(), drq.getDsvcName());
	
	}
	
	/***计算请求报文路由*/
	public DrqMsgInfo computeReqRoute(ESAdmin esAdmin, DrqMsgInfo drq,
			String epid,String DtaName,String serviceName) throws BaseException
	{
	    // Route rules are taken from the sending node, looked up by the name passed in, not from
	    // the current node.
	    Entrance entrance=null;
	    Route route=null;
		DTA dta =(DTA)PoolOperate.getResData(PoolOperate.DTA,DtaName);
		if (dta==null) {
			throw new BaseException("12199",new Object[]{DtaName});
		}
		ArrayList <Route> reqRouteArrayList=dta.getReqRouteList();	
		// With no request rules, destination-type and link-type nodes return with an empty
		// destination node; any other type throws 12100.
		if(reqRouteArrayList==null || reqRouteArrayList.size()==0)
		{
			if(dta.getDtaParm().getConsType() == SystemParameter.DTAPARM_CONSTYPE_DES || dta.getDtaParm().getConsType() == SystemParameter.DTAPARM_CONSTYPE_LINK) {
				drq.setdDtaName("");
				return drq;
			}
			else{
				throw new BaseException("12100",new Object[]{DtaName});
			}
		}
		else
		{
			// Routes are tried in list order. Pattern.matches needs the whole service name to
			// match, so "pay.*" matches "payQuery" but not "xpay". For a matching route, the
			// evaluated route expression is matched against each entrance in order. If no entrance
			// fits, the search moves on to the next matching route, so route ends as the last
			// route tried.
			for( int i=0;i<reqRouteArrayList.size();i++)
			{
				Route reqroute=reqRouteArrayList.get(i);
				boolean Routeresult = Pattern.matches(reqroute.getSvcExpr(), serviceName);
				//找到和服务名称匹配的路由规则
				if(Routeresult)
				{
					route=reqroute;
					String expr=route.getRouteExpr();
					Object result=Expr.calc(expr, epid,0);
					ArrayList<Entrance> entranceList=route.getEntranceTab();

					// An empty entrance table on a matching route stops the search with 12104
					// instead of trying later routes.
					if(entranceList==null || entranceList.size()==0)
					{
						throw new BaseException("12104",new Object[]{route.getName()});
					}else {
						for( int j=0;j<entranceList.size();j++)
						{
							boolean entranceresult = Pattern.matches(entranceList.get(j).getExpr(),result.toString());
							if(entranceresult)
							{
								entrance=entranceList.get(j);
								break;
							}
						}
					}
					//该路由无匹配的出口时继续查找下一条匹配的路由
					if(entrance!=null)
					{
						break;
					}
				}
			}// 查找路由结束
			// A null route means no rule matched the service name; a route without an entrance
			// means every matching route lacked a fitting entrance.
			if(route==null)
			{
				throw new BaseException("12101",new Object[]{DtaName});
			}
			else
			{
				 if(entrance==null)
				 {
						throw new BaseException("12105",new Object[]{route.getName()});
				 }
				 else {
					 
					    /* 
					     * 给drq设置应答标志：如果entrance.isRespond()是应答的设置ack=0；
					     * 否则设置ack=1
					     */
					 	 String __SVCNAME;
						 // respond true sets ack 0 (reply expected); false sets ack 1.
						 if(entrance.isRespond())
						 {
						   drq.setAckFlag((short) 0);//应答
						 }else if(!entrance.isRespond()){
							 drq.setAckFlag((short) 1);
						 }else{
							 drq.setAckFlag((short) 2);
						 }
						// The destination service falls back in order: the entrance's own service
						// name, then the service name held in the data pool under epid, then the
						// incoming service name.
						if(StringTool.isNullOrEmpty(entrance.getSvcName()))
						{
							 __SVCNAME = (String)EPOper.get(epid, "__GDTA_FORMAT[0].__GDTA_SVCNAME",0);
							 if(!StringTool.isNullOrEmpty(__SVCNAME))
							 {
								 drq.setDsvcName(__SVCNAME);
							 }
							 else {
								 drq.setDsvcName(serviceName);	 
						     }
						}
						else {
							drq.setDsvcName(entrance.getSvcName());
						}
						
						// For node and link entrances only the external node name is set;
						// destination node, type and machine are left as they were.
						if(entrance.getDstType()==SystemParameter.ROUTE_ENTR_NODE || entrance.getDstType()==SystemParameter.ROUTE_ENTR_LINK)
						{			
							drq.setExternalNodeName(entrance.getNodeName());
							return drq;
						}
						else{
							/*节点类型为2，则为自治交易，为1则为被动交易;*/
							if(entrance.getDstType()==SystemParameter.ROUTE_ENTR_ALA){
								drq.setDstType(2);
							}
							else if(entrance.getDstType()==SystemParameter.ROUTE_ENTR_DTA){
								drq.setDstType(1);
							}else if(entrance.getDstType()==SystemParameter.ROUTE_ENTR_OUT){
								drq.setDstType(4);
							}
							else
								throw new BaseException("12113",new Object[]{entrance.getDesc()});
							
							drq.setdDtaName(entrance.getDestination());

							// Only DTA destinations consult a pinned machine. A pinned machine is
							// validated and overrides any machine already on the message;
							// otherwise a preset machine is validated, or the balancer picks one.
							String machName = "";
							if(entrance.getDstType() == SystemParameter.ROUTE_ENTR_DTA){
								machName = this.getEntranceMachNameFromConf(esAdmin, entrance.getDestination(),route.getRuleID(),entrance.getDesc()  );
							}
							if(!StringTool.isNullOrEmpty(machName)) {
								computeMachName.CheckNode(drq.getdDtaName(), machName, drq.getDsvcName());
								drq.setdMachnName(machName);
							}
							else {
								/*** 
								 *      1: 首先判断drq是否设定了物理节点名称，如有，则判断是否在配置中存在
								 *      2: 如果没有，则调用计算目前物理节点 
								 *   **/
								if(!StringTool.isNullOrEmpty(drq.getdMachnName()))
								{
									computeMachName.CheckNode(drq.getdDtaName(), drq.getdMachnName(), drq.getDsvcName());
								}
								else
								{
									String resMch=computeMachName.computeWithBalanc(esAdmin,drq.getdDtaName(),drq.getSmachnName(),drq.getDsvcName());
								    drq.setdMachnName(resMch);
								}
							}
							
						}
					
				 }
				
			}
		}
		return drq;
	}
	
	/***计算应答报文路由*/

	public DrqMsgInfo computeRspRoute(ESAdmin esAdmin, DrqMsgInfo drq,
			String epid,String DtaName,String serviceName) throws BaseException
	{
		 // Builds one stack frame describing where the reply goes and pushes it onto the message
		 // at the end.
		 Entrance entrance=null;
		 Route route=null;
		 DTA dta =(DTA)PoolOperate.getResData(PoolOperate.DTA,DtaName);
		 if (dta==null) {
				throw new BaseException("12199",new Object[]{DtaName});
		 }
		 // Stays true when the node has no reply rules or none matches the service. The frame then
		 // falls back to the sending node, its service and machine, with type 1.
		 boolean flag=true;
		 StackInfo stackInfo=new StackInfo();
		 ArrayList <Route> rspRouteArrayList=dta.getRspRouteList();
		if(rspRouteArrayList!=null && rspRouteArrayList.size()>0)
		{
			for( int i=0;i<rspRouteArrayList.size();i++)
			{
				Route rsproute=rspRouteArrayList.get(i);
				// Unlike the request path, only the first route whose pattern matches is used; a
				// missing entrance is not retried on later routes.
				boolean Routeresult = Pattern.matches(rsproute.getSvcExpr(), serviceName); 
				if(Routeresult)
				{
					route=rsproute;
					break;
				} 
			}
			
			if(route!=null)
			{
				flag=false;
				String expr=route.getRouteExpr();
				// Here the expression result is cast to String, whereas the request path calls
				// toString on it.
				String exprResult=(String)Expr.calc(expr, epid,0);
				ArrayList<Entrance> entranceList=route.getEntranceTab();
				 if(entranceList==null || entranceList.size()==0)
				 {
						throw new BaseException("12104",new Object[]{route.getName()});
				 }
				 else {
					for( int i=0;i<entranceList.size();i++)
					{
						boolean entranceresult = Pattern.matches(entranceList.get(i).getExpr(),exprResult.toString());
						if(entranceresult)
						{
							 entrance=entranceList.get(i);
							 break;
						}
				    }
				 }
				 if(entrance==null)
				 {
						throw new BaseException("12105",new Object[]{route.getName()});
				 }
				 else {
					 // Same three-step service name fallback as the request path, written into the
					 // frame.
					 if(StringTool.isNullOrEmpty(entrance.getSvcName()))
						{
						    String __SVCNAME = (String)EPOper.get(epid, "__GDTA_FORMAT[0].__GDTA_SVCNAME",0);
						    if(!StringTool.isNullOrEmpty(__SVCNAME))
						    {
						    	stackInfo.setSvcName(__SVCNAME);
						    }
						    else {
						    	stackInfo.setSvcName(serviceName);
						    }
							
						}
						else {
							stackInfo.setSvcName(entrance.getSvcName());
						}
					// Node entrances, and any type other than ALA (type 2) or DTA (type 1), throw
					// 12113 because the reply must land on a node or autonomous task.
					if(entrance.getDstType()==SystemParameter.ROUTE_ENTR_NODE)
					{
						throw new BaseException("12113",new Object[]{entrance.getDesc()});
					}
					else{
						if(entrance.getDstType()==SystemParameter.ROUTE_ENTR_ALA)
						{
							stackInfo.setResType(2);	
						}
						else if(entrance.getDstType()==SystemParameter.ROUTE_ENTR_DTA)
						{
							stackInfo.setResType(1);	
						}
						else
							throw new BaseException("12113",new Object[]{entrance.getDesc()});
						stackInfo.setResDta(entrance.getDestination());
						String resMch="";
						// Here the pinned machine is looked up for both ALA and DTA destinations.
						String machName = this.getEntranceMachNameFromConf(esAdmin, stackInfo.getResDta(),route.getRuleID(),entrance.getDesc()  );
						if(!StringTool.isNullOrEmpty(machName)) {
							computeMachName.CheckNode(stackInfo.getResDta(), machName, stackInfo.getSvcName());
							stackInfo.setResMch(machName);
							resMch=machName;
						 }
						else {
							 
							//f调用计算目前物理节点
							resMch=computeMachName.computeWithBalanc(esAdmin,stackInfo.getResDta(),drq.getSmachnName(),stackInfo.getSvcName());
							stackInfo.setResMch(resMch);
						}
						
						
						/**在计算应答路由时，
						 * 1如果应答的路由的组名和机名
						 * 与请求方的组名和机名都相等，则为本地计算路由，其值为100
						 * 2否则对于请求来说需要等异步应答，对于应答来说需要再转发
						 * 3报文需要发送的，其值为200**/
					
						 if(drq.getSsDtaName().equals(entrance.getDestination()) &&drq.getSsMachnName().equals(resMch))
						 {
							 drq.setTransportFlag(0);
						 }
					}
				 }
	           
				
				
			}
		}
	
		// The flag may come from computeRouteForDRQ (saFlag) or from the local check above; 0
		// gives reply code 100, any other value gives 200.
		if (drq.getTransportFlag()==0)
		{
			stackInfo.setRsp((short) 100);// 本地应答
		}
		else {
			stackInfo.setRsp((short) 200);// 外部应答
		}
	
		if(flag)
		{
			stackInfo.setResDta(DtaName);
			stackInfo.setResType(1);
			stackInfo.setSvcName(serviceName);
			stackInfo.setResMch(drq.getSmachnName());
		}
		// The request id links the frame to the request it answers.
		stackInfo.setReqId(drq.getReqId());
		drq.pushStack(stackInfo);
		
		return drq;
	}
	    /**
	     * 获取请求出口是指定某个物理机，方便主从配置
	     */
		private String getEntranceMachNameFromConf(ESAdmin esAdmin,String DtaName,String rutName,String EntranceName){
			
			// Walks node, then rule id, then entrance description in the admin route map. It
			// returns an empty string when the rule or entrance has no entry, which makes callers
			// fall back to balancing.
			String machName = "";
			@SuppressWarnings("unchecked")
			ConcurrentHashMap<String, RutEnt> map=(esAdmin.
				  getDtarutMap().get(DtaName)).getRulemap().get(rutName);
			if (null != map) {
				RutEnt rutEnt = map.get(EntranceName);
				if(rutEnt!= null){
					machName = rutEnt.getMachName();
				}
			}
			
			return machName;
		}
	
	}
