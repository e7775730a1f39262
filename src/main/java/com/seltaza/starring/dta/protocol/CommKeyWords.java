/*
 * Declares four MINA session attribute keys, scoped to this class, under which in, out, flag and
 * error values are kept on an IoSession.
 */
package com.seltaza.starring.dta.protocol;

import org.apache.mina.core.session.AttributeKey;

public class CommKeyWords {
	public static final AttributeKey KEY_IN = new AttributeKey(CommKeyWords.class, "in");
	public static final AttributeKey KEY_OUT = new AttributeKey(CommKeyWords.class, "out");
	public static final AttributeKey KEY_FLAG = new AttributeKey(CommKeyWords.class, "flag");
	public static final AttributeKey KEY_ERROR = new AttributeKey(CommKeyWords.class, "error");
}
