/*
 * Checks StringTool's splitting, substrings, literal replacement, empty-string test, hex decoding
 * and addSecret.
 */
package com.seltaza.starring.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringToolTest {

	/** 按原文分隔串拆分元素路径、"文件|版本" 等，空段不计 */
	@Test
	public void splitStrByLiteral() {
		// The separator is taken literally: as a regex, "." would match any character, but here
		// the text is cut only at dots. The empty pieces from ".." and after the final "." are
		// dropped.
		assertArrayEquals(new String[] { "a[0]", "b", "c" }, StringTool.splitStr("a[0].b..c.", "."));
		assertArrayEquals(new String[] { "err.properties", "2012/11/07 10:57:08" },
				StringTool.splitStr("err.properties|2012/11/07 10:57:08", "|"));
		assertArrayEquals(new String[] { "http://h:", "/svc" }, StringTool.splitStr("http://h:8080/svc", "8080"));
		assertEquals(0, StringTool.splitStr(null, ".").length);
	}

	/** substr 同 substring；replace 按原文替换；isNullOrEmpty */
	@Test
	public void substrReplaceEmpty() {
		// The begin index is inclusive and the end index exclusive, so 2 to 4 of "a[12]" is "12".
		assertEquals("12", StringTool.substr("a[12]", 2, 4));
		assertEquals("utf-8", StringTool.substr("charset=utf-8", 8));
		assertEquals("/work/etc/a.xml", StringTool.replace("file:/etc/a.xml", "file:/", "/work/"));
		assertEquals("a-b", StringTool.replace("a.b", ".", "-"));
		assertTrue(StringTool.isNullOrEmpty(null));
		assertTrue(StringTool.isNullOrEmpty(""));
		// A single space counts as not empty, so no trimming happens here.
		assertFalse(StringTool.isNullOrEmpty(" "));
	}

	/** 十六进制文本按字符集解码；密码加密后的十六进制文本 */
	@Test
	public void hexDecodeAndSecret() throws Exception {
		assertEquals("12AB", StringTool.decode("31324142", "ISO-8859-1"));
		String hex = StringTool.toHexString(StringTool.addSecret("K", "pwd"));
		assertEquals("3B3C2F", hex);
		// Applying addSecret with the same key to its own hex-decoded output gives back "pwd".
		assertEquals("pwd", StringTool.addSecret("K", StringTool.decode(hex, "UTF-8")));
	}
}
