/*
 * Encodes and decodes Base64 byte arrays through commons-codec, and converts uppercase hex strings
 * to bytes. main exercises these by decoding two embedded Base64 strings and printing them and
 * slices of the first. It also decodes one hex byte string under several charsets for comparison,
 * and passes a sample text through UTF2GBK, GbkEncode and Gb1Encode round trips.
 */
package com.seltaza.starring.util.encode;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class Base64Tool {
	
	public static byte[] decode(byte[] bytes)
	{
		return Base64.decodeBase64(bytes);
	}
	
	public static byte[] encode(byte[] bytes)
	{
		// Produces a single unchunked, padded result, e.g. the three bytes of "abc" encode to
		// "YWJj".
		return Base64.encodeBase64(bytes);
	}

	public static void main(String[] args) {
		
		String str = "MDFndzAxMDAwMjAxNTA2MTExMDM4NTYwMDAwMDAwMDA5NTkxOTk2MDAwMDAwMDAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIFk1OTE1OTE5OTAyNTkxOTk2MDA8P3htbCB2ZXJzaW9uPSIxLjAiIGVuY29kaW5nPSJnYjIzMTIiID8+PGViYW5rPjx0cmFuc2ZlckZsb3dObz4yMDE1MDYxMTEwMDAwMDU1NTMyMzwvdHJhbnNmZXJGbG93Tm8+PHNlbmRUaW1lPjIwMTUwNjExPC9zZW5kVGltZT48YWNjdG5vPjYyMjM4NDU5MTAwMTg2MjIyPC9hY2N0bm8+PGRwYWNuby8+PGNyY3ljZD4wMTwvY3JjeWNkPjx0cmFudHA+VFI8L3RyYW50cD48dHJhbmFtPjIyMjIuMDA8L3RyYW5hbT48Y2hyZ2N5PjAxPC9jaHJnY3k+PGNocmdhbS8+PG1vbmV5MS8+PG1vbmV5Mi8+PGRjbXR0cC8+PGRjbXRuby8+PGlkdGZ0cD5BPC9pZHRmdHA+PGlkdGZubz4zNjIyMDQxOTg3MDgyMDgxMlg8L2lkdGZubz48dHJhbnB3Pm00NFhcPV9dXDpFWlhQPC90cmFucHc+PGRldnR5cC8+PGRldm5ici8+PHRyYWNrMi8+PHRvYWNjdD42MjIzODQ1OTEwMDAwMjcyNjwvdG9hY2N0Pjx0b2FjbmE+5rWL6K+VPC90b2FjbmE+PHRvYnJubz41OTExMDAxPC90b2Jybm8+PHRvYnJuYT7mgZLkuLDnpo/lt57liIbooYzokKXkuJrpg6g8L3RvYnJuYT48ZGVzY3R4PjMyMzM8L2Rlc2N0eD48L2ViYW5rPg==";
		String str0 = "MDFndzAxMDAwMjAxNTA1MTIxMTA3MDgwMDAwMDAwMDA5NTM1OTk2MDAwMDAwMDAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIFk1MzU1MzU5OTAyNTM1OTk2MDA8P3htbCB2ZXJzaW9uPSIxLjAiIGVuY29kaW5nPSJnYjIzMTIiID8+PGViYW5rPjx0cmFuc2ZlckZsb3dObz4yMDE1MDUxMjEwMDAwMTA1NDM2NzwvdHJhbnNmZXJGbG93Tm8+PHNlbmRUaW1lPjIwMTUwNTEyPC9zZW5kVGltZT48YWNjdG5vPjYyMjM4NDUzNTAxMTYwMjgyPC9hY2N0bm8+PGRwYWNuby8+PGNyY3ljZD4wMTwvY3JjeWNkPjx0cmFudHA+VFI8L3RyYW50cD48dHJhbmFtPjEyLjAwPC90cmFuYW0+PGNocmdjeT4wMTwvY2hyZ2N5PjxjaHJnYW0vPjxtb25leTEvPjxtb25leTIvPjxkY210dHAvPjxkY210bm8vPjxpZHRmdHA+QTwvaWR0ZnRwPjxpZHRmbm8+MzcwMTAyMTk3NjAyMDgyOTQxPC9pZHRmbm8+PHRyYW5wdz5tNDRYXD1fXVw6RVpYUDwvdHJhbnB3PjxkZXZ0eXAvPjxkZXZuYnIvPjx0cmFjazIvPjx0b2FjY3Q+NjIyMzg0NTM1MDIyMzkwNDQ8L3RvYWNjdD48dG9hY25hPua1i+ivlTwvdG9hY25hPjx0b2Jybm8+NTM1NDMwMTwvdG9icm5vPjx0b2JybmE+5oGS5Liw54Of5Y+w6b6Z5Y+j5pSv6KGM6JCl5Lia6YOoPC90b2JybmE+PGRlc2N0eC8+PC9lYmFuaz4=";
		// getBytes and new String both use the platform default charset, so the printed text
		// depends on it.
		byte[] bytes = decode(str.getBytes());
		String decodedText = new String(bytes);

		System.out.println(decodedText);
		
		System.out.println(new String(decode(str0.getBytes())));
		
		// temp has 8 bytes but only 6 are copied from offset 2, so its last two stay zero and
		// print as NUL characters.
		byte[] temp=new byte[8];
		System.arraycopy(bytes, 2, temp, 0, 6);
		System.out.println(new String(temp));
		
		temp=new byte[563];
		// Copies 563 bytes from offset 98, so this throws IndexOutOfBoundsException if the decoded
		// array is shorter than 661 bytes.
		System.arraycopy(bytes,98,temp,0,563);
		
		System.out.println(new String(temp));
		
		String fmtStr="6574456E762829EFBFBDEFBFBDEFBFBDD7B9EFBFBDEFBFBDEFBFBDEFBFBDEFBFBDEFBFBDF3BBB7BEEFBFBDEFBFBDEFBFBDEFBFBDEFBFBDCAB5EFBFBDE5B8B3D6B5EFBFBDEFBFBDEFBFBDEF";
		// hex2byte accepts only uppercase digits.
		byte[] fmtbytes=hex2byte(fmtStr);	
		
		try {
			// The same bytes decoded as GB18030, UTF-8, GBK and the default charset show how each
			// charset reads them; sequences a charset cannot map become replacement characters.
			String charsetText=new String(fmtbytes, "GB18030");
			System.out.println(charsetText);
			
			 charsetText=new Gb1Encode().toUtf(charsetText);
			System.out.println(charsetText);
			
			charsetText=new String(fmtbytes, "UTF-8");
			System.out.println(charsetText);
			
			charsetText=new String(fmtbytes, "GBK");
			System.out.println(charsetText);
			
			charsetText=new String(fmtbytes);
			System.out.println(charsetText);
			
			
		} catch (UnsupportedEncodingException e4) {
			e4.printStackTrace();
		}
		
		String sample="示例银行样本网点";
		String gbkText = UTF2GBK.Unicode2GBK(sample);
		System.out.println("******"+gbkText);
		 
		String unicodeText = UTF2GBK.GBK2Unicode(gbkText);
		System.out.println("******"+unicodeText);
		 
		String utf8Text = UTF2GBK.unicodeToUtf8(unicodeText);
		System.out.println("******"+utf8Text);
		
		try {
			// Encodes as UTF-8, decodes and re-encodes with the default charset, then decodes as
			// UTF-8; the result matches sample only when the default charset reproduces those
			// bytes unchanged.
			String a=new String(sample.getBytes("UTF-8"));
			
			String b=new String(a.getBytes(), "UTF-8");
			System.out.println(b);
			
			String c=new String(b.getBytes("GBK"));
			System.out.println(c);
			
			
			System.out.println(new GbkEncode().toUtf(c));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 十六进制字符串（大写）转换为byte数组
	 * @param str
	 * @return 转换后的byte数组，str为空时返回null
	 */
	public static byte[] hex2byte(String str)
	{
	        // Null or empty input returns null, not an empty array.
	        if(null==str || str.length()<=0) return null;
	        
	        String digtal = "0123456789ABCDEF";
	        char[] hex2char = str.toCharArray();
	         byte[] buf = new byte[str.length() / 2];
	         for(int i=0;i<buf.length;i++)
	         {
	        	 // Each pair is the high digit times 16 plus the low digit, e.g. "A5" gives
	        	 // 10*16+5 = 165, stored as -91. A lowercase or other character has indexOf -1, so
	        	 // "0a" gives -1 with no error, and an odd final character is ignored.
	        	 int temp = digtal.indexOf(hex2char[2 * i]) * 16;
	        	 temp += digtal.indexOf(hex2char[2 * i +1]);
	        	 buf[i] = (byte)(temp&0xff);
	         }
	         return buf;
	}
}
