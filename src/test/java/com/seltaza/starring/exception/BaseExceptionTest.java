/*
 * Checks BaseException's registry of created errors, and its message formatting against
 * ErrMsg.ERR_MSG, a shared map that the tests fill with codes 19901 to 19903. reset runs both
 * before and after every test so neither the registry nor those entries leak into other tests or
 * classes. The last test covers the Regexp helpers used to cut codes and notes from SysErr lines.
 */
package com.seltaza.starring.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BaseExceptionTest {

	@Before
	@After
	public void reset() {
		BaseException.clearErrRegInfo();
		ErrMsg.ERR_MSG.remove("19901");
		ErrMsg.ERR_MSG.remove("19902");
		ErrMsg.ERR_MSG.remove("19903");
	}

	/** 创建即登记(不抛出也登记，如 ExprUtil)，包装 BaseException 不重复登记，清空后为 null */
	@Test
	public void registerReadBackClear() {
		assertNull(BaseException.getErrRegInfo());
		ErrMsg.ERR_MSG.put("19901", "文件[%s]不存在");
		BaseException be = new BaseException("19901", "/tmp/a.txt");
		// None of these exceptions is thrown, because creating one is enough to register it.
		new BaseException("19902", new IOException("disk"), new Object[] { "x" });
		// Wrapping be adds no third entry, which is why the registry holds exactly 2.
		new BaseException(be);

		ErrInfo[] info = BaseException.getErrRegInfo();
		assertEquals(2, info.length);
		assertEquals("19901", info[0].getErrCode());
		assertEquals("文件[/tmp/a.txt]不存在", info[0].getErrMsg());
		// The location info names the creating method, here this test method.
		assertTrue(info[0].getLocInfo(), info[0].getLocInfo().contains("BaseExceptionTest.registerReadBackClear"));
		assertEquals("19902", info[1].getErrCode());

		BaseException.clearErrRegInfo();
		assertNull(BaseException.getErrRegInfo());
	}

	/** 错误信息代入参数：%s、{0}、无占位符时附加参数、未登记的错误码 */
	@Test
	public void messageTextWithArgs() {
		ErrMsg.ERR_MSG.put("19901", "文件[%s]写入[%s]失败");
		ErrMsg.ERR_MSG.put("19902", "Starting plugin {0} at {1} is failed.");
		ErrMsg.ERR_MSG.put("19903", "文件不存在");

		// Arguments fill the %s placeholders in order: a.txt then /tmp.
		BaseException e1 = new BaseException("19901", new Object[] { "a.txt", "/tmp" });
		assertEquals("19901", e1.getErrorCode());
		assertEquals("文件[a.txt]写入[/tmp]失败", e1.getErrorDesc());
		assertEquals("Starting plugin p1 at m1 is failed.", new BaseException("19902", "p1", "m1").getErrorDesc());
		// With no placeholder the arguments are appended as a list, for example [/x, 3], and a
		// non-string such as 3 works too.
		assertEquals("文件不存在 [/x, 3]", new BaseException("19903", "/x", 3).getErrorDesc());
		// An unregistered code gives a fixed text naming the code, from BaseException and from
		// ErrMsg.get alike.
		assertEquals("未定义的错误信息[19904]", new BaseException("19904").getErrorDesc());
		assertEquals("未定义的错误信息[19904]", ErrMsg.get("19904"));
	}

	/** 包装非平台异常得到 10000；包装平台异常沿用其错误码与描述 */
	@Test
	public void wrapCause() {
		IOException io = new IOException("disk full");
		// A non-platform cause gives code 10000 with the cause's message in the description, and
		// the cause is kept as the exception's cause.
		BaseException e = new BaseException(io);
		assertEquals("10000", e.getErrorCode());
		assertTrue(e.getErrorDesc().contains("disk full"));
		assertSame(io, e.getCause());

		ErrMsg.ERR_MSG.put("19901", "出错[%s]");
		BaseException inner = new BaseException("19901", "a");
		BaseException outer = new BaseException(inner);
		assertEquals("19901", outer.getErrorCode());
		assertEquals("出错[a]", outer.getErrorDesc());
	}

	/** CreateErrorMessageFile 从 SysErr 行中截取错误码与行尾注释 */
	@Test
	public void regexpCutsSysErrLine() {
		String line = "    public static final String E_X = \"10301\";//文件不存在//";
		// The text between the first pair of quotes gives the code, and the text between the //
		// markers gives the trailing note.
		assertEquals("10301", Regexp.getBetweenSeparatorString(line, "\"", "\""));
		assertEquals("文件不存在", Regexp.getBetweenSeparatorString(line, "//", "//"));
		// When the separators are absent the result is an empty string, not null.
		assertEquals("", Regexp.getBetweenSeparatorString("abc", "[", "]"));
		// replace removes the build output suffix, leaving /work/app.
		assertEquals("/work/app", Regexp.replace("/work/app/target/classes/", "/target/classes/", ""));
	}
}
