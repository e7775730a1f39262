/*
 * Stand-in for it.sauronsoftware.ftp4j.FTPDataTransferListener (ftp4j is not served): the
 * callbacks the stand-in FTPClient makes during an upload or download.
 */
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {

	void started();

	void transferred(int length);

	void completed();

	void aborted();

	void failed();
}
