/*
 * Reads and writes line-oriented data files described by FileFmt resources, handing each record to
 * a message format. getFile evaluates path and name as expressions against the data pool and
 * checks existence and permissions. The parseFile variants inflate compressed files first, then
 * pass each line to IOFParseFmt with the group id set to the line's index. buildFile either
 * formats one record per pool group, joining them with CRLF, or writes the single block produced
 * by a Spring bean, compressing when the FileFmt asks for it. All instances share one static
 * ICompress, created for type G when the class loads.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPool;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IFileFormat;
import com.seltaza.starring.format.IFormat;
import com.seltaza.starring.log.FmtLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.filefmt.FileFmt;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.compress.CompressFactory;
import com.seltaza.starring.util.compress.ICompress;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * <br><b>功能:</b>文件格式化基础类<br>
 * <b>用法：</b><br>
 * 默认所有文件的压缩算法相同，如要修改，请继承本类并重写<code>compress()</code>和<code>uncompress()</code>方法<br>
 */
public class StandardFileFormat implements IFileFormat {

	/**
	 * 默认的压缩模式
	 */
	public static final String COMP_TYPE = "G";

	/**
	 * compress 缺省的压缩模式
	 */
	protected static ICompress compress = null;

	/**
	 * 创建compress压缩模式实例
	 */
	static {
		// Created once when the class loads and shared by every instance and thread.
		compress = CompressFactory.getInstance(COMP_TYPE);
	}

	/**
	 * 缓冲区的缺省大小
	 */
	private static final int BUFFER_SIZE = 256;

	/**
	 * <br><b>功能:</b><br>
	 *    通过文件格式获得文件格式信息
	 * <b>用法: </b><br>
	 * @param fileFmt 文件格式名称
	 * @return 文件格式信息
	 */
	protected FileFmt getFileFmt(String fileFmt) throws BaseException {
		return (FileFmt) PoolOperate.getResData(PoolOperate.FILEFMT, 
		                                        fileFmt);
	}

	/**
	 * <br><b>功能:</b><br>
	 *    通过文件组件获得文件,<br>
	 * <b>用法: </b><br>
	 * 如果文件不存在且不允许创建，则报错<br>
	 * 如果文件存在，但不满足要求的读写权限，则报错。<br>
	 * 
	 * @param fileFmt 文件组件
	 * @param epId 组件编号
	 * @param groupId 组件元素组号
	 * @return file 文件
	 * @param creatable 无该文件是否自动创建
	 * @param readable  该文件是否可读
	 * @param writable  该文件是否可写
	 */
	protected File getFile(FileFmt fileFmt, String epId, int groupId,
			boolean creatable, boolean readable, boolean writable)
			throws BaseException {
		String path = null;
		String name = null;

		// Path and name are expressions evaluated against the given pool and group, so a file's
		// location can depend on transaction data; both results are cast to String.
		path = (String) Expr.calc(fileFmt.getFilePath(), epId, groupId);
		name = (String) Expr.calc(fileFmt.getFilename(), epId, groupId);

		// A null or empty path or name raises 10004 before the file system is touched.
		if (StringTool.isNullOrEmpty(path) || StringTool.isNullOrEmpty(name)) {
			throw new BaseException("10004", new Object[] {
					"FileFmt[" + fileFmt.getName() + "]",
					"path/name is empty" });
		}
		File file = new File(path, name);
		
		// A missing file raises 10301 unless creatable. Creation makes missing parent directories
		// first. A failed mkdirs, or createNewFile returning false or throwing, raises 10302.
		if (!file.exists()) {
			if (!creatable) {
				throw new BaseException("10301", new Object[] {
						"FileFmt[" + fileFmt.getName() + "]:"
						+ path + "/" + name });
			}
			else {
				File pathF = file.getParentFile();
				if(!pathF.exists()){
				   if(!pathF.mkdirs()){
					   throw new BaseException("10302", new Object[] {
								"FileFmt[" + fileFmt.getName() + "]:" 
								+ path});
				   }			   
				}
				try {
					if (!file.createNewFile()) {
						throw new BaseException("10302", new Object[] {
								"FileFmt[" + fileFmt.getName() + "]:"
								+ path + "/" + name });
					}
				}
				catch (IOException e) {
					throw new BaseException("10302", e, new Object[] {
							"FileFmt[" + fileFmt.getName() + "]:"
							+ path + "/" + name });
				}
			}
		}

		// Permission checks run after any creation, so a newly created file is checked too: 10303
		// for read, 10304 for write.
		if (readable) {
			if (!file.canRead()) {
				throw new BaseException("10303", new Object[] {
						"FileFmt[" + fileFmt.getName() + "]:"
						+ path + "/" + name });
			}
		}

		if (writable) {
			if (!file.canWrite()) {
				throw new BaseException("10304", new Object[] {
						"FileFmt[" + fileFmt.getName() + "]:"
						+ path + "/" + name });
			}
		}
		
		return file;
	}

