/*
 * Splits inbound bytes into length-prefixed frames and deserializes each payload into the
 * configured message class. For RpcRequest or RpcResponse it also rebuilds the CompSDO from the
 * serialized value map. It reverses RpcEncoder, which writes the same four-byte length header and
 * moves SDO contents into the map before serializing.
 */
package com.seltaza.starring.rpc;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.log.BaseLog;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class RpcDecoder extends ByteToMessageDecoder {
	
	/**
	 * Type handed to deserialization; it also selects which SDO rebuild branch runs.
	 */
	private Class<?> genericClass;
	/**
	 * When set, overrides the SDO name carried inside a decoded response.
	 */
	private String sdoName;
	
    public RpcDecoder(Class<?> genericClass) {
        this.genericClass = genericClass;
    }
    
    public RpcDecoder(Class<?> genericClass,String sdoName) {
    	this.genericClass = genericClass;
    	this.sdoName = sdoName;
    }
    
    @Override
    public void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
    	
        if (in.readableBytes() < 4) {
            return;
        }
        in.markReaderIndex();
        int dataLength = in.readInt();
        if(dataLength < 0) {
        	ctx.close();
        	return;
        }
        // Partial frame: rewind to the header so the next call rereads it. For example, a header
        // of 10 with only 7 payload bytes buffered waits for more.
        if(in.readableBytes() < dataLength) {
        	in.resetReaderIndex();
        	return;
        }
        byte[] data = new byte[dataLength];
        
        in.readBytes(data);

        try {
        	Object obj = SerializationUtil.deserialize(data, genericClass);
        	if(RpcRequest.class == genericClass) {//请求报文接收
        		RpcRequest request = (RpcRequest)obj;
        		CompSDO sdo = new CompSDO(request.getSdoName());//解析Map存储数据
        		if(request.getValueMap() != null) {
        			sdo.mapToValue(request.getValueMap());
        		}
        		request.setSdoInValue(sdo);
        	} else if (RpcResponse.class == genericClass) {//返回报文接收
        		RpcResponse response = (RpcResponse)obj;
        		CompSDO sdo = null;
        		if(null != sdoName) {
        			sdo = new CompSDO(sdoName);
				} else {
					sdo = new CompSDO(response.getSdoName());//解析Map存储数据
				}
        		if(response.getValueMap() != null) {
        			sdo.mapToValue(response.getValueMap());
        		}
        		response.setSdoOutValue(sdo);
        	}
        	out.add(obj);
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
        
    }
}
