/*
 * Compresses files into the Unix compress .Z format and restores them, working wholly in memory.
 * compressFile(File, String) reads the source through Compressor into a byte array and writes it
 * out. deCompressFile(String, String) reads the archive through unCompress and its
 * UncompressInputStream, then writes the decoded bytes. The shorter overloads only derive a
 * destination name and delegate, and the String overload of compressFile can delete the source
 * afterwards. I/O failures surface as BaseException, with code 10404 for compression and 10405 for
 * decompression.
 */
package com.seltaza.starring.util.compress;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.util.FileTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unix compress（.Z）格式的压缩与解压
 */
public class ZCompress implements ICompress {

    /**
     * Suffix appended to compressed names and stripped on decompression; it is also passed as the
     * format argument of every error raised here.
     */
    private static final String NAME = ".Z";


    @Override
    public boolean compressFile(String strFileName, boolean isDelete) {
        File srcFile = new File(strFileName);
        // The source is deleted only after compression returned true, so a failure, which throws,
        // leaves it in place; a directory goes through FileTool.deleteDir and anything else
        // through FileTool.delFile.
        if (compressFile(srcFile)) {// 压缩成功
            if (isDelete) { // 是否删除源文件 true为删除
                if (srcFile.isDirectory()) {
                    FileTool.deleteDir(srcFile);
                } else {
                    FileTool.delFile(srcFile);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean compressFile(File file) {
        // Checked first so that a missing source raises code 10301 before any destination file is
        // created.
        if (!file.exists()) {
            throw new BaseException("10301", new Object[]{file.getPath()});
        }
        String name = file.getName();
        String basePath = file.getAbsoluteFile().getParent();
        // Writes beside the source, e.g. /data/a.txt becomes /data/a.txt.Z; the absolute path is
        // used so that a bare relative name still has a parent directory.
        String destPath = basePath + SysDef.FILE_SP + name + NAME; // 目标文件名为源文件名加.Z后缀
        return compressFile(file, destPath);
    }

    @Override
    public boolean compressFile(File file, String compressFileName) {
        FileOutputStream fout = null;
        FileInputStream fin = null;
        try {
            // The destination is opened before the source, so it is created or truncated even if
            // opening the source then fails.
            fout = new FileOutputStream(compressFileName);
            fin = new FileInputStream(file);
            // Compressor consumes the whole stream and returns the complete result, so every
            // compressed byte is held in memory before the single write.
            byte[] bytes = this.compress(fin);
            fout.write(bytes);
        } catch (IOException e) {
            throw new BaseException("10404", e, new Object[]{NAME, file.getPath()});
        } catch (Exception e) {
            throw new BaseException("10404", e, new Object[]{NAME, file.getPath()});
        } finally {
            if (null != fout) {
                try {
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != fin) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only when nothing was thrown; every failure leaves through BaseException, never
        // through a false result.
        return true;
    }

    @Override
    public byte[] compressByte(byte[] data) {
        return null;
    }

    @Override
    public boolean compressFiles(String[] fileNames, String compressFileName) {
        return false;
    }

    @Override
    public boolean deCompressFile(String fileName) {
        // A trailing ".Z" is removed as the suffix only, e.g. "a.Z.b.Z" becomes "a.Z.b"; a name
        // without that suffix loses every ".Z", e.g. "a.Z.b" becomes "a.b".
        String destFile = fileName.endsWith(NAME)
                ? fileName.substring(0, fileName.length() - NAME.length())
                : fileName.replace(NAME, "");
        return deCompressFile(fileName, destFile);
    }

    @Override
    public boolean deCompressFile(String fileName, String deCompressPath) {
        FileOutputStream os = null;
        FileInputStream is = null;
        try {
            is = new FileInputStream(new File(fileName));
            // The archive is decoded completely before the destination is opened, so a read error
            // creates no output file.
            byte[] bytes = this.unCompress(is);
            os = new FileOutputStream(new File(deCompressPath));
            os.write(bytes);
            return true;
        } catch (FileNotFoundException e) {
            throw new BaseException("10405", e, new Object[]{NAME, fileName});
        } catch (IOException e) {
            throw new BaseException("10405", e, new Object[]{NAME, fileName});
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    // Flush and close errors are only printed, so once the write succeeded the
                    // method still returns true.
                    os.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public byte[] unCompress(InputStream in) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] bytes = new byte[1024];
        InputStream unin = null;
        // Read errors propagate, so the caller never receives partially decoded data.
        try {
            unin = new UncompressInputStream(in);
            int len = -1;
            // Copies the decoded stream in 1024-byte chunks until it reports end of data, growing
            // the in-memory buffer as it goes.
            while ((len = unin.read(bytes)) != -1) {
                os.write(bytes, 0, len);
            }
        } finally {
            if (unin != null) {
                try {
                    unin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return os.toByteArray();
    }

    public byte[] compress(InputStream in) throws IOException {
        Compressor c = new Compressor(in);
        return c.compress();
    }

    public static void main(String[] args) throws Exception {
        // Decompresses one fixed .Z file next to itself, naming the output by the suffix rule of
        // deCompressFile(String).
        new ZCompress().deCompressFile("d:/201506010030.txt.Z");
    }

    @Override
    public byte[] deCompressByte(byte[] data) {
        return null;
    }
}
