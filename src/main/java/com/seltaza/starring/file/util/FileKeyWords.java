/*
 * Constants shared by the transfer code: MINA session attribute keys, the request type characters,
 * the one-character status codes that sendResponse puts in a reply's first byte, reprocessing
 * flags, the key file path and the suffixes for helper files.
 */
package com.seltaza.starring.file.util;

import org.apache.mina.core.session.AttributeKey;

/**
 * 文件传输默认常量配置
 * 
 */
public class FileKeyWords {
	/**
	 * Each AttributeKey is scoped by this class plus a name, so these keys don't clash with other
	 * attributes on the same IoSession.
	 */
	public static final AttributeKey KEY_FILE_NAME = new AttributeKey(
			FileKeyWords.class, "fileName");
	public static final AttributeKey KEY_ERR = new AttributeKey(
			FileKeyWords.class, "err");
	public static final AttributeKey KEY_FLAG = new AttributeKey(
			FileKeyWords.class, "flag");
	public static final AttributeKey KEY_PORT = new AttributeKey(
			FileKeyWords.class, "port");
	public static final AttributeKey KEY_IPADDRESS = new AttributeKey(
			FileKeyWords.class, "ipAddress");

	/**
	 * 处理标识类型
	 */
	public static final char TYPE_RECEIVE = 'R';
	/**
	 * Compared with the type character of the parsed request header to choose between the receive
	 * and send paths.
	 */
	public static final char TYPE_SEND = 'S';
	/**
	 * 响应状态
	 */
	public static final char OK = '0';
	/**
	 * Each status is a single character that the server turns into a byte at the start of its
	 * 45-byte reply.
	 */
	public static final char CREATE_FILE_FAIL = '1';
	public static final char FILE_NOT_EXITS = '2';
	public static final char FILE_NO_ACCESS = '3';
	public static final char FILE_PROCESS_FAIL = '4';
	public static final char FILE_READ_DATA_FAIL = '5';
	public static final char FILE_WRITE_DATA_FAIL = '6';
	public static final char FILE_UNDEFINED = '7';
	public static final char FILE_CRC_CHECK_FAIL = '8';
	public static final char DATA_CRC_CHECK_FAIL = '9';
	public static final char UNKONW_TYPE = 'e';
	/**
	 * 默认文件签名，全0填充
	 */
	public static final String FILE_SIGN_MD5 = "00000000000000000000000000000000";
	public static final String FILE_NOREPROCESS = "0";
	public static final String FILE_REPROCESS = "1";
	public static final String FILE_GETSIGN = "2";
	/**
	 * Not final, and computed once when the class loads, from the JAVAWORKDIR environment variable
	 * plus a fixed relative file path.
	 */
	public static String keyPath = System.getenv("JAVAWORKDIR")
			+ "/config/3des.key";
	/**
	 * Suffixes appended to a file name to name the helper files that go with a transfer.
	 */
	public static final String PWD_SUFFIX_NAME=".seltaza.key";
	public static final String LAST_SEND_SUFFIX_NAME=".seltaza.send.last";
	public static final String LAST_RECV_SUFFIX_NAME=".seltaza.recv.last";
	public static final String SUFFIX_COMPRESS = ".seltaza.Z";
	public static final String SCRATCH_FILE = ".seltaza.scratch";
}
