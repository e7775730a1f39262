/*
 * Service run by RpcTool.call: init with the DTA name, then handle.
 */
package com.seltaza.starring.rpc;

public interface RpcServiceHandler {

	public void init(String dtaName);
	
	public void handle(RpcRequest req,RpcResponse rsp);
	
}
