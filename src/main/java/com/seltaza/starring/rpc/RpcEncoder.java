/*
 * Serializes outbound RpcRequest or RpcResponse objects as a four-byte length followed by the
 * payload. It first copies the attached CompSDO into the value map and clears the SDO, so only the
 * map is serialized; RpcDecoder reverses both steps.
 */
package com.seltaza.starring.rpc;

import com.seltaza.starring.datapool.CompSDO;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.util.Map;

public class RpcEncoder extends MessageToByteEncoder {
	
	private Class<?> genericClass;
	
	public RpcEncoder(Class<?> genericClass) {
        this.genericClass = genericClass;
    }
    
	@Override
	protected void encode(ChannelHandlerContext ctx, Object in, ByteBuf out) throws Exception {
	       // Objects that are not of the configured class produce no bytes.
	       if(genericClass.isInstance(in)) {
	            if(RpcRequest.class == genericClass) {//请求报文发送
	            	RpcRequest request = (RpcRequest)in;
	            	//将sdo的值存入RpcRequest的map中，sdo本身不参与序列化
	            	CompSDO sdo = request.getSdoInValue();
	            	if(sdo != null) {
	            		Map<String, Object> itemList = sdo.getMap();//获取数据域的值
	            		request.setValueMap(itemList);
	            	}
	            	// Clears the SDO on the caller's own object, so after encoding the request no
	            	// longer holds it.
	            	request.setSdoInValue(null);
	            } else if(RpcResponse.class == genericClass) {//返回报文发送
	            	RpcResponse response = (RpcResponse)in;
	            	CompSDO sdo = response.getSdoOutValue();
	            	if(sdo != null) {
	            		Map<String, Object> itemList = sdo.getMap();//获取数据域的值
	            		response.setValueMap(itemList);
	            	}
	            	response.setSdoOutValue(null);
	            }
	            byte[] data = SerializationUtil.serialize(in);
	            // Length header that RpcDecoder.decode reads before waiting for the full payload.
	            out.writeInt(data.length);
	            out.writeBytes(data);
	        }
	}
}
