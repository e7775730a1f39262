/*
 * Reads one frame of a Throwable's stack trace into class, method, file and line, and getLocInfo
 * joins them into one text.
 */
package com.seltaza.starring.exception;

/**
 * 代码位置信息，取自 Throwable 的调用栈<br>
 * depth 为栈帧下标：0 为创建 Throwable 的方法，1 为其调用者，以此类推；超出栈深时取最后一帧。
 */
public class LocInfo {
	private String className = "";
	private String methodName = "";
	private String fileName = "";
	private int lineNum = -1;

	public LocInfo(Throwable t, int depth) {
		StackTraceElement[] stack = (t == null) ? null : t.getStackTrace();
		// With no throwable or an empty trace the defaults remain: empty names and line -1.
		if (stack == null || stack.length == 0) {
			return;
		}
		if (depth < 0) {
			depth = 0;
		}
		// Clamping picks the last frame when depth is too large; for example, depth 5 on a 3-frame
		// stack reads stack[2].
		StackTraceElement e = stack[Math.min(depth, stack.length - 1)];
		className = e.getClassName();
		methodName = e.getMethodName();
		fileName = (e.getFileName() == null) ? "" : e.getFileName();
		lineNum = e.getLineNumber();
	}

	public String getFileName() {
		return fileName;
	}

	public int getLineNum() {
		return lineNum;
	}

	/**
	 * @return 形如 com.x.Cls.method(Cls.java:12) 的位置描述
	 */
	public String getLocInfo() {
		return className + "." + methodName + "(" + fileName + ":" + lineNum + ")";
	}

	@Override
	public String toString() {
		return getLocInfo();
	}
}
