/*
 * Computes a file signature as the MD5 digest of the whole file content. The file is read in 8 KB
 * chunks, so memory use does not grow with file size, and the 16-byte digest is rendered as 32
 * lowercase hex characters.
 */
package com.seltaza.starring.file.util;

import com.seltaza.starring.exception.BaseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 当前类的功能描述：文件签名，取文件内容的MD5摘要（32位小写十六进制）
 *
 */
public class ISignImpl implements ISign
{
    /**
     * Maps a 4-bit value 0-15 to its lowercase hex digit.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * 签名算法。
     * 
     * @param file 待签名文件。
     * @return 签名结果，32位十六进制MD5。
     */
    @Override
    public String sign(File file)
    {
        InputStream in = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1)
            {
                md.update(buf, 0, len);
            }
            byte[] digest = md.digest();
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++)
            {
                // The mask after the shift drops the sign bits Java keeps for negative bytes. For
                // byte 0xAB (-85), >> 4 gives -6 and & 0x0f gives 10, so 'a'; the low nibble gives
                // 11, so 'b'.
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
                out[i * 2 + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(out);
        }
        catch (Exception e)
        {
            // Any failure, such as a missing or unreadable file, is rethrown as BaseException code
            // 10000 with the file and the cause message in its text.
            throw new BaseException("10000", new Object[] { "文件[" + file + "]签名失败[" + e.getMessage() + "]" });
        }
        finally
        {
            // The stream is closed on both success and failure; a close error is swallowed so it
            // cannot replace the result or the original exception.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
