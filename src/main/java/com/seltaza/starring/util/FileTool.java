/*
 * Wraps `java.io.File` and `java.nio.file.Files` for creating, writing, deleting, copying and
 * listing files. Creating and writing call `fileProber` first so missing parent directories are
 * made. Every copy method funnels into the private recursive `copy`, which merges into existing
 * directories and overwrites same-named files. I/O exceptions become `BaseException` codes, while
 * operations that only report success return the boolean from `File`.
 */
package com.seltaza.starring.util;

import com.seltaza.starring.exception.BaseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * 文件与目录操作工具
 */
public class FileTool {

	/**
	 * 判断文件或目录是否存在
	 */
	public static boolean isFileExist(String path) {
		// A null path gives false here instead of the `NullPointerException` that `new File(null)`
		// would throw.
		return path != null && new File(path).exists();
	}

	/**
	 * 确保文件的上级目录存在
	 */
	public static void fileProber(File file) {
		// Resolving to an absolute path first means a bare name such as "a.txt" still has a
		// parent, the working directory.
		File parent = file.getAbsoluteFile().getParentFile();
		// If `mkdirs` fails, the later open or create of the file reports the error.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
	}

	/**
	 * 设置文件或目录为所有用户可读写
	 */
	public static void setDirReadableAndWritabl(File file) {
		// The second argument false grants the permission to all users, not just the owner.
		file.setReadable(true, false);
		file.setWritable(true, false);
	}

	/**
	 * 创建文件或目录，已存在时不做处理
	 * @param isFile true 创建文件(连同上级目录)，false 创建目录
	 */
	public static boolean createFile(File file, boolean isFile) {
		// Any existing path counts as success, even a directory when a file was requested.
		if (file.exists()) {
			return true;
		}
		if (!isFile) {
			return file.mkdirs();
		}
		fileProber(file);
		try {
			// Returns false if the file appeared between the `exists` check and this call.
			return file.createNewFile();
		} catch (IOException e) {
			throw new BaseException("10302", e, new Object[] { file.getPath() });
		}
	}

	public static boolean createFile(String path, boolean isFile) {
		return createFile(new File(path), isFile);
	}

