/*
 * Builds and parses the fixed 410-byte header that precedes each file block, reads and writes file
 * bytes, and maps transfer file names into a send or receive directory under the work directory.
 * buildHeadBuf pads each field with bufAppend to a fixed UTF-8 byte width. readHead fills a
 * 410-byte array from a stream through fsReadBytes, and buildRecDataParam slices that array back
 * into a DataParamREC at fixed byte positions. makeFile, creatSendFile and creatReciveFile resolve
 * names against recvPath and sendPath, which setRecvPath and setSendPath can replace. Other
 * helpers delete trees, release streams and turn numbers into zero-padded digit bytes.
 */
package com.seltaza.starring.file.util;

import com.seltaza.starring.log.BaseLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;

/**
 * 当前类的功能描述：文件处理工具
 *
 */
public class FileUtil
{
    /**
     * Byte width of the file name field; a name whose UTF-8 form is longer makes buildHeadBuf
     * throw.
     */
    private int FILENAMELEN = 255;

    /**
     * Width of each decimal number field (file length, offset, data length) and of the array
     * convertLong returns; eleven digits hold values up to 99999999999.
     */
    private int LENLEN = 11;

    private int FLAGLEN = 3;

    /**
     * Width of the reserved field, which buildHeadBuf fills with sixteen '0' characters.
     */
    private int KEEPSTRLEN = 16;
    
    private int TASKNOLEN = 64;
    
    private int FILESIGN = 32;

    /**
     * Total header size: a one-character flag plus 255+11+3+11+11+6+16+32+64 field bytes gives
     * 410, and readHead requires all of them.
     */
    private final int PACK_HEAD_LEN = 410;

    // 接收文件目录。
    private String recvPath = SysUtil.getWorkDir() + File.separator
        + "file" + File.separator + "recvPath" + File.separator;

    // 发送文件目录。
    private String sendPath = SysUtil.getWorkDir() + File.separator
        + "file" + File.separator + "sendPath" + File.separator;

    /**
     * 生成指定长度的'\0'数组
     * 
     * @param len char数组长度
     * @return 生成的'\0'数组
     */
    public char[] getNullChar(int len)
    {
        // Zero returns null rather than an empty array; a negative length reaches new char[] and
        // throws NegativeArraySizeException.
        if (len == 0)
        {
            return null;
        }
        
        char[] chars = new char[len];
        
        for (int i = 0; i < len; i++)
        {
            chars[i] = '\0';
        }
        
        return chars;
    }

    /**
     * StringBuffer添加字符串方法。
     * 
     * @param sb StringBuffer实例。
     * @param str 待添加字符串。
     * @param len 总长（不足补'\0'）。
     * @return 添加结果。
     * @throws Exception 异常。
     */
    public boolean bufAppend(StringBuffer sb, String str, int len)
        throws Exception
    {
        // The text is appended before its length is checked, so on a false return the overlong
        // value is already in sb; buildHeadBuf throws in that case and discards the buffer.
        sb.append(str);
        
        // The shortfall is counted in UTF-8 bytes, the same encoding buildHeadBuf uses. For
        // example, "1024" with len 11 appends seven '\0'.
        int fillLen = len - str.getBytes("UTF-8").length;
        
        // 长度恰好为预设长度时无需补位,getNullChar(0)返回null
        if(fillLen == 0)
        {
        	return true;
        }
        
        //防止字符串比预设长度长,为负数
        if (fillLen < 0)
        {
            return false;
        } 
        else
        {
            // Each '\0' encodes to one UTF-8 byte, so padding by the byte shortfall gives exactly
            // len bytes once sb is encoded, even when str holds multi-byte characters.
            sb.append(getNullChar(fillLen), 0, fillLen);
            return true;
        }
    }

    /**
     * 获取文件大小。
     * 
     * @param fileName 文件名。
     * @return 文件大小。
     */
    public long getFileLen(String fileName)
    {
        File f = new File(fileName);
        
        // File.length returns 0 for a file that does not exist, so a missing file reads the same
        // as an empty one here.
        return f.length();
    }

