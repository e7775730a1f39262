/*
 * Stand-in for it.sauronsoftware.ftp4j.FTPClient (ftp4j is not served). It keeps the ftp4j calls
 * that com.seltaza.starring.util.ftp.FtpToolkit makes and hands the work on to Apache commons-net's
 * org.apache.commons.net.ftp.FTPClient. A command the server refuses raises FTPException with the
 * server's reply code and text, as ftp4j does.
 */
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Wraps one commons-net FTP connection behind ftp4j's method names, turning each command the
 * server refuses into an FTPException built from the last reply code and the trimmed reply text.
 * Passive mode and transfer type are kept in fields and applied to the connection after login, and
 * again whenever they are set while connected. Uploads and downloads wrap their stream so that the
 * listener hears about each chunk of bytes, then completed or failed.
 */
public class FTPClient {

	public static final int TYPE_AUTO = 0;
	public static final int TYPE_TEXTUAL = 1;
	public static final int TYPE_BINARY = 2;

	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
	private boolean passive = true;
	private int type = TYPE_AUTO;

	private FTPException replyError() {
		return new FTPException(ftp.getReplyCode(), ftp.getReplyString() == null ? "" : ftp.getReplyString().trim());
	}

	private void check(boolean ok) throws FTPException {
		if (!ok) {
			throw replyError();
		}
	}

	private void applyModes() throws IOException {
		if (passive) {
			ftp.enterLocalPassiveMode();
		} else {
			ftp.enterLocalActiveMode();
		}
		// TYPE_AUTO goes to the server as binary in this stub, whereas ftp4j picks textual or
		// binary for each file from its extension.
		ftp.setFileType(type == TYPE_TEXTUAL ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
	}

	public String[] connect(String host, int port) throws IOException, FTPException {
		if (ftp.isConnected()) {
			throw new IllegalStateException("Client already connected to " + host + " on port " + port);
		}
		ftp.connect(host, port);
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			FTPException e = replyError();
			ftp.disconnect();
			throw e;
		}
		return ftp.getReplyStrings();
	}

	public void login(String username, String password) throws IOException, FTPException {
		check(ftp.login(username, password));
		applyModes();
	}

	public void setPassive(boolean passive) {
		this.passive = passive;
		if (ftp.isConnected()) {
			if (passive) {
				ftp.enterLocalPassiveMode();
			} else {
				ftp.enterLocalActiveMode();
			}
		}
	}

	public void setType(int type) {
		this.type = type;
		if (ftp.isConnected()) {
			try {
				applyModes();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public boolean isConnected() {
		return ftp.isConnected();
	}

	public void disconnect(boolean sendQuitCommand) throws IOException, FTPException {
		try {
			if (sendQuitCommand) {
				ftp.logout();
			}
		} finally {
			ftp.disconnect();
		}
	}

	public String currentDirectory() throws IOException, FTPException {
		String dir = ftp.printWorkingDirectory();
		if (dir == null) {
			throw replyError();
		}
		return dir;
	}

	public void changeDirectory(String path) throws IOException, FTPException {
		check(ftp.changeWorkingDirectory(path));
	}

	public void createDirectory(String directoryName) throws IOException, FTPException {
		check(ftp.makeDirectory(directoryName));
	}

	public void deleteFile(String path) throws IOException, FTPException {
		check(ftp.deleteFile(path));
	}

	public String[] listNames() throws IOException, FTPException {
		String[] names = ftp.listNames();
		if (names == null) {
			if (FTPReply.isNegativePermanent(ftp.getReplyCode()) || FTPReply.isNegativeTransient(ftp.getReplyCode())) {
				throw replyError();
			}
			return new String[0];
		}
		return names;
	}

	public FTPFile[] list() throws IOException, FTPException {
		return list(null);
	}

	/**
	 * LIST with the given argument (a path or options such as "-a")
	 */
	public FTPFile[] list(String fileSpec) throws IOException, FTPException {
		org.apache.commons.net.ftp.FTPFile[] files = ftp.listFiles(fileSpec);
		if (FTPReply.isNegativePermanent(ftp.getReplyCode()) || FTPReply.isNegativeTransient(ftp.getReplyCode())) {
			throw replyError();
		}
		int n = 0;
		FTPFile[] ret = new FTPFile[files.length];
		for (org.apache.commons.net.ftp.FTPFile f : files) {
			if (f == null) {
				continue;
			}
			int t = f.isDirectory() ? FTPFile.TYPE_DIRECTORY : (f.isSymbolicLink() ? FTPFile.TYPE_LINK : FTPFile.TYPE_FILE);
			ret[n++] = new FTPFile(f.getName(), t);
		}
		if (n < ret.length) {
			FTPFile[] tmp = new FTPFile[n];
			System.arraycopy(ret, 0, tmp, 0, n);
			ret = tmp;
		}
		return ret;
	}

	public void upload(File file) throws IOException, FTPException {
		upload(file, null);
	}

	public void upload(File file, FTPDataTransferListener listener) throws IOException, FTPException {
		InputStream in = new FileInputStream(file);
		try {
			upload(file.getName(), in, 0, 0, listener);
		} finally {
			in.close();
		}
	}

	/**
	 * Stores the stream as fileName; restartAt is the remote restart offset (REST), streamOffset
	 * the bytes of the stream skipped first.
	 */
	public void upload(String fileName, InputStream inputStream, long restartAt, long streamOffset,
			final FTPDataTransferListener listener) throws IOException, FTPException {
		long skipped = 0;
		while (skipped < streamOffset) {
			long s = inputStream.skip(streamOffset - skipped);
			if (s <= 0) {
				break;
			}
			skipped += s;
		}
		InputStream in = inputStream;
		if (listener != null) {
			in = new FilterInputStream(inputStream) {
				@Override
				public int read() throws IOException {
					int b = super.read();
					if (b >= 0) {
						listener.transferred(1);
					}
					return b;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					int n = super.read(b, off, len);
					if (n > 0) {
						listener.transferred(n);
					}
					return n;
				}
			};
			listener.started();
		}
		boolean ok;
		try {
			ftp.setRestartOffset(restartAt);
			ok = ftp.storeFile(fileName, in);
		} catch (IOException e) {
			if (listener != null) {
				listener.failed();
			}
			throw e;
		}
		if (!ok) {
			if (listener != null) {
				listener.failed();
			}
			throw replyError();
		}
		if (listener != null) {
			listener.completed();
		}
	}

	public void download(String remoteFileName, File localFile) throws IOException, FTPException {
		download(remoteFileName, localFile, null);
	}

	public void download(String remoteFileName, File localFile, final FTPDataTransferListener listener)
			throws IOException, FTPException {
		OutputStream out = new FileOutputStream(localFile);
		if (listener != null) {
			out = new FilterOutputStream(out) {
				@Override
				public void write(int b) throws IOException {
					out.write(b);
					listener.transferred(1);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					listener.transferred(len);
				}
			};
			listener.started();
		}
		boolean ok;
		try {
			ok = ftp.retrieveFile(remoteFileName, out);
		} catch (IOException e) {
			if (listener != null) {
				listener.failed();
			}
			throw e;
		} finally {
			out.close();
		}
		if (!ok) {
			if (listener != null) {
				listener.failed();
			}
			throw replyError();
		}
		if (listener != null) {
			listener.completed();
		}
	}
}