	/**
	 * 将文本按 UTF-8 写入文件(覆盖)，上级目录不存在时创建
	 */
	public static void writeFile(File file, String content) {
		// A null content writes zero bytes, which still empties an existing file.
		writeFile(file, content == null ? new byte[0] : content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 将字节写入文件(覆盖)，上级目录不存在时创建
	 */
	public static void writeFile(File file, byte[] data) {
		fileProber(file);
		OutputStream out = null;
		try {
			// Opening without append truncates any existing content before writing.
			out = new FileOutputStream(file);
			out.write(data);
			out.flush();
		} catch (IOException e) {
			throw new BaseException("10304", e, new Object[] { file.getPath() });
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 删除文件
	 */
	public static boolean delFile(File file) {
		// False both when the file is missing and when deletion fails, e.g. for a non-empty
		// directory.
		return file.exists() && file.delete();
	}

	/**
	 * 递归删除目录(或文件)
	 */
	public static boolean deleteDir(File dir) {
		if (!dir.exists()) {
			return false;
		}
		// `listFiles` is null for a plain file, so recursion ends there. Children go first because
		// a directory must be empty to delete, and only the top-level result is returned.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteDir(f);
			}
		}
		return dir.delete();
	}

	public static boolean deleteDir(String path) {
		return deleteDir(new File(path));
	}

	/**
	 * 删除文件或目录(目录递归删除)
	 */
	public static boolean DeleteFolder(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		return file.isFile() ? file.delete() : deleteDir(file);
	}

	/**
	 * 复制文件或目录(目录递归复制，合并到已有目录，同名文件覆盖)
	 */
	private static void copy(File src, File dest) {
		try {
			if (src.isDirectory()) {
				// On an existing directory this does nothing, so the copy merges into it.
				dest.mkdirs();
				File[] files = src.listFiles();
				if (files != null) {
					for (File f : files) {
						copy(f, new File(dest, f.getName()));
					}
				}
			} else {
				fileProber(dest);
				// `REPLACE_EXISTING` lets a repeated copy overwrite the earlier file instead of
				// failing.
				Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			// The error reports the destination path even when reading the source failed.
			throw new BaseException("10304", e, new Object[] { dest.getPath() });
		}
	}

	/**
	 * 将 srcDir 下的各文件复制到 destDir 下，文件名不变；不存在的文件跳过
	 */
	public static void FileCopy(String srcDir, String destDir, String[] fileNames) {
		if (fileNames == null) {
			return;
		}
		for (String name : fileNames) {
			if (StringTool.isNullOrEmpty(name)) {
				continue;
			}
			File src = new File(srcDir, name);
			if (src.exists()) {
				copy(src, new File(destDir, name));
			}
		}
	}

	/**
	 * 将各文件或目录(连同自身名称)复制到目录 destDir 下；空路径及不存在的路径跳过
	 */
	public static void copyFileToDir(String destDir, String[] paths) {
		// The destination is created before the loop, even if every path is skipped.
		new File(destDir).mkdirs();
		for (String path : paths) {
			if (StringTool.isNullOrEmpty(path)) {
				continue;
			}
			File src = new File(path);
			if (src.exists()) {
				// `getName` keeps only the last segment, so "/a/b/conf" lands as destDir/conf.
				copy(src, new File(destDir, src.getName()));
			}
		}
	}

	/**
	 * 将文件复制到目录 destDir 下并命名为 newName，newName 为空时沿用原名
	 */
	public static void copyFileToDir(String destDir, File file, String newName) {
		if (!file.exists()) {
			throw new BaseException("10301", new Object[] { file.getPath() });
		}
		String name = StringTool.isNullOrEmpty(newName) ? file.getName() : newName;
		copy(file, new File(destDir, name));
	}

	/**
	 * 将目录 fromDir 下的全部内容复制到目录 destDir 下
	 */
	public static void copyFileFromDir(String destDir, String fromDir) {
		File from = new File(fromDir);
		if (!from.isDirectory()) {
			throw new BaseException("10301", new Object[] { fromDir });
		}
		// Copying the directory itself onto `destDir` merges its children directly there, without
		// a nested folder.
		copy(from, new File(destDir));
	}

	/**
	 * 将目录 srcDir(连同自身名称)复制到目录 destDir 下，srcDir 不存在时不做处理
	 */
	public static void copyDir(String destDir, String srcDir) {
		File src = new File(srcDir);
		if (src.exists()) {
			copy(src, new File(destDir, src.getName()));
		}
	}

	/**
	 * 按最后修改时间从早到晚(同时按名称)排列目录下的条目
	 */
	private static String[] order(String path, boolean dirOnly) {
		// `listFiles` is null when the path is not a directory or cannot be read, giving an empty
		// array.
		File[] files = new File(path).listFiles();
		if (files == null) {
			return new String[0];
		}
		List<File> list = new ArrayList<File>();
		for (File f : files) {
			if (dirOnly ? f.isDirectory() : f.isFile()) {
				list.add(f);
			}
		}
		File[] arr = list.toArray(new File[list.size()]);
		Arrays.sort(arr, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				// Equal timestamps fall back to name order, so "b.log" and "a.log" with the same
				// time list a.log first.
				int c = Long.compare(f1.lastModified(), f2.lastModified());
				return c != 0 ? c : f1.getName().compareTo(f2.getName());
			}
		});
		String[] ret = new String[arr.length];
		for (int i = 0; i < arr.length; i++) {
			// `getPath` keeps the given prefix, so a relative input yields relative results.
			ret[i] = arr[i].getPath();
		}
		return ret;
	}

	/**
	 * @return 目录下各子目录的路径，按修改时间从早到晚
	 */
	public static String[] orderDirByDate(String path) {
		return order(path, true);
	}

	/**
	 * @return 目录下各文件的路径，按修改时间从早到晚
	 */
	public static String[] orderByDate(String path) {
		return order(path, false);
	}
}
