/*
 * Encrypts and decrypts whole byte arrays with Triple-DES. getKey turns a key file into a fixed
 * 24-byte key, and encryptMode and decryptMode pass that key and the data to doFinal. doFinal
 * builds a fresh Cipher for each call, so the class keeps no state.
 */
package com.seltaza.starring.util.encrypt;

import com.seltaza.starring.exception.BaseException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES(DESede/ECB/PKCS5Padding) 加解密，密钥取自密钥文件
 */
public class DesUtil {

	private static final String ALGORITHM = "DESede";

	/** 3DES 密钥长度(字节) */
	private static final int KEY_LEN = 24;

	/**
	 * 读取密钥文件：取前 24 个字节，不足时末尾补 0
	 * @param keyPath 密钥文件路径
	 */
	public byte[] getKey(String keyPath) {
		byte[] data;
		try {
			data = Files.readAllBytes(new File(keyPath).toPath());
		} catch (IOException e) {
			throw new BaseException("10301", e, new Object[] { keyPath });
		}
		byte[] key = new byte[KEY_LEN];
		// Bytes past the first 24 are ignored, and shorter content is zero-filled up to 24 bytes.
		System.arraycopy(data, 0, key, 0, Math.min(KEY_LEN, data.length));
		return key;
	}

	private byte[] doFinal(int mode, byte[] keybyte, byte[] src) {
		try {
			SecretKey deskey = new SecretKeySpec(keybyte, ALGORITHM);
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(mode, deskey);
			return cipher.doFinal(src);
		} catch (Exception e) {
			throw new BaseException("10000", e, new Object[] { (mode == Cipher.ENCRYPT_MODE ? "加密失败" : "解密失败") });
		}
	}

	/**
	 * 加密
	 * @param keybyte 24 字节密钥
	 * @param src 明文
	 */
	public byte[] encryptMode(byte[] keybyte, byte[] src) {
		return doFinal(Cipher.ENCRYPT_MODE, keybyte, src);
	}

	/**
	 * 解密
	 * @param keybyte 24 字节密钥
	 * @param src 密文
	 */
	public byte[] decryptMode(byte[] keybyte, byte[] src) {
		return doFinal(Cipher.DECRYPT_MODE, keybyte, src);
	}
}
