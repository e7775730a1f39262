/*
 * Converts between Java values and IBM i (AS/400) byte layouts using the jt400 converters.
 * Four-byte binary integers go through AS400Bin4, packed decimals through AS400PackedDecimal, and
 * zoned decimals and text through AS400Text, with hex-string helpers for printing and building
 * test bytes. stringToNumber and toEbcdic pass their text through an AS400Text built with CCSID
 * 1388, while gbkToEbcdic and ebcdicToGbk use AS400Text without a CCSID. The methods keep no state
 * between calls.
 */
package com.seltaza.starring.util.encode;

import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;

public class AS400Coder {

	/**
	 * 将16进制表示的byte数组转换成int
	 * 
	 * @param data
	 * @return 转换后的int
	 */
	public int  stringToInt(byte[] data){
		AS400Bin4 bin4Converter = new AS400Bin4();
		// Reads the four bytes at offset 0 of data as a big-endian signed int, so data needs at
		// least four bytes.
		Integer intObject = (Integer) bin4Converter.toObject(data,0);
		return intObject.intValue();
	}
		
	/**
	 * 将int转化成16进制表示的byte数组
	 * @return 转换后的byte数组
	 */
	public byte[] intToString(){
		Integer intObject = new Integer(22);
		AS400Bin4 bin4Converter = new AS400Bin4();
		byte[] data=bin4Converter.toBytes(intObject);
		bin4Converter.getByteLength();
		return data;
	}
	
	/**
	 * 将数字转换为16进制表示的byte数组
	 * 
	 * @return 转换后的byte数组
	 */
	public byte[] numberToString() {
		return null;
	}
	
	/**
	 * 将16进制表示的byte数组转换为数字
	 * 0-9           表示 F0-F9
	 * 正数的最后一位 表示  C0-C9
	 * 负数的最后一位 表示  D0-D9
	 * @param data
	 * @return 转换后的数字
	 */
	public String stringToNumber(byte[] data){
		int length = data.length;
		boolean flag=false;
		if(length>0){
			// The last zoned digit carries the sign in its high nibble: 208–217 is 0xD0–0xD9
			// (negative) and 192–201 is 0xC0–0xC9 (positive). Setting that nibble to F turns it
			// into a plain digit, e.g. F1 F0 D1 becomes F1 F0 F1, decodes as 101 and is returned
			// as -101. The caller's array is changed in place, and other sign nibbles are left as
			// they are.
			int n=data[length-1] & 0xff;
			if(n>=208&&n<=217){//负数
				flag=true;
				data[length-1]=(byte) (data[length-1] | 0xF0);
			}else if(n>=192&&n<=201){//正数
				data[length-1]=(byte) (data[length-1] | 0xF0);
			}
		}
		String number = toGbk(data);
		return flag?"-"+number:number;
	}
	
	/**
	 * 将字符串转换为16进制表示的byte数组
	 * len:总位数
	 * scale:小数位数
	 */
	public static byte[] stringToDecimal(String str,int len,int scale) {
		BigDecimal d=new BigDecimal(str);
		AS400PackedDecimal packedDecimal=new AS400PackedDecimal(len,scale);
		// len is the total digit count and scale the number of fractional digits, e.g. "-2" with
		// len 18 and scale 0 packs into 18/2+1 = 10 bytes.
		return packedDecimal.toBytes(d);
	}

	/**
	 * 将16进制表示的byte数组转换为字符串
	 * len:总位数
	 * scale:小数位数
	 */
	public static String decimalToString(byte[] buf,int len,int scale){
		AS400PackedDecimal packedDecimal=new AS400PackedDecimal(len,scale);
		// The long optional fraction pattern prints every stored decimal with no trailing zeros
		// and no grouping, e.g. a value of 12.50 prints as 12.5.
		return new DecimalFormat("#.###############################################################")
					.format(packedDecimal.toObject(buf));
	}
	
	/**
	 * GBK字符串转换成Ebcdic  byte
	 * 
	 * @param str
	 * @param length
	 * @return byte[]
	 */
	public static byte[] gbkToEbcdic(String str,int length) {
		System.out.println(length);
		// Sizes the text field at three bytes per character of str.
		AS400Text text = new AS400Text(length*3);
		return text.toBytes(str);
	}
	
