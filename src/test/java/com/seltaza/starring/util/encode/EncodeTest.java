package com.seltaza.starring.util.encode;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class EncodeTest {

	/** XML 声明 ISO-8859-1 时(编码代码 I)，按 ISO 读入的 UTF-8 文本还原为中文；GBK(G) 文本转 UTF-8 字节 */
	@Test
	public void isoAndGbkToUtf() throws Exception {
		// Decoding UTF-8 bytes as ISO-8859-1 maps each byte to one char, and the test expects
		// toUtf to undo that and give the original Chinese text.
		String read = new String("示例银行".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
		assertEquals("示例银行", EncodeFactory.getInstance("I").toUtf(read));
		String gbkRead = new String("网点".getBytes("GBK"), StandardCharsets.ISO_8859_1);
		assertEquals("网点", EncodeFactory.getInstance("I").toGbk(gbkRead));
		assertEquals("abc", EncodeFactory.getInstance("G").toGbk("abc"));
	}

	/** EBCDIC 字节转 ASCII，中文转 \\u 转义后还原 */
	@Test
	public void ebcdicAndUnicodeEscape() {
		byte[] ebcdic = { (byte) 0xC8, (byte) 0xC5, (byte) 0xD3, (byte) 0xD3, (byte) 0xD6, 0x40, (byte) 0xF1 };
		assertEquals("HELLO 1", new String(EBCDICCoder.EBCDICToASCII(ebcdic), StandardCharsets.US_ASCII));
		assertEquals("\\u793a\\u4f8bA", UTF2GBK.GBK2Unicode("示例A"));
		assertEquals("示例A", UTF2GBK.Unicode2GBK("\\u793a\\u4f8bA"));
		assertEquals("示\t例", UTF2GBK.unicodeToUtf8("\\u793a\\t\\u4f8b"));
	}

	/** EBCDIC 区位数字末位带正号区(C0-C9)时解为数字 */
	@Test
	public void zonedNumberPositiveSign() {
		assertEquals("123", new AS400Coder().stringToNumber(new byte[] { (byte) 0xF1, (byte) 0xF2, (byte) 0xC3 }));
	}
}
