/*
 * PrintStream wrapper that prefixes each println and format call with a timestamp, INFO and the
 * stream name, and flushes after each println. Plain print calls are not overridden and pass
 * through without a prefix.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.util.DateTool;

import java.io.PrintStream;
import java.util.Locale;

public class StdStream extends PrintStream {
	public static final int STDOUT = 0;
	public static final int STDERR = 1;
	public static final int VIEW = 2;

	private int type;

	public StdStream(PrintStream p, int oType) {
		super(p);
		type = oType;
	}

	/**
	 * Gives "[time] INFO [STDOUT] " or "[time] INFO [STDERR] "; VIEW and any other type get an
	 * empty prefix.
	 */
	private String getHead() {
		String buf = "[" + DateTool.getNowTimeInMillis() + "] INFO [";
		if (type == STDOUT)
			buf += "STDOUT] ";
		else if (type == STDERR)
			buf += "STDERR] ";
		else
			buf = "";
		return buf;
	}

	@Override
	public void println(Object x) {
		// The prefix is rebuilt per call, so each line carries its own time.
		StringBuffer buf = new StringBuffer(getHead());
		buf.append(x);
		super.println(buf.toString());
		super.flush();
	}

	@Override
	public void println(boolean x) {
		StringBuffer buf = new StringBuffer(getHead());
		buf.append(x);
		super.println(buf.toString());
		super.flush();
	}

	@Override
	public void println(char x) {
		StringBuffer buf = new StringBuffer(getHead());
		buf.append(x);
		super.println(buf.toString());
		super.flush();
	}

	@Override
	public void println(char[] x) {
		StringBuffer buf = new StringBuffer(getHead());
		buf.append(x);
		super.println(buf.toString());
		super.flush();
	}

	@Override
	public void println(double x) {
		StringBuffer buf = new StringBuffer(getHead());
		buf.append(x);
		super.println(buf.toString());
		super.flush();
	}

	@Override
	public void println(float x) {
		StringBuffer buf = new StringBuffer(getHead());
		buf.append(x);
		super.println(buf.toString());
		super.flush();
	}

	@Override
	public void println(int x) {
		StringBuffer buf = new StringBuffer(getHead());
		buf.append(x);
		super.println(buf.toString());
		super.flush();
	}

	@Override
	public void println(long x) {
		StringBuffer buf = new StringBuffer(getHead());
		buf.append(x);
		super.println(buf.toString());
		super.flush();
	}

	@Override
	public void println(String x) {
		StringBuffer buf = new StringBuffer(getHead());
		buf.append(x);
		super.println(buf.toString());
		super.flush();
	}

	/**
	 * Formats the caller's text first, then writes prefix and text through "%s", so a percent sign
	 * in the result, as in format("%d%%", 5) giving 5%, is not read as a format again.
	 */
	@Override
	public PrintStream format(Locale l, String format, Object... args) {
		StringBuffer buf = new StringBuffer(getHead());
		buf.append(String.format(l, format, args));
		return super.format(l, "%s", buf.toString());
	}

	/**
	 * Uses the default locale and delegates, so the prefix is added once; printf also reaches
	 * these overrides.
	 */
	@Override
	public PrintStream format(String format, Object... args) {
		return format(Locale.getDefault(), format, args);
	}


}