    /**
     * 读取文件块。
     * 
     * @param fileName 文件名。
     * @param buf 读取内容。
     * @param offset 读取位置。
     * @param len 读取长度。
     * @return 读取长度。
     * @throws Exception 文件操作异常。
     */
    public int readFileBuf(String fileName, byte[] buf, long offset, int len)
        throws Exception
    {
        // Reads one block: skip moves to offset, then a single read fills at most len bytes, so
        // the count can be smaller than len, or -1 when offset is at or past the end.
        FileInputStream in = new FileInputStream(fileName);
        
        in.skip(offset);
        
        int num = in.read(buf, 0, len);
        
        in.close();
        
        return num;
    }
    /**
     * Reads a whole file into one array sized from file.length(); a file over Integer.MAX_VALUE
     * bytes gives null after a console message instead of an exception.
     */
    public byte[] readFileBuf(File file) throws IOException {
        long fileSize = file.length();
        if (fileSize > Integer.MAX_VALUE) {
            System.out.println("file too big...");
            return null;
        }
        FileInputStream fileIn = new FileInputStream(file);
        byte[] buffer = new byte[(int) fileSize];
        
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked, so the loop advances offset until the array is
        // full or read returns -1 at end of file.
        while (offset < buffer.length
        && (numRead=fileIn.read(buffer, offset, buffer.length-offset)) >= 0) {
            offset += numRead;
        }
        
        // 确保所有数据均被读取
        if (offset != buffer.length) {
            // A file that shrank after its length was taken ends the loop early and lands here.
            throw new IOException("Could not completely read file "+file.getName());
        }
        
        fileIn.close();
        return buffer;
    }
    /**
     * 构建文件头。
     * 
     * @param fileName 文件名。
     * @param flag 传输标识。
     * @param fileLen 文件长度。
     * @param offset 偏移量。
     * @param dataLen 数据长度。
     * @return 返回文件头数据流。
     * @throws Exception 异常。
     */
    public byte[] buildHeadBuf(String fileName, String flag, long fileLen,
        long offset, int dataLen) throws Exception
    {
        // Fills every option flag with "0" and the signature and task number with one space, each
        // then padded to its width like any other value.
        return buildHeadBuf(fileName, flag, fileLen, offset, dataLen, "0", "0", "0", "0", " ", 
            "0", "0", " ");
    }
    public byte[] buildHeadBuf(String fileName, String flag, long fileLen,
        long offset, int dataLen, String ispwd,
        String issign, String iscompress, String isspeedlimit, String fileSign, 
        String iscontinue, String isrebuild, String taskNo) throws Exception
    {
        // 文件的拆分打包, 文件全名, 最大长度255。
        String basename = fileName;

        StringBuffer sb = new StringBuffer();

        // The flag is appended without padding, so its length sets where every later field starts;
        // a one-character flag gives the 410-byte layout.
        sb.append(flag);
        
        // Every value must fit its width. A name, signature or task number longer than its width
        // is rejected; for the other fields a longer value makes the header longer than 410 bytes.
        if (!bufAppend(sb, basename, FILENAMELEN))
        {
            throw new Exception("File name too long");
        }
        
        bufAppend(sb, Long.toString(fileLen), LENLEN);
        
        // The command field is always the constant "000", whatever the caller passes.
        bufAppend(sb, "000", FLAGLEN); // 命令标示

        bufAppend(sb, Long.toString(offset), LENLEN);
        
        bufAppend(sb, Integer.toString(dataLen), LENLEN);
        
        bufAppend(sb, ispwd, 1);
        bufAppend(sb, issign, 1);
        bufAppend(sb, iscompress, 1);
        bufAppend(sb, isspeedlimit, 1);
        bufAppend(sb, iscontinue, 1);
        bufAppend(sb, isrebuild, 1);
        
        bufAppend(sb, "0000000000000000", KEEPSTRLEN); // keep

        if (!bufAppend(sb, fileSign, FILESIGN))
        {
            throw new Exception("File sign too long");
        }
        if (!bufAppend(sb, taskNo, TASKNOLEN))
        {
            throw new Exception("Task number too long");
        }
        // Encoding as UTF-8 matches the byte counts bufAppend used, so field positions are fixed
        // in bytes, not characters.
        return sb.toString().getBytes("UTF-8");
    }