	/**
	 * <br><b>功能:</b><br>
	 *   解析文件
	 * <b>用法: </b><br>
	 * 
	 * @param formatParam 格式化参数
	 * @return 读取的文件长度
	 * @throws BaseException
	 */
	public int parseFile(FormatParam formatParam) throws BaseException {
		FileFmt fformat = null;
		File file = null;
		ByteArrayInputStream in = null;
		BufferedReader bf = null;
		int length = 0;

		try {
			// The FileFmt is found by formatParam's file name, and the file must already exist and
			// be readable.
			fformat = this.getFileFmt(formatParam.getFileName());
			file = this.getFile(fformat, formatParam.getEpId(), formatParam
					.getGroupId(), false, true, false);
			// The format name is set before getFormat so the register returns the message format
			// that the FileFmt names.
			formatParam.setFormatName(fformat.getFileFmtName());
			IFormat format = formatParam.getFormatRegister().getFormat(
					formatParam);

			// A compressed file is loaded whole into memory and inflated; an uncompressed one is
			// streamed. Both are decoded with the platform default charset.
			if (fformat.isCompress()) {
				byte[] data = loadFile(file);
				data = uncompress(data);
				bf = new BufferedReader(new InputStreamReader(
						new ByteArrayInputStream(data)));
			}
			else {
				bf = new BufferedReader(new InputStreamReader(
						new FileInputStream(file)));
			}

			String oneFmt = "";
			int i = 0;
			// Each line, without its terminator, is one record whose group id is its zero-based
			// index; for example, the third line parses into group 2. The result is the sum of
			// what IOFParseFmt returns for each line.
			while ((oneFmt = bf.readLine()) != null) {
				in = new ByteArrayInputStream(oneFmt.getBytes());

				formatParam.setGroupId(i++);
				length += format.IOFParseFmt(in, formatParam);
			}
		}
		catch (BaseException e) {
			// BaseExceptions pass through unchanged. Any other failure becomes 10305, naming the
			// file path, or the requested name if no file was resolved.
			throw e;
		}
		catch (Exception e) {
			if (file == null) {
				throw new BaseException("10305", e, new Object[] { 
				    formatParam.getFileName() });
			}
			else {
				throw new BaseException("10305", e, new Object[] { 
				    file.getPath() });
			}
		}
		finally {
			// Close failures are ignored so they cannot replace the exception or result already
			// produced.
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
				}
			}
			if (bf != null) {
				try {
					bf.close();
				}
				catch (IOException e) {
				}
			}
		}
		return length;
	}

	/**
	 * <br><b>功能:</b><br>
	 *   组装文件
	 * <b>用法: </b><br>
	 * 
	 * @param formatParam 基础的格式参数
	 * @return 文件路径
	 * @throws BaseException
	 */
	public String buildFile(FormatParam formatParam) throws BaseException {
		FileFmt fformat = null;
		File file = null;
		FileOutputStream out = null;

		try {
			fformat = this.getFileFmt(formatParam.getFileName());
			// Here the file is created when absent and must be both readable and writable.
			file = this.getFile(fformat, formatParam.getEpId(), formatParam
					.getGroupId(), true, true, true);
			formatParam.setFormatName(fformat.getFileFmtName());
			IFormat format = formatParam.getFormatRegister().getFormat(
					formatParam);
			Format fmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, 
			                                             fformat.getFileFmtName());
			// Records come from the pool of the transaction id held in DtaInfo, not formatParam's
			// epId. The size of the list stored under the format's element name sets how many
			// groups are built.
			DataPool dp = DataPoolManager.getEpById(DtaInfo.getInstance()
					.getTpId());
			List<CompSDO> list = (List<CompSDO>) dp.getElementTable().get(
					fmt.getElemName());
			int size = list.size();
			byte[] data = null;
			String fileContent = "";
			// Each group's bytes are decoded with the default charset and followed by CRLF. Two
			// groups yielding A and B give A\r\nB\r\n, trailing separator included.
			for (int i = 0; i < size; i++) {
				formatParam.setGroupId(i);
				data = format.IOFBuildFmt(formatParam);
				String str = new String(data);
				fileContent = fileContent + str + "\r\n";
			}

			if (fformat.isCompress()) {
				data = compress(fileContent.getBytes());
			}
			else {
				data = fileContent.getBytes();
			}

			// The stream truncates any existing file, so the new content fully replaces the old.
			out = new FileOutputStream(file);
			out.write(data);
			out.flush();
		}
		catch (BaseException e) {
			throw e;
		}
		catch (Exception e) {
			// Failures other than BaseException become 10305, naming the file path, or
			// formatParam's format name if no file was resolved.
			if (file == null) {
				throw new BaseException("10305", e, new Object[] { 
				    formatParam.getFormatName() });
			}
			else {
				throw new BaseException("10305", e, new Object[] { file.getPath() });
			}
		}
		finally {
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e) {
				}
			}
		}
		return file.getPath();
	}

	/**
	 * <br><b>功能:</b><br>
	 *     解析文件 
	 * <b>用法: </b><br>
	 * 从配置文件上得到bean，然后使用该bean进行更具体的解析
	 * 
	 * @param tpId 组件编号
	 * @param svcName 当前服务名称
	 * @param fileFmtName 文件格式名
	 * @return 读取的文件字节长度
	 * @throws BaseException
	 */
	public int parseFile(String tpId, String svcName, String fileFmtName)
			throws BaseException {
		FileFmt fformat = null;
		File file = null;
		InputStream in = null;
		BufferedReader bf = null;
		int length = 0;

		try {
			fformat = this.getFileFmt(fileFmtName);
			// Group 0 is used only to evaluate path and name; the file must exist and be readable.
			file = this.getFile(fformat, tpId, 0, false, true, false);

			String beanName = fformat.getFmtBeanName();
			// The message format is the Spring bean named by the FileFmt. It gets a fresh
			// FormatParam built around the pool id, with a type-1 file log for the service.
			IFormat format = (IFormat) SpringUtil.getBean(beanName);

			FormatParam formatParam = new FormatParam();
			formatParam.setEpId(tpId);
			formatParam.setGroupId(0);
			formatParam.setFormatName(fileFmtName);
			formatParam.setLogger(new FmtLog(1, svcName,
			        fileFmtName));
			formatParam.setSerialization(new StandardSerialization());

			// A Format resource is attached only when the FileFmt names one; otherwise no Format
			// is set.
			if (!StringTool.isNullOrEmpty(fformat.getFileFmtName())) {
				Format fmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, 
				                                             fformat.getFileFmtName());
				formatParam.setFormat(fmt);
			}

			if (fformat.isCompress()) {
				byte[] data = loadFile(file);
				data = uncompress(data);
				bf = new BufferedReader(new InputStreamReader(
						new ByteArrayInputStream(data)));

			}
			else {
				bf = new BufferedReader(new InputStreamReader(
						new FileInputStream(file)));
			}

			String oneFmt = "";
			int i = 0;
			// Lines map to groups as in the FormatParam variant: line n parses into group n-1, and
			// return values are summed.
			while ((oneFmt = bf.readLine()) != null) {
				in = new ByteArrayInputStream(oneFmt.getBytes());

				formatParam.setGroupId(i++);
				length += format.IOFParseFmt(in, formatParam);
			}
		}
		catch (BaseException e) {
			throw e;
		}
		catch (Exception e) {
			if (file == null) {
				throw new BaseException("10305", e, new Object[] { fileFmtName });
			}
			else {
				throw new BaseException("10305", e, new Object[] { 
				    file.getPath() });
			}
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e1) {
				}
			}
			if (bf != null) {
				try {
					bf.close();
				}
				catch (IOException e1) {
				}
			}
		}
		return length;
	}

	/**
	 * <br><b>功能:</b><br> 
	 *    组装文件  
	 * <b>用法: </b><br>
	 * 从配置文件上得到bean，然后使用该bean进行更具体的组装
	 * 
	 * @param tpId 组件编号
	 * @param svcName 当前交易名称
	 * @param fileFmtName 文件格式名称
	 * @return 文件路径
	 * @throws BaseException
	 */
	public String buildFile(String tpId, String svcName, String fileFmtName)
			throws BaseException {
		FileFmt fformat = null;
		File file = null;
		FileOutputStream out = null;

		try {
			fformat = this.getFileFmt(fileFmtName);
			file = this.getFile(fformat, tpId, 0, true, true, true);

			String beanName = fformat.getFmtBeanName();
			IFormat format = (IFormat) SpringUtil.getBean(beanName);

			FormatParam formatParam = new FormatParam();
			formatParam.setEpId(tpId);
			formatParam.setGroupId(0);
			formatParam.setFormatName(fileFmtName);
			formatParam.setSerialization(new StandardSerialization());

			if (!StringTool.isNullOrEmpty(fformat.getFileFmtName())) {
				Format fmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, 
				                                             fformat.getFileFmtName());
				formatParam.setFormat(fmt);
			}

			// The bean is called once, and its whole output becomes the file content, with no
			// per-group loop or line separators.
			byte[] data = format.IOFBuildFmt(formatParam);
			if (fformat.isCompress())
				data = compress(data);

			out = new FileOutputStream(file);
			out.write(data);
			out.flush();
		}
		catch (BaseException e) {
			throw e;
		}
		catch (Exception e) {
			if (file == null) {
				throw new BaseException("10305", e, new Object[] { fileFmtName });
			}
			else {
				throw new BaseException("10305", e, new Object[] { 
				    file.getPath() });
			}
		}
		finally {

			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e) {
				}
			}
		}

		return file.getPath();
	}

	/**
	 * <br><b>功能:</b><br> 
	 *     压缩字节
	 * <b>用法: </b><br>
	 * 
	 * @param data 需要压缩的字节
	 * @return 压缩后的字节
	 */
	protected byte[] compress(byte[] data) throws BaseException {
		// Delegates to the shared static compressor, so every instance uses the same algorithm
		// unless a subclass overrides this.
		return compress.compressByte(data);
	}

	/**
	 * <br><b>功能:</b><br>  
	 *    解压缩字节
	 * <b>用法: </b><br>
	 * 
	 * @param data 需要解压的数据
	 * @return 解压后的字节
	 */
	protected byte[] uncompress(byte[] data) throws BaseException {
		// Must reverse compress, because the parseFile variants read files in the form the
		// buildFile variants write them.
		return compress.deCompressByte(data);
	}

	/**
	 * <br><b>功能:</b><br> 
	 *    装载文件
	 * <b>用法: </b><br>
	 * 
	 * @param file 装载的文件
	 * @return 存在文件的二进制字节数据
	 * @throws Exception
	 */
	private byte[] loadFile(File file) throws Exception {
		// Reads the whole file into memory in 256-byte chunks until read reports end of file. The
		// stream is closed even when reading fails.
		FileInputStream input = new FileInputStream(file);
		byte[] buffer = new byte[BUFFER_SIZE];
		ByteArrayOutputStream store = new ByteArrayOutputStream();
		int len;

		try {
			while ((len = input.read(buffer)) > 0) {
				store.write(buffer, 0, len);
			}
			return store.toByteArray();
		}
		finally {
			if (input != null) {
				input.close();
			}
		}
	}

}
