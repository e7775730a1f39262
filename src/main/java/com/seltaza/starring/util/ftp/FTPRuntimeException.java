/*
 * Unchecked exception for FTP failures that takes a message, a cause or both, so callers need not
 * declare it.
 */
package com.seltaza.starring.util.ftp;

/**
 * FTP 操作异常(非受检)
 */
public class FTPRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FTPRuntimeException(String message) {
		super(message);
	}

	public FTPRuntimeException(Throwable cause) {
		super(cause);
	}

	public FTPRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
