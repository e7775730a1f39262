/*
 * Wraps one ftp4j FTPClient connection for uploading, downloading, listing, deleting and checking
 * whether remote paths exist. makeFtpConnection must run first: it logs in, switches to binary
 * mode and records the server's login directory as rootPath, which most operations prepend to the
 * caller's remote paths. Many methods change the client's working directory as a side effect, so
 * that directory is shared state between calls, and the upload methods move back to rootPath + "/"
 * when they finish. Failures are mostly wrapped in FTPRuntimeException, while the isExist variants
 * report outcomes as integer codes. closeConnection releases the client.
 */
package com.seltaza.starring.util.ftp;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FtpToolkit {

	/**
	 * 下载文件的状态枚举
	 */
	public enum DownloadStatus {
		Remote_File_Noexist, // 远程文件不存在
		Local_Bigger_Remote, // 本地文件大于远程文件
		Download_From_Break_Success, // 断点下载文件成功
		Download_From_Break_Failed, // 断点下载文件失败
		Download_New_Success, // 全新下载文件成功
		Download_New_Failed;// 全新下载文件失败
	}

	/**
	 * 上传文件的状态枚举
	 */
	public enum UploadStatus {
		Create_Directory_Fail, // 远程服务器相应目录创建失败
		Create_Directory_Success, // 远程服务器闯将目录成功
		Upload_New_File_Success, // 上传新文件成功
		Upload_New_File_Failed, // 上传新文件失败
		File_Exits, // 文件已经存在
		Remote_Bigger_Local, // 远程文件大于本地文件
		Upload_From_Break_Success, // 断点续传成功
		Upload_From_Break_Failed, // 断点续传失败
		Delete_Remote_Faild; // 删除远程文件失败
	}

	/**
	 * Prefix captured at login and set to the empty string when the login directory is "/", so
	 * rootPath + "/x" gives "/x" rather than "//x".
	 */
	private String rootPath;
	/**
	 * Stays null until makeFtpConnection has completed every setup step.
	 */
	private FTPClient client;
	private int ftpType;

	public int getFtpType() {
		return ftpType;
	}

	public void setFtpType(int ftpType) {
		this.ftpType = ftpType;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public void makeFtpConnection(String host, int port, String username,
			String password) {
		makeFtpConnection(host, port, username, password, true);
	}
	public void makeFtpConnection(String host, int port, String username,
			String password,boolean passive) {
		// The new client is assigned to the field only after connect, login and setup all succeed,
		// so a failed attempt leaves any earlier connection in this.client as it was.
		FTPClient client = new FTPClient();
		try {
			client.connect(host, port);
			client.login(username, password);
			client.setPassive(passive);
			// Binary type keeps file bytes unchanged, with no line-ending conversion during
			// transfer.
			client.setType(FTPClient.TYPE_BINARY);
			rootPath = client.currentDirectory();
			if (rootPath.equals("/")) {
				rootPath = "";
			}
		} catch (Exception e) {
			// Cleanup is best effort: disconnect(false) closes without sending QUIT, and its own
			// failure is only printed, so the original error is the one rethrown.
			try {
				if (client.isConnected()) {
					client.disconnect(false);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			throw new FTPRuntimeException(e);
		}
		this.client = client;
	}

	/**
	 * Saves the remote file under its own name into localFolderPath, creating that folder when it
	 * is missing; the existence check also changes the working directory to the remote parent.
	 */
	public void download(String remoteFileName, String localFolderPath) {
		MyFtpListener listener = MyFtpListener.instance(FTPOptType.DOWN);
		File localFolder = new File(localFolderPath);
		if (localFolder.isFile()) {
			throw new FTPRuntimeException("所要的下载保存的地方是一个文件，无法保存！");
		}
		if (!localFolder.exists()) {
			localFolder.mkdirs();
		}
		// For "docs/a.txt" the path part is "docs/" (up to and including the last slash) and the
		// name is "a.txt"; with no slash, lastIndexOf gives -1, so the path is "" and the name is
		// the whole string.
		String strRemoteFilePath = remoteFileName.substring(0,
				remoteFileName.lastIndexOf("/") + 1);
		String strRemoteFileName = remoteFileName.substring(remoteFileName
				.lastIndexOf("/") + 1);
		// From here remoteFileName carries the rootPath prefix, while the existence check builds
		// its own prefixed parent path.
		remoteFileName = rootPath + remoteFileName;
		int fileType = this.isExist(rootPath + strRemoteFilePath,
				strRemoteFileName);
		// isExist(String, String) 在文件存在时返回 1
		if (fileType == 1) {
			String localfilepath = PathToolkit
					.formatPath4File(localFolderPath + File.separator
							+ new File(remoteFileName).getName());
			try {
				// A null listener selects the download overload without progress callbacks.
				if (listener != null) {
					client.download(remoteFileName,
							new File(localfilepath), listener);
				} else {
					client.download(remoteFileName, new File(localfilepath));
				}
				return;
			} catch (Exception e) {
				// Any transfer failure is reported as a missing file, with the underlying message
				// in front.
				throw new FTPRuntimeException(e.getMessage() + "所要下载的文件"
						+ remoteFileName + "不存在！");
			}

		} else {
			// Reached for -1 (absent) and for -2 (listing error) from isExist.
			throw new FTPRuntimeException("所要下载的文件" + remoteFileName + "不存在！");
		}
	}

	/**
	 * Variant that takes the local file name from the caller and checks existence with the static
	 * isExist(FTPClient, String) on the prefixed path.
	 */
	public void download(String remoteFileName, String localFolderPath,
			String localFileName) {
		MyFtpListener listener = MyFtpListener.instance(FTPOptType.DOWN);
		File localFolder = new File(localFolderPath);
		if (localFolder.isFile()) {
			throw new FTPRuntimeException("所要的下载保存的地方是一个文件，无法保存！");
		}
		if (!localFolder.exists()) {
			localFolder.mkdirs();
		}
		remoteFileName = rootPath + remoteFileName;
		int fileType = isExist(client, remoteFileName);
		System.out.println(remoteFileName + ".fileType:" + fileType);
		// The transfer runs only when the static check returns 0; every other code goes to the
		// else branch.
		if (fileType == 0) {
			String localfilepath = PathToolkit
					.formatPath4File(localFolderPath + File.separator
							+ localFileName);
			try {
				if (listener != null) {
					client.download(remoteFileName,
							new File(localfilepath), listener);
				} else {
					client.download(remoteFileName, new File(localfilepath));
				}
				return;
			} catch (Exception e) {
				throw new FTPRuntimeException(e.getMessage() + "所要下载的文件"
						+ remoteFileName + "不存在！");
			}

		} else {
			throw new FTPRuntimeException("所要下载的文件" + remoteFileName + "不存在！");
		}
	}

	/**
	 * Creates any missing remote directories, then streams the local file to rootPath +
	 * remoteFileName and on success returns the working directory to rootPath + "/".
	 */
	public void upload(File localfile, String remoteFileName) {
		remoteFileName = PathToolkit.formatPath4FTP(remoteFileName);
		MyFtpListener listener = MyFtpListener.instance(FTPOptType.UP);
		FileInputStream fileStream = null;
		try {
			String strRemoteFilePath = remoteFileName.substring(0,
					remoteFileName.lastIndexOf("/") + 1);
			String strRemoteFileName = remoteFileName.substring(remoteFileName
					.lastIndexOf("/") + 1);
			// Directories are created before the local file is validated, so a missing local file
			// can still leave newly created remote folders behind.
			makeDir(strRemoteFilePath);
			// The variable is reused for the full prefixed target; the bare name is no longer
			// needed after makeDir.
			strRemoteFileName = rootPath + remoteFileName;
			if (!localfile.exists()) {
				throw new FTPRuntimeException("所要上传的FTP文件" + localfile.getPath()
						+ "不存在！");
			}
			if (!localfile.isFile()) {
				throw new FTPRuntimeException("所要上传的FTP文件" + localfile.getPath()
						+ "是一个文件夹！");
			}
			fileStream = new FileInputStream(localfile);
			// restartAt 0 and streamOffset 0 make this a fresh upload from the start of the
			// stream.
			client.upload(strRemoteFileName, fileStream, 0, 0, listener);
			client.changeDirectory(rootPath + "/");
		} catch (Exception e) {
			// This also rewraps the FTPRuntimeExceptions thrown above inside a new
			// FTPRuntimeException.
			throw new FTPRuntimeException(e);
		}finally {
			// The stream exists only once the transfer has been started.
			if(null != fileStream){
				try {
					fileStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Walks remotePath one segment at a time from rootPath + "/" and creates each segment that
	 * isExist reports as -1. For "a/b/" it checks "a" in rootPath/, then "b" in rootPath/a/. Empty
	 * segments from leading, trailing or doubled slashes are skipped, and the working directory
	 * ends in the parent of the last segment.
	 */
	public void makeDir(String remotePath) {
		try {
			client.changeDirectory(rootPath + "/");
			String[] paths = remotePath.split("/");
			String currPath = rootPath + "/";
			for (String pathName : paths) {
				if (pathName.equals("")) {
					continue;
				}
				// -2 (listing error) does not count as missing, so no create is tried and the walk
				// still descends into that segment.
				if (-1 == isExist(currPath, pathName)) {
					client.changeDirectory(currPath);
					client.createDirectory(pathName);
				}
				currPath = currPath + pathName + "/";
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new FTPRuntimeException("ftp创建目录异常", e);
		}
	}

	/**
	 * Changes into remotePath and compares fileName with each exact name from NLST. Returns 1 when
	 * found, -1 when absent or on any FTPException, and -2 on any other failure; the working
	 * directory stays at remotePath when the change succeeds.
	 */
	public int isExist(String remotePath, String fileName) {
		try {
			client.changeDirectory(remotePath);
			String[] listNames = client.listNames();
			for (String path : listNames) {
				if (path.equals(fileName)) {
					return 1;
				}
			}
			return -1;
		} catch (FTPException e) {
			if (e.getCode() == 550) {
				return -1;
			}
			return -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}

	}

	/**
	 * 描述：判断远程目录或文件是否存在。
	 * 
	 * @return 0 未知，未确定，1 已存在 ， -1 不存在
	 * 
	 */
	public static int isExist(FTPClient client, String remotePath) {
		remotePath = PathToolkit.formatPath4FTP(remotePath);
		FTPFile[] list = null;
		try {
			// Any LIST failure, a 550 reply included, counts as absent (-1).
			list = client.list(remotePath);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		// Several entries mean remotePath is a directory with content, so it exists.
		if (list.length > 1) {
			return 1;
		} else if (list.length == 1) {
			// A single entry is either the path itself, when that path names a file, or the only
			// child of a directory. A directory entry proves existence; otherwise it lists
			// remotePath/name, where exactly one entry gives 1 and any other count or error gives
			// 0.
			FTPFile f = list[0];
			if (f.getType() == FTPFile.TYPE_DIRECTORY) {
				return 1;
			}
			String _path = remotePath + "/" + f.getName();
			try {
				int entryCount = client.list(_path).length;
				if (entryCount != 1) {
					return 0; // 未确定，未知
				}
				return 1;
			} catch (Exception e) {
				return 0;
			}

		} else {
			// 目录返回为空的时候含义？这里不能确定有没有，这个目录有东西，但是ftp返回不了, 也不是目录就是空.
			// 但文件ftp直接返回列表为空...
			try {
				// An empty listing is ambiguous, since it may be an empty directory or a file the
				// server does not list, so a successful change into the path counts as existing;
				// this moves the working directory.
				client.changeDirectory(remotePath);
				return 1;
			} catch (Exception e) {
				return -1;
			}
		}
	}

	/**
	 * Convenience overload that resolves the local path with java.io.File.
	 */
	public void upload(String localFileName, String remoteFileName) {
		File localfile = new File(localFileName);
		upload(localfile, remoteFileName);
	}

	/**
	 * Uploads each file under its own name into rootPath + remoteFolderPath, which must already
	 * exist. The first missing or non-file path aborts the loop: files uploaded before it stay on
	 * the server and the working directory is not reset.
	 */
	public void uploadListPath(List<String> localFilePaths,
			String remoteFolderPath) {
		remoteFolderPath = PathToolkit.formatPath4FTP(remoteFolderPath);
		try {
			remoteFolderPath = rootPath + remoteFolderPath;
			client.changeDirectory(remoteFolderPath);
			MyFtpListener listener = MyFtpListener.instance(FTPOptType.UP);
			for (String path : localFilePaths) {
				File file = new File(path);
				if (!file.exists()) {
					throw new FTPRuntimeException("所要上传的FTP文件" + path + "不存在！");
				}
				if (!file.isFile()) {
					throw new FTPRuntimeException("所要上传的FTP文件" + path + "是一个文件夹！");
				}
				if (listener != null) {
					// upload(File) writes into the current working directory under the local
					// file's name.
					client.upload(file, listener);
				} else {
					client.upload(file);
				}

			}
			client.changeDirectory(rootPath + "/");
		} catch (Exception e) {
			throw new FTPRuntimeException(e);
		}
	}

	/**
	 * Same flow as uploadListPath for File objects, except that formatPath4FTP runs inside the
	 * try, so its failures are wrapped as well.
	 */
	public void uploadListFile(List<File> localFiles, String remoteFolderPath) {
		try {
			remoteFolderPath = PathToolkit.formatPath4FTP(remoteFolderPath);
			remoteFolderPath = rootPath + remoteFolderPath;
			client.changeDirectory(remoteFolderPath);
			MyFtpListener listener = MyFtpListener.instance(FTPOptType.UP);
			for (File file : localFiles) {
				if (!file.exists()) {
					throw new FTPRuntimeException("所要上传的FTP文件" + file.getPath()
							+ "不存在！");
				}
				if (!file.isFile()) {
					throw new FTPRuntimeException("所要上传的FTP文件" + file.getPath()
							+ "是一个文件夹！");
				}
				if (listener != null) {
					client.upload(file, listener);
				} else {
					client.upload(file);
				}

			}
			client.changeDirectory(rootPath + "/");
		} catch (Exception e) {
			throw new FTPRuntimeException(e);
		}
	}

	/**
	 * Uses the same decision table as the static overload, but first changes into remotePath as
	 * given (no rootPath prefix, no formatting) and lists the current directory. A path that
	 * cannot be entered, such as a plain file, returns -1.
	 */
	public int isExist(String remotePath) {
		FTPFile[] list = null;
		try {
			client.changeDirectory(remotePath);
			list = client.list();
		} catch (Throwable e) {

			e.printStackTrace();
			return -1;
		}

		if (list.length > 1) {
			return 1;
		} else if (list.length == 1) {
			FTPFile f = list[0];
			if (f.getType() == FTPFile.TYPE_DIRECTORY) {
				return 1;
			}
			String _path = remotePath + "/" + f.getName();

			try {
				int entryCount = client.list(_path).length;
				if (entryCount != 1) {
					return 0; // 未确定，未知
				}
				return 1;
			} catch (Exception e) {
				return 0;
			}

		} else {
			// 目录返回为空的时候含义？这里不能确定有没有，这个目录有东西，但是ftp返回不了, 也不是目录就是空.
			// 但文件ftp直接返回列表为空...
			try {
				client.changeDirectory(remotePath);
				return 1;
			} catch (Exception e) {
				return -1;
			}
		}
	}

	/**
	 * Deletes rootPath + remoteFileName with no separator inserted, so with rootPath "/home/u" a
	 * caller passes "/x.txt" to reach "/home/u/x.txt".
	 */
	public void deleteFile(String remoteFileName) {
		try {
			client.deleteFile(rootPath + remoteFileName);
		} catch (Exception e) {
			e.printStackTrace();
			throw new FTPRuntimeException("ftp删除文件异常",e);
		}
	}

	/**
	 * 描述：列出远程目录下的文件名。
	 * 
	 * @return 目录下的文件名列表，目录不存在时为空列表
	 * 
	 */
	public ArrayList<String> isFolderBe(String remotePath) {
		remotePath = PathToolkit.formatPath4FTP(remotePath);
		ArrayList<String> list = new ArrayList<String>();
		// For "/a/b" this gives folderName "b" and parent "/a"; substring(0, lastIndexOf) needs a
		// '/' in the formatted path, and these calls sit outside the try, so their exceptions are
		// not wrapped.
		String folderName = remotePath.substring(remotePath.lastIndexOf("/") + 1);
		remotePath = remotePath.substring(0, remotePath.lastIndexOf("/"));

		boolean flag = false;
		try {
			remotePath = rootPath + remotePath;
			client.changeDirectory(remotePath + "/");
			// "-a" is sent as the LIST argument so that entries whose names start with a dot are
			// included on servers that accept it.
			FTPFile[] fileList = client.list("-a");
			for (FTPFile file : fileList) {
				if (file.getName().equals(folderName)) {
					flag = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new FTPRuntimeException("ftp判断文件或目录是否存在异常",e);
		}

		// When the folder is not found, the empty list is returned.
		if (flag) {
			try {
				client.changeDirectory(remotePath + "/" + folderName);
				FTPFile[] fileList = client.list("-a");
				for (FTPFile file : fileList) {
					// Type 0 is ftp4j's TYPE_FILE, so only plain files are collected, not
					// subdirectories or links.
					if (file.getType() == 0) {
						list.add(file.getName());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new FTPRuntimeException("ftp判断文件或目录是否存在异常",e);
			}
		}
		return list;
	}

	/**
	 * 描述：判断远程目录或文件是否存在。
	 * 
	 * @return 1 已存在 ， -1 不存在
	 * 
	 */
	public int isFileExist(String remotePath) {
		// Looks for the last path segment by exact name among the parent's entries, so a file and
		// a folder both count; the working directory is left at the parent.
		int num = -1;

		remotePath = PathToolkit.formatPath4FTP(remotePath);
		String folderName = remotePath.substring(remotePath.lastIndexOf("/") + 1);
		remotePath = remotePath.substring(0, remotePath.lastIndexOf("/"));

		remotePath = rootPath + remotePath;
		try {
			client.changeDirectory(remotePath + "/");
			FTPFile[] fileList = client.list("-a");
			for (FTPFile file : fileList) {
				if (file.getName().equals(folderName)) {
					num = 1;
					return num;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new FTPRuntimeException("ftp判断文件或目录是否存在异常",e);
		}
		return num;
	}

	/**
	 * Tries a disconnect that sends QUIT and falls back to disconnect(false) if that throws.
	 * Returns false only when the fallback also fails, and then client stays set. After a
	 * successful QUIT it returns before clearing client, so rootPath is null while the field still
	 * holds the disconnected instance.
	 */
	public boolean closeConnection() {
		if(client == null){
			return true;
		}
		if (client.isConnected()) {
			try {
				client.disconnect(true);
				rootPath = null;
				return true;
			} catch (Exception e) {
				try {
					client.disconnect(false);
				} catch (Exception e1) {
					e1.printStackTrace();
					return false;
				}
			}
			
		}
		// Reached when the client was already disconnected or the fallback disconnect succeeded.
		client = null;
		return true;
		
	}
	
	/**
	 * Collects names of subdirectories (type 1, ftp4j TYPE_DIRECTORY) of remotePath as given and
	 * changes into it. Any error is printed and the entries gathered so far are returned, an empty
	 * list if the failure came before listing.
	 */
	public ArrayList<String> isFolderExist(String remotePath){
		ArrayList<String> list = new ArrayList<String>();
		
		try {
			client.changeDirectory(remotePath);
			FTPFile[] fileList = client.list("-a");
			for (FTPFile file : fileList) {
				if(file.getType() == 1){
					list.add(file.getName());
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return list;
	}
	

	/**
	 * 断点下载，尚未实现，始终返回 null
	 */
	public static DownloadStatus downloadBreakFtp(String remote, String local) {
		return null;
	}
	/**
	 * 断点上传，尚未实现，始终返回 null
	 */
	public static UploadStatus uploadBreakFtp(String remote, String local) {
		return null;
	}
	
	
}