    /**
     * 转换传输对象。
     * 
     * @param in 传输对象数组。
     * @return 转换结果。
     */
    public DataParamREC buildRecDataParam(byte[] in)
    {
        if (null == in || in.length <= 0)
        {
            System.out.println("");
        }
        byte[] by = in;
        
        // Reads fixed byte positions: type 0, name 1-255, file length 256-266, code 267, comp 268,
        // crc 269, offset 270-280, data length 281-291, six option bytes 292-297, data CRC
        // 298-302, file CRC 303-313, signature 314-345 and task number 346-409.
        DataParamREC data = new DataParamREC();
        
        byte[] type=new byte[1];
        System.arraycopy(by, 0, type, 0, 1);
    	data.setType(readChar(type));
    	
    	byte[] fileName = new byte[255];
    	System.arraycopy(by, 1, fileName, 0, 255);
    	// readSring stops at the first zero byte, so the '\0' padding is dropped; "a.txt" followed
    	// by 250 zeros gives "a.txt".
    	data.setFileName(readSring(fileName));
    	
    	byte[] fileLen = new byte[11];
        System.arraycopy(by, 256, fileLen, 0, 11);
	    data.setFileLen(readLong(fileLen));

    	byte[] code = new byte[1];
	    System.arraycopy(by, 267, code, 0, 1);
    	data.setCode(readChar(code));
    	
    	byte[] comp = new byte[1];
        System.arraycopy(by, 268, comp, 0, 1);
        data.setComp(readChar(comp));
        
        byte[] crc = new byte[1];
        System.arraycopy(by, 269, crc, 0, 1);
        data.setCrc(readChar(crc));

        byte[] fileOffset = new byte[11];
        System.arraycopy(by, 270, fileOffset, 0, 11);
        data.setFileOffset(readLong(fileOffset));
        
        byte[] dataLen = new byte[11];
        System.arraycopy(by, 281, dataLen, 0, 11);
        data.setDataLen(readLong(dataLen));
        
        byte[] ispwd = new byte[1];
    	System.arraycopy(by, 292, ispwd, 0, 1);
    	data.setIspwd(readChar(ispwd));
    	
    	byte[] issign = new byte[1];
    	System.arraycopy(by, 293, issign, 0, 1);
    	data.setIssign(readChar(issign));
    	
    	byte[] iscompress = new byte[1];
    	System.arraycopy(by, 294, iscompress, 0, 1);
    	data.setIscompress(readChar(iscompress));
    	
    	byte[] isspeedlimit = new byte[1];
    	System.arraycopy(by, 295, isspeedlimit, 0, 1);
    	data.setIsspeedlimit(readChar(isspeedlimit));
    	
    	byte[] iscontinue = new byte[1];
    	System.arraycopy(by, 296, iscontinue, 0, 1);
    	data.setIscontinue(readChar(iscontinue));
    	
    	byte[] isrebuild = new byte[1];
    	System.arraycopy(by, 297, isrebuild, 0, 1);
    	data.setIsrebuild(readChar(isrebuild));
    	
    	byte[] dataCrc = new byte[5];
    	System.arraycopy(by, 298, dataCrc, 0, 5);
    	data.setDataCrc(readSring(dataCrc));
    	
    	byte[] fileCrc = new byte[11];
    	System.arraycopy(by, 303, fileCrc, 0, 11);
    	data.setFileCrc(readSring(fileCrc));
    	
    	byte[] fileSign = new byte[32];
    	System.arraycopy(by, 314, fileSign, 0, 32);
    	data.setFileSign(readSring(fileSign));
    	
    	byte[] taskNo = new byte[64];
    	System.arraycopy(by, 346, taskNo, 0, 64);
    	data.setTaskNo(readSring(taskNo));
    	
        return data;
    }
    
    /**
     * Decodes with the platform default charset and returns the first char; a zero byte gives
     * '\0', and an empty array throws StringIndexOutOfBoundsException.
     */
    public char readChar(byte[] by){
	
		String str = new String(by);
		char ret = str.charAt(0);
		
		return ret;
	
	}
    