	/**
	 * Ebcdic byte转换成字符串
	 * 
	 * @param buf
	 * @return String
	 */
	public static String ebcdicToGbk(byte[] buf){
		AS400Text text = new AS400Text(buf.length);
		return (String) text.toObject(buf);
	}

	/**
	 * 对象转换 byte->String
	 *
	 * @param message
	 * @return String
	 */
	public  String toGbk(byte[] message) {
		int codePage = 1388;// CCSID 
		AS400Text converter = new AS400Text(message.length, codePage);
		return (String) converter.toObject(message);
	}

	/**
	 * 对象转换 String->byte 
	 *
	 * @param strGbk
	 * @return
	 */
	public  byte[] toEbcdic(String strGbk) {		
		int len = strGbk.getBytes().length;
		byte[] bytesData = strGbk.getBytes();
		int num = bytesData.length;
		// Counts trailing spaces in the default-charset bytes: num stops at the last non-space, so
		// for "AB  " it ends at 2, and the subtraction after the loop turns that into 2 trailing
		// spaces.
		for (; num > 0; num--) {
			int t = bytesData[num-1];
			if (t != ' ') {
				break;
			}
		}
		num = len - num;
		
		int codePage = 1388;// CCSID 
		// Converts into a field twice the default-charset byte length; the loop after it strips
		// the trailing 0x40 bytes, the EBCDIC space, that fill the field.
		AS400Text converter = new AS400Text(len*2,codePage);
		bytesData = converter.toBytes(strGbk);

		for (len = bytesData.length; len > 0; len--) {
			int t = bytesData[len-1];
			if (t != 0x40) {
				break;
			}
		}

		// Keeps back exactly as many padding bytes as the source had trailing spaces, e.g. "AB  "
		// ends as C1 C2 40 40, four bytes.
		len = len + num;
		bytesData = Arrays.copyOfRange(bytesData, 0, len);	
		return bytesData;
	}
	
	/** 
     * 二进制转字符串 
     * @param data 
     * @return 
     */  
    public String byte2HexStr(byte[] data)  
    {  
        char[] Digit = "0123456789abcdef".toCharArray();  
        StringBuilder sb = new StringBuilder("");  
        byte b = 0;  
        
        for (byte bs: data)  
        {  
            b = bs;  
            // Each byte becomes two lowercase hex digits and a space, e.g. {0x0E, -91} gives "0e
            // a5 "; masking before the shift keeps a negative byte's index within 0–15.
            sb.append(Digit[(b & 0xf0)>>4]);  
            
            b = (byte) (b & 0x0f);  
            sb.append(Digit[b]);  
            sb.append(" ");  
        }  
        return sb.toString();  
    }
	
	/**
	 * Prints sample conversions: EBCDIC text in both directions, a packed -2 and a negative zoned
	 * number.
	 */
	public static void main(String[] args) {
			
		AS400Coder coder=new AS400Coder();
		String strGbk="示范商贸股份公司代理";
		byte[] bytes = coder.toEbcdic(strGbk);			
		try {
			bytes = strGbk.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
	
		System.out.println(bytes.length);
		
		bytes = coder.toEbcdic(strGbk);
		
		System.out.println(bytes.length);
		
		System.out.println(coder.byte2HexStr(bytes));
		
		System.out.println(coder.toGbk(bytes));
		
		String str="0E59BA40404040404040404040404040404040404040404040404040404040404040404040404040";
		bytes=coder.hexString2Bytes(str);
		
		bytes=gbkToEbcdic(strGbk,strGbk.length());
		System.out.println(coder.byte2HexStr(bytes));
		System.out.println(coder.toGbk(bytes));
		
		String s="-2";
		byte[] t = stringToDecimal(s,18,0);
		System.out.println(coder.byte2HexStr(t));

		System.out.println(new String(t));
		
		String f="F1F0F0F0F0F0D1";
		t=coder.hexString2Bytes(f);
		System.out.println(coder.stringToNumber(t));
	}
	
	  /** 
     * 字符串转二进制 
     * @param str 
     * @return 
     */  
	public byte[] hexString2Bytes(String str){
		// Parses two hex digits per byte in either case, e.g. "FF" parses to 255 and is stored as
		// -1. An odd final character is ignored, and a non-hex pair throws NumberFormatException.
		int len=str.length()/2;
		byte[] ret=new byte[len];
		for(int i=0;i<len;i++){
			ret[i]=Integer.valueOf(str.substring(i*2, (i*2)+2),16).byteValue();
		}
		return ret;
	}
}
