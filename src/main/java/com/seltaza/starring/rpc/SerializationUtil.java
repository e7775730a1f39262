/*
 * Converts RPC messages to and from JSON bytes through one static ObjectMapper, which is
 * configured once in the static block before either method can run.
 */
package com.seltaza.starring.rpc;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.exception.BaseException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Rpc报文(RpcRequest/RpcResponse)的序列化与反序列化，交给Jackson按属性转成JSON字节。
 * CompSDO不参与序列化(编码前其值已放入valueMap)，数据域的值随valueMap传递，
 * JSON数组还原为ArrayList、对象还原为Map，供CompSDO.mapToValue使用。
 */
public class SerializationUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	static {
		// Every property typed CompSDO is skipped when writing and when reading.
		MAPPER.configOverride(CompSDO.class).setIsIgnoredType(true);
		// Null properties are left out of the JSON instead of being written as null.
		MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// Unknown JSON properties are ignored, so extra fields sent by the other side don't make
		// decoding fail.
		MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	private SerializationUtil() {
	}

	/**
	 * 序列化
	 * @param obj 对象
	 * @return 字节数组
	 */
	public static <T> byte[] serialize(T obj) {
		try {
			return MAPPER.writeValueAsBytes(obj);
		} catch (Exception e) {
			// Any failure is wrapped in a BaseException with code 10000, and the cause is kept.
			throw new BaseException("10000", e, e.getMessage());
		}
	}

	/**
	 * 反序列化
	 * @param data 字节数组
	 * @param cls 目标类
	 * @return 对象
	 */
	public static <T> T deserialize(byte[] data, Class<T> cls) {
		try {
			return MAPPER.readValue(data, cls);
		} catch (Exception e) {
			throw new BaseException("10000", e, e.getMessage());
		}
	}
}