	/**
	 * Parses the digits before the first zero byte. For 31 30 32 34 00 the prefix "1024" gives
	 * 1024; a leading zero byte gives 0. Non-digits are stripped first, so "-5" reads as 5, and a
	 * prefix with no digits leaves "" which Long.parseLong rejects with NumberFormatException.
	 */
	public long readLong(byte[] by){
	    
		byte t = 0;
	
		int i = 0;
	
		for (i = 0; i < by.length; i++) {
	
		if (t == by[i]) {
	
			break;
	
		}
	
		}
	
		long ret = 0;
	
		if (i > 0) {
	
			byte[] byt = new byte[i];
	
			System.arraycopy(by, 0, byt, 0, i);
	
			String str = new String(byt);
	
			str = str.replaceAll("[^0-9]", "");
	
			ret = Long.parseLong(str);
	
		}
	
		return ret;
	
	}	
	/**
	 * Same zero-byte scan as readLong, but the prefix is decoded as UTF-8 text; a leading zero
	 * byte or an empty array gives "".
	 */
	public String readSring(byte[] by){
	    
		byte t = 0;
	
		int i = 0;
	
		for (i = 0; i < by.length; i++) {
	
		if (t == by[i]) {
	
			break;
	
		}
	
		}
	
		String str = "";
	
		if (i > 0) {
	
			byte[] byt = new byte[i];
	
			System.arraycopy(by, 0, byt, 0, i);
	
			try {
	
			str = new String(byt, "UTF-8");
	
			} catch (UnsupportedEncodingException e) {
	
			str = new String(byt);
	
			}
	
		}
	
		return str;
	
	}	
    
    
    
    /**
     * 读取文件头。
     * 
     * @param in 数据流。
     * @return 返回文件头。
     * @throws Exception 异常处理。
     */
    public byte[] readHead(InputStream in) throws Exception
    {
        // Blocks until all 410 bytes arrive or the stream ends, because fsReadBytes keeps asking
        // for the remainder after each short read.
        byte[] by = new byte[PACK_HEAD_LEN];
        
        // A stream that ends or fails before the whole header arrives raises a SocketException,
        // as a dropped connection does.
        if (fsReadBytes(in, by, PACK_HEAD_LEN) < PACK_HEAD_LEN)
        {
            throw new SocketException("Incomplete file head");
        }
        
        return by;
    }

    /**
     * 从通道去数据到缓冲区。
     * 
     * @param in 数据流。
     * @param buf buf。
     * @param len 读取字节数。
     * @return 读取结果。
     * @throws Exception 异常处理
     */
    public int fsReadBytes(InputStream in, byte[] buf, int len)
        throws Exception
    {
        // 从指定通道读数据到缓冲池, 返回数据的实际长度, 超时错误除外
        int recNum = 0;
        int recLen = 0;
        // Returns how many bytes landed in buf[0, len). Each read continues at recNum, so short
        // reads are joined; end of stream or any read exception ends the loop and the partial
        // count is returned instead of an exception, so callers such as readHead must compare it
        // with len.
        try
        {
            while (recNum < len)
            {
                // recLen serves first as the write position in buf, then as the count that read
                // returns.
                recLen = recNum;
                
                recLen = in.read(buf, recLen, len - recLen);
                
                if (recLen < 0)
                {
                    throw new Exception("Connection reset by peer");
                }
                recNum = recNum + recLen;
            }
        }
        catch (Exception e)
        {
        }
        
        return recNum;
    }

    /**
     * 根据文件名创建文件。
     * 
     * @param fileName 文件名。
     * @param isRecive true 表示接收，false表示发送。
     * @return 创建的文件。
     */
    public File makeFile(String fileName, boolean isRecive)
    {
        // A null or empty name gives null, as does any name with a ".." segment between slashes or
        // backslashes.
        if (fileName == null || fileName.length() <= 0)
        {
            return null;
        }

        if (hasParentSegment(fileName))
        {
            return null;
        }

        File file = null;
        
        // Receive names may use either slash; each becomes File.separatorChar before the parent
        // directories under recvPath are made. On a system using '\' the name "a/b.txt" becomes
        // recvPath + "a\b.txt" once recvPath + "a" exists.
        if (isRecive)
        {
            StringBuffer buff = new StringBuffer(fileName.length());
            for (int i = 0; i < fileName.length(); i++)
            {
                char ind = fileName.charAt(i);
                
                if (ind == '\\' || ind == '/')
                {
                    ind = File.separatorChar;
                }
                buff.append(ind);
            }
            fileName = buff.toString();
            String filePath = recvPath + fileName;
            // The parent is everything before the last separator; for a bare name such as "b.txt"
            // it is recvPath without its trailing separator.
            if (createDir(filePath.substring(0, filePath
                .lastIndexOf(File.separator))))
            {
                file = new File(recvPath  + fileName);
            }
            else
            {
                return null;
            }
        }
        else
        {
            // Send names are used as given, with no separator conversion and no directory
            // creation.
            String filePath = sendPath + fileName;
            file = new File(filePath);
        }
        
        return file;
    }

