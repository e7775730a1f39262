/*
 * Builds platform exceptions whose code and formatted description come from ErrMsg, and records
 * each one in a list for the current thread. A transaction can then collect its errors from that
 * list and clear it. The constructor that wraps an existing BaseException copies that exception's
 * code, description and arguments and does not record again; every other constructor calls
 * register. Because the list lives in a ThreadLocal, getErrRegInfo and clearErrRegInfo only see
 * exceptions created on the calling thread.
 */
package com.seltaza.starring.exception;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

/**
 * 平台统一异常<br>
 * 错误码取自 SysErr，错误描述由 ErrMsg 中该错误码的信息按参数格式化(String.format)得到。<br>
 * 每创建一个异常即在当前线程的错误登记表中登记一条 ErrInfo(错误码、描述、出错位置)，
 * 交易结束时由 getErrRegInfo() 读取(如 ErrLog、DBExecuter.endHandle)，由 clearErrRegInfo() 清空。
 * 仅包装另一 BaseException 的 BaseException(Throwable) 不再重复登记。
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** 非平台异常被包装时使用的错误码 */
	private static final String DEFAULT_CODE = SysErr.E_MESSAGE;

	/** 每个线程的错误登记表 */
	private static final ThreadLocal<List<ErrInfo>> ERR_REG = new ThreadLocal<List<ErrInfo>>() {
		@Override
		protected List<ErrInfo> initialValue() {
			return new ArrayList<ErrInfo>();
		}
	};

	private final String errorCode;
	private final String errorDesc;
	private final Object[] args;

	/**
	 * @param errorCode 错误码
	 */
	public BaseException(String errorCode) {
		this(errorCode, (Throwable) null, new Object[0]);
	}

	/**
	 * 包装其他异常；被包装的是 BaseException 时沿用其错误码与描述且不再登记
	 * @param cause 原异常
	 */
	public BaseException(Throwable cause) {
		// super must be called first, so the message comes from the static messageOf, which checks
		// the type of cause itself.
		super(messageOf(cause), cause);
		if (cause instanceof BaseException) {
			BaseException be = (BaseException) cause;
			this.errorCode = be.errorCode;
			this.errorDesc = be.errorDesc;
			this.args = be.args;
		} else {
			this.errorCode = DEFAULT_CODE;
			this.args = new Object[] { String.valueOf(cause) };
			this.errorDesc = buildDesc(DEFAULT_CODE, this.args);
			register();
		}
	}

	/**
	 * @param errorCode 错误码
	 * @param args 错误信息的格式参数
	 */
	public BaseException(String errorCode, Object... args) {
		this(errorCode, (Throwable) null, args);
	}

	/**
	 * @param errorCode 错误码
	 * @param cause 原异常
	 * @param args 错误信息的格式参数
	 */
	public BaseException(String errorCode, Throwable cause, Object... args) {
		// The message is the code, a dot and the description; buildDesc runs here and again below
		// because super must be called before any field is assigned.
		super(errorCode + "." + buildDesc(errorCode, args), cause);
		this.errorCode = errorCode;
		// A null varargs array becomes an empty one, so buildDesc and anyone reading args never
		// meet null.
		this.args = (args == null) ? new Object[0] : args;
		this.errorDesc = buildDesc(errorCode, this.args);
		register();
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}

	/**
	 * @return 当前线程登记的错误信息(按登记先后排列)，没有登记时返回 null
	 */
	public static ErrInfo[] getErrRegInfo() {
		List<ErrInfo> list = ERR_REG.get();
		// An empty list yields null rather than an empty array, so callers must check for null.
		if (list.isEmpty()) {
			return null;
		}
		return list.toArray(new ErrInfo[list.size()]);
	}

	/**
	 * 清空当前线程的错误登记
	 */
	public static void clearErrRegInfo() {
		ERR_REG.get().clear();
	}

	/**
	 * 登记本异常；位置取异常创建处(栈顶帧)
	 */
	private void register() {
		LocInfo loc = new LocInfo(this, 0);
		ERR_REG.get().add(new ErrInfo(errorCode, errorDesc, loc.getLocInfo(), true));
	}

	private static String messageOf(Throwable cause) {
		if (cause instanceof BaseException) {
			return cause.getMessage();
		}
		return DEFAULT_CODE + "." + buildDesc(DEFAULT_CODE, new Object[] { String.valueOf(cause) });
	}

	/**
	 * 按错误码取错误信息并代入参数：信息中有 % 格式符时用 String.format，有 {0} 等占位符时用
	 * MessageFormat，没有格式符或参数不符时把参数附在信息之后。
	 */
	static String buildDesc(String errorCode, Object[] args) {
		String text = ErrMsg.get(errorCode);
		if (args == null || args.length == 0) {
			return text;
		}
		// A '%' selects String.format; for example, a text of "bad %s" with args {x} gives "bad
		// x".
		if (text.indexOf('%') >= 0) {
			try {
				return String.format(text, args);
			} catch (IllegalFormatException e) {
				// 参数与格式不符时按无格式处理
			}
		} else if (text.indexOf("{0") >= 0) {
			try {
				return MessageFormat.format(text, args);
			} catch (IllegalArgumentException e) {
				// 格式错误时按无格式处理
			}
		}
		// Reached when there are no placeholders or formatting failed: a text T with args {a, b}
		// becomes "T [a, b]".
		StringBuilder sb = new StringBuilder(text).append(" [");
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(args[i]);
		}
		return sb.append("]").toString();
	}
}
