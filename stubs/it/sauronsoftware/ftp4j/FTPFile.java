/*
 * Stand-in for it.sauronsoftware.ftp4j.FTPFile (ftp4j is not served): one entry of a LIST reply,
 * filled by the stand-in FTPClient from commons-net's parsed FTPFile. Only the members that
 * com.seltaza.starring.util.ftp.FtpToolkit uses.
 */
package it.sauronsoftware.ftp4j;

public class FTPFile {

	public static final int TYPE_FILE = 0;
	public static final int TYPE_DIRECTORY = 1;
	public static final int TYPE_LINK = 2;

	private final String name;
	private final int type;

	FTPFile(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	@Override
	public String toString() {
		return "FTPFile [name=" + name + ", type=" + type + "]";
	}
}
