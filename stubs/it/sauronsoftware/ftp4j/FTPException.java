/*
 * Stand-in for it.sauronsoftware.ftp4j.FTPException (ftp4j is not served). Only the members that
 * com.seltaza.starring.util.ftp.FtpToolkit uses: an FTP server reply code and its message.
 */
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public FTPException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return getClass().getName() + " [code=" + code + ", message= " + getMessage() + "]";
	}
}
