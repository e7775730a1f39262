/*
 * Gzip wrapper over java.util.zip. Files are streamed through copy() in 8 KB chunks, and byte
 * arrays go through in-memory streams. Each method either returns true or its result, or throws
 * BaseException wrapping the IOException with an error code and the NAME label. compressFiles does
 * nothing and returns false. Streams are closed in finally blocks through close(), which prints
 * close failures and does not rethrow them.
 */
package com.seltaza.starring.util.compress;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.util.FileTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip(.gz) 格式的压缩与解压：单个文件或字节数据。gzip 不能容纳多个文件，compressFiles 返回 false。
 * 失败时抛出 BaseException。
 */
public class GzCompress implements ICompress {
    private static final int BUFFER = 8192;
    private static final String EXT = ".gz";
    private static final String NAME = "Gz";

    /**
     * Copies until end of stream; neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] data = new byte[BUFFER];
        int count;
        while ((count = in.read(data)) != -1) {
            out.write(data, 0, count);
        }
    }

    @Override
    public boolean compressFile(String strFileName, boolean isDelete) {
        File srcFile = new File(strFileName);
        // The source is deleted only after compression returned true; a thrown BaseException skips
        // deletion.
        if (compressFile(srcFile)) {
            if (isDelete) {
                FileTool.delFile(srcFile);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean compressFile(File file) {
        // A missing path is refused here. compressFile(File, String) also refuses anything that is
        // not a regular file, such as a directory.
        if (!file.exists()) {
            throw new BaseException("10301", new Object[]{ file.getPath() });
        }
        // 目标文件为源文件名加 .gz，与源文件同目录
        String destPath = file.getAbsoluteFile().getParent() + SysDef.FILE_SP + file.getName() + EXT;
        return compressFile(file, destPath);
    }

    @Override
    public boolean compressFile(File file, String compressFileName) {
        if (!file.isFile()) {
            throw new BaseException("10301", new Object[]{ file.getPath() });
        }
        InputStream in = null;
        GZIPOutputStream out = null;
        try {
            in = new FileInputStream(file);
            out = new GZIPOutputStream(new FileOutputStream(compressFileName));
            copy(in, out);
            // finish() writes the gzip trailer before the finally block closes the streams.
            out.finish();
        } catch (IOException e) {
            throw new BaseException("10404", e, new Object[]{ NAME, file.getPath() });
        } finally {
            close(in);
            close(out);
        }
        return true;
    }

    @Override
    public byte[] compressByte(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            GZIPOutputStream out = new GZIPOutputStream(bos);
            out.write(data);
            // close() writes the trailer into bos, so toByteArray() is called only afterwards.
            out.close();
        } catch (IOException e) {
            throw new BaseException("10403", e, new Object[]{ NAME });
        }
        return bos.toByteArray();
    }

    @Override
    public boolean compressFiles(String[] fileNames, String compressFileName) {
        return false;
    }

    @Override
    public boolean deCompressFile(String fileName) {
        // 去掉结尾的 .gz 作为目标文件名
        String destFile = fileName.endsWith(EXT) ? fileName.substring(0, fileName.length() - EXT.length())
                : fileName + ".out";
        return deCompressFile(fileName, destFile);
    }

    @Override
    public boolean deCompressFile(String fileName, String deCompressPath) {
        GZIPInputStream in = null;
        InputStream fin = null;
        OutputStream out = null;
        try {
            fin = new FileInputStream(fileName);
            in = new GZIPInputStream(fin);
            out = new FileOutputStream(deCompressPath);
            copy(in, out);
        } catch (IOException e) {
            throw new BaseException("10406", e, new Object[]{ NAME, fileName });
        } finally {
            close(in);
            close(fin);
            close(out);
        }
        return true;
    }

    @Override
    public byte[] deCompressByte(byte[] data) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPInputStream in = null;
        try {
            in = new GZIPInputStream(new ByteArrayInputStream(data));
            copy(in, bos);
        } catch (IOException e) {
            throw new BaseException("10405", e, new Object[]{ NAME });
        } finally {
            close(in);
        }
        return bos.toByteArray();
    }

    /**
     * Close errors are printed and swallowed, so they never replace the result or an exception
     * already thrown.
     */
    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
