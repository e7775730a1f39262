package com.seltaza.starring.util.encode;

public interface IEncodeUtil {
	/**
	 * These names are passed to String constructors by implementations; a name the JVM lacks
	 * raises UnsupportedEncodingException.
	 */
	public static final String GBK_ENCODE = "GBK";
	public static final String ISO_ENCODE = "ISO-8859-1";
	public static final String UTF_ENCODE = "UTF-8";
	public static final String GB_ENCODE = "GB2312";
	public static final String EBCD_ENCODE = "EBCD";
	public static final String GB1_ENCODE = "GB18030";

	/**
	 * 转到GBK格式编码
	 * @param data
	 * @return GBK编码格式的字符串
	 */
	public String toGbk(String data);

	/**
	 * 转成ISO-8859-1编码格式
	 * @param data
	 * @return ISO-8859-1编码格式的字符串
	 */
	public String toIso(String data);

	/**
	 * 转成UTF-8编码格式
	 * @param data
	 * @return UTF-8格式的字符串
	 */
	public String toUtf(String data);

	/**
	 * 转成GB2312编码格式
	 * @param data
	 * @return GB2312格式的字符串
	 */
	public String toGB2312(String data);

	
	/**
	 * 转成EBCD编码格式
	 * @param data
	 * @return EBCD格式的字符串
	 */
	public String toEbcd(String data);
	
	
	
     /**
     * 转成GB18030编码格式
     * @param data
     * @return GB18030格式的字符串
     */
    public String toGB18030(String data);
	
}