    /**
     * 判断文件名中是否含有上级目录("..")。
     * 
     * @param name 文件名。
     * @return true 表示含有上级目录。
     */
    private boolean hasParentSegment(String name)
    {
        // Splits on both '/' and '\', so "a/../b" and "a\..\b" are both caught, while "..a" is an
        // ordinary segment and passes.
        for (String part : name.split("[\\\\/]"))
        {
            if ("..".equals(part))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建文件，传输路径。
     * 
     * @param dir 文件路径。
     * @return 创建工具。
     */
    public boolean createDir(String dir)
    {
        try
        {
            File file = new File(dir);
            
            // Returns true when anything already exists at dir, even a regular file; otherwise the
            // result of mkdirs.
            if (file.exists())
            {
                return true;
            }
            else
            {
                return file.mkdirs();
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * 创建发送路径和接收路径。
     * 
     * @return true 表示创建成功。
     */
    public boolean createDir()
    {
        // The mkdirs results are not checked, so true means only that no exception occurred.
        try
        {
            File sFile = new File(sendPath);
            
            File rFile = new File(recvPath);
            
            if (!sFile.exists())
            {
                sFile.mkdirs();
            }
            
            if (!rFile.exists())
            {
                rFile.mkdirs();
            }
            
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * 创建发送文件。
     * 
     * @return file
     * @param fileName 文件名称。
     */
    public File creatSendFile(String fileName)
    {
        // Send files must already exist; a rejected name or a missing file gives null.
        File file = makeFile(fileName, false);
        
        if (file == null || !file.exists())
        {
            file = null;
        }
        
        return file;
    }

    /**
     * 创建接收文件。
     * 
     * @param fileName 文件名称。
     * @param len 文件长度。
     * @return 文件。
     */
    public File creatReciveFile(String fileName, long len)
    {
        // Any existing file is deleted and a new one is preallocated to len bytes through
        // RandomAccessFile.setLength, so blocks can later be written at their offsets. A null from
        // makeFile makes file.delete() throw, which the catch logs and turns into a null result.
        File file = makeFile(fileName, true);
        
        try
        {
            file.delete();
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            raf.setLength(len);
            raf.close();
        }
        catch (Exception e)
        {
            e.printStackTrace(BaseLog.getExpOut());
            
            file = null;
        }
        
        return file;
    }

    /**
     * 写文件.
     * 
     * @param fileName 文件名。
     * @param buf 数据。
     * @param offset 位置。
     * @param len 长度。
     * @throws Exception 写文件异常处理
     */
    public void writeFileBuf(String fileName, byte[] buf, int offset, int len)
        throws Exception
    {
        // FileOutputStream opens without append, so each call truncates the file and leaves only
        // buf[offset, offset+len); offset indexes buf, not the file.
        FileOutputStream out = new FileOutputStream(fileName);
        out.write(buf, offset, len);
        out.close();
    }

    /**
     * 转换Long。
     * 
     * @param val Long类型值。
     * @return 转换结果。
     */
    public byte[] convertLong(long val)
    {
        // Writes the decimal digits as ASCII bytes followed by zero bytes up to 11. For 1024 the
        // result is 31 30 32 34 and seven zeros. getByte turns '-' into 0, so a negative value
        // starts with a zero byte, and a value longer than 11 characters overflows the array.
        String lStr = String.valueOf(val);
        
        int len = lStr.length();
        
        byte[] by = new byte[LENLEN];
        
        for (int i = 0; i < len; i++)
        {
            by[i] = getByte(lStr.charAt(i));
        }
        
        for (int i = len; i < LENLEN; i++)
        {
            by[i] = 0;
        }
        
        return by;
    }

    /**
     * Prints bytes in hex, twenty per line; Integer.toHexString sign-extends, so the byte 0x80
     * prints as ffffff80.
     */
    public void printBytes(byte[] b)
    {
        for (int i = 0; i < b.length; i++)
        {
            System.out.print(Integer.toHexString(b[i]) + " ");
            if ((i + 1) % 20 == 0)
            {
                System.out.println();
            }
        }
        System.out.println();
    }

    /**
     * 释放资源。
     * 
     * @param bufInputStream 缓冲流方式文件输入流。
     * @param bufOutputStream 缓冲流方式文件输出流。
     * @param ints 文件输入流。
     * @param outs 文件输出流。
     * @param raf 随即存取类。
     * @param file 文件对象。
     * @param socket socket对象。
     */
    public void releaseRes(BufferedInputStream bufInputStream,
        BufferedOutputStream bufOutputStream, InputStream ints,
        OutputStream outs, RandomAccessFile raf, File file, Socket socket)
    {
        // All closes share one try block, so an exception from one close skips every resource
        // after it.
        try
        {
            if (bufInputStream != null)
            {
                bufInputStream.close();
                
                bufInputStream = null;
            }
            if (bufOutputStream != null)
            {
                bufOutputStream.close();
                
                bufOutputStream = null;
            }
            if (ints != null)
            {
                ints.close();
                
                ints = null;
            }
            if (outs != null)
            {
                outs.close();
                
                outs = null;
            }
            if (raf != null)
            {
                raf.close();
                
                raf = null;
                
                file = null;
            }
            if (socket != null)
            {
                socket.close();
                socket = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(BaseLog.getExpOut());
        }
    }

    /**
     * Maps '0' to '9' to their ASCII codes 0x30 to 0x39; any other character, such as '-', becomes
     * 0.
     */
    public byte getByte(char in)
    {
        byte t;
        
        switch (in)
        {
        case '0':
            t = (byte) 0x30;
            break;
        case '1':
            t = (byte) 0x31;
            break;
        case '2':
            t = (byte) 0x32;
            break;
        case '3':
            t = (byte) 0x33;
            break;
        case '4':
            t = (byte) 0x34;
            break;
        case '5':
            t = (byte) 0x35;
            break;
        case '6':
            t = (byte) 0x36;
            break;
        case '7':
            t = (byte) 0x37;
            break;
        case '8':
            t = (byte) 0x38;
            break;
        case '9':
            t = (byte) 0x39;
            break;
        default:
            t = 0;
        }
        
        return t;
    }

    /**
     * recvPath and sendPath are joined directly to file names, so a replacement path needs its own
     * trailing separator.
     */
    public void setRecvPath(String recvPath)
    {
        this.recvPath = recvPath;
    }

    public void setSendPath(String sendPath)
    {
        this.sendPath = sendPath;
    }
    
    /**
     * Deletes depth first, files through delFile and subdirectories through deleteDir(String),
     * stopping at the first failure and then returning false without removing dir. A missing path
     * or a non-directory also gives false.
     */
    public static boolean deleteDir(File dir) 
    { 
    	File dirFile = dir;
        boolean flag = true;   

        if (!dirFile.exists() || !dirFile.isDirectory()) 
        { 
            return false; 
        } 
          
        File[] files = dirFile.listFiles(); 
          
        for (int i = 0; i < files.length; i++) 
        { 
            //删除子文件 
            if (files[i].isFile()) 
            { 
	            flag = delFile(files[i].getAbsolutePath()); 
	            if (!flag)
	            {
	            	break;
	            }
            } 
            //删除子目录 
            else 
            { 
            	flag = deleteDir(files[i].getAbsolutePath()); 
                if (!flag)
                {
                	break;
                }
            } 
        } 
          
        //删除当前目录 
        if (!flag)
        {
        	return false;
        }  
        
        if (dirFile.delete()) 
        { 
            return true; 
        }
        
        return false;
        
    }
    /**
     * 删除目录及其下所有文件。
     */
    public static boolean deleteDir(String dir) 
    {  
    	// Adds a trailing separator when missing; the File built from it still names the same
    	// directory.
    	String sPath = dir;
    	
        if (!sPath.endsWith(File.separator)) 
        {
        	sPath = sPath + File.separator;  
        }
        
        File dirFile = new File(sPath);  
      
        return deleteDir(dirFile);         
   
    }
    
    /**
     * 删除文件。
     */
    public static boolean delFile(String filePath)
    {
    	// Applies the File overload, which gives false for directories and missing paths.
    	File file = new File(filePath);  
    	
        return delFile(file);  
      
    }
    
    /**
     * 删除文件。
     */
    public static boolean delFile(File file)
    {
    	boolean flag = false;
    	
        // true means a regular file was found and delete succeeded.
        if (file.isFile() && file.exists()) 
        { 
            flag = file.delete(); 
        } 
        return flag;  
      
    }
    
}
