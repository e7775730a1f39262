/*
 * Reads a whole translation table into the byte array `table`, all inside the constructor. The
 * constructor tries a plain file first, then a classpath resource. An I/O failure while reading
 * becomes a `BaseException`, and the stream is closed whatever happens.
 */
package com.seltaza.starring.tool;

import com.seltaza.starring.exception.BaseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * GBK/EBCDIC 转换工具：持有工程或 DTA 的转译表 ebcd2gbk.dat，用于交易过程中的转换。
 * <p>
 * 转译表先按文件路径读取；文件不存在时按 classpath 资源读取（如 /ebcd2gbk.dat）；
 * 两者都没有时转译表为空。文件存在但读取失败时抛出 10408。
 */
public class EbcdicGbkTool implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 转译表来源
	 */
	private String path;

	/**
	 * 转译表内容
	 */
	private byte[] table = new byte[0];

	/**
	 * @param path 转译表文件路径或 classpath 资源名
	 */
	public EbcdicGbkTool(String path) {
		this.path = path;
		InputStream in = null;
		try {
			File file = new File(path);
			// `isFile` rather than `exists`, so a directory with that name falls through to the
			// classpath lookup.
			if (file.isFile()) {
				in = new FileInputStream(file);
			} else {
				in = EbcdicGbkTool.class.getResourceAsStream(path);
			}
			// A null stream means neither source exists, so `table` stays the empty array, never
			// null.
			if (in != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int len;
				// Reads 4096-byte chunks until -1; table size is unbounded.
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				this.table = out.toByteArray();
			}
		} catch (IOException e) {
			throw new BaseException("10408", e, new Object[] { path });
		} finally {
			// Closing in `finally` releases the stream on failure too; a close error is printed,
			// not thrown, so it cannot replace the result.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
