/*
 * Hashes bytes or a file with MD5 into a hex string, and encrypts or decrypts with DES or triple
 * DES in CBC mode without padding. Each cipher call builds a new Cipher with a fixed IV of eight
 * zero bytes. encryString and decryptString wrap the triple DES pair for strings: they ask
 * Utility.getBytes for a length rounded up to a multiple of 8, encrypt with KEY and Base64-encode
 * the result, and they reverse those steps on decryption. Failures on the string path become
 * BaseException, while the MD5 methods return an empty string instead.
 */
package com.seltaza.starring.util;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.util.encode.Base64Tool;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encry {
	private static final String DES3 = "DESede";
	private static final String DES = "DES";
	/**
	 * Key for encryString and decryptString; it is turned into 24 key bytes by Utility.getBytes
	 * before use.
	 */
	public static final String KEY = "KEY_PLACEHOLDER";
	/**
	 * 根据输入字符串计算MD5结果
	 * @param buf 待计算MD5的源字节数组
	 * @return 计算后十六进制表示的16个字节十六进制字符
	 */
	public static String getMD5String(byte[] buf) {
		// Stays empty if the platform has no MD5 provider.
		String ret = "";
		try {
			MessageDigest msgDigest = MessageDigest.getInstance("MD5");
			msgDigest.reset();
			msgDigest.update(buf);
			byte[] byteMD5 = msgDigest.digest();
			ret = Utility.byte2hex(byteMD5);
		} catch (NoSuchAlgorithmException e) {
		}
		return ret;
	}
	
	/**
	 * 根据文件计算MD5结果
	 * @param path 待计算MD5的源路径
	 * @return 计算后十六进制表示的16个字节十六进制字符
	 */
	public static String getMD5File(String path) {
		// An empty result also covers a missing or unreadable file; the finally block closes the
		// stream even when a read fails.
		String ret = "";
		try {
			MessageDigest msgDigest = MessageDigest.getInstance("MD5");
			msgDigest.reset();
			FileInputStream fRead = new FileInputStream(path);
			try {
				byte[] buf = new byte[8192];
				int len;
				// Reads in 8 KB chunks so the file never has to fit in memory, and hashes only the
				// len bytes actually read.
				while ((len = fRead.read(buf)) != -1) {
					msgDigest.update(buf, 0, len);
					Utility.setByteArray(buf, '\0');
				}
			} finally {
				fRead.close();
			}
			byte[] byteMD5 = msgDigest.digest();
			ret = Utility.byte2hex(byteMD5);
		} catch (NoSuchAlgorithmException e) {
		} catch (FileNotFoundException e){
		} catch (IOException e){
		}
		return ret;
	}
	/**
	 * 3DES加密；
	 * 该算法只允许输入数据字节数量是8的倍数
	 * @param src 源字节数组，源数组字节数量必须是8的倍数
	 * @param key 密钥信息
	 * @return 加密后字节数组
	 * @throws Exception 过程中异常
	 */
	public static byte[] encrypt3DES(byte[] src, byte[] key) throws Exception {
		// Because the IV is fixed, the same key and input always give the same output, and
		// decrypt3DES can reverse it with the key alone.
		byte[] nullIv = { 0, 0, 0, 0, 0, 0, 0, 0 };
		SecretKey securekey = new SecretKeySpec (key, DES3);
		// With NoPadding, doFinal throws when src is not a whole number of 8-byte blocks.
		Cipher cipher = Cipher.getInstance(DES3 + "/CBC/NoPadding");
		IvParameterSpec iv = new IvParameterSpec(nullIv);
		cipher.init(Cipher.ENCRYPT_MODE, securekey, iv);
		return cipher.doFinal(src);
	}
	
	/**
	 * 3DES解密，
	 * @param src 源字节数组，源数组字节数量必须是8的倍数
	 * @param key 密钥信息
	 * @return 解密后字节数组,保持原长度
	 * @throws Exception 过程中异常
	 */
	public static byte[] decrypt3DES(byte[] src, byte[] key) throws Exception {
		byte[] nullIv = { 0, 0, 0, 0, 0, 0, 0, 0 };
		SecretKey securekey = new SecretKeySpec (key, DES3);
		Cipher cipher = Cipher.getInstance(DES3 + "/CBC/NoPadding");
		IvParameterSpec iv = new IvParameterSpec(nullIv);
		cipher.init(Cipher.DECRYPT_MODE, securekey, iv);
		// The output is as long as src, so any filler added before encryption is still present.
		return cipher.doFinal(src);
	}
	/**
	 * DES加密，使用8byte密钥
	 * @param src 源字节数组，源数组字节数量必须是8的倍数
	 * @param key 密钥信息，实际密钥只有8byte.
	 * @return 加密后字节数组
	 * @throws Exception 过程中异常
	 */
	public static byte[] encryptDES(byte[] src, byte[] key) throws Exception {
		byte[] nullIv = { 0, 0, 0, 0, 0, 0, 0, 0 };
		SecretKey securekey = new SecretKeySpec (key, DES);
		Cipher cipher = Cipher.getInstance(DES +"/CBC/NoPadding");
		IvParameterSpec iv = new IvParameterSpec(nullIv);
		cipher.init(Cipher.ENCRYPT_MODE, securekey, iv);
		return cipher.doFinal(src);
	}
	
	/**
	 * DES解密，实际密钥只有8byte.
	 * @param src 源字节数组，源数组字节数量必须是8的倍数
	 * @param key 密钥信息，实际密钥只有8byte.
	 * @return 解密后字节数组,保持原长度
	 * @throws Exception 过程中异常
	 */
	public static byte[] decryptDES(byte[] src, byte[] key) throws Exception {
		byte[] nullIv = { 0, 0, 0, 0, 0, 0, 0, 0 };
		SecretKey securekey = new SecretKeySpec (key, DES);
		Cipher cipher = Cipher.getInstance(DES +"/CBC/NoPadding");
		IvParameterSpec iv = new IvParameterSpec(nullIv);
		cipher.init(Cipher.DECRYPT_MODE, securekey, iv);
		return cipher.doFinal(src);
	}
	/**
	 * test method only
	 * @param args Runtime argus ignored
	 */
	public static void main(String[] args) {
		byte[] keyBytes = {
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00 };
		byte[] keys = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		String szSrc = "1234";
		String key = "2012/11/07 10:57:08";
		try {
			// Round-trips "1234" through both ciphers, with 8 source bytes and a 24-byte key for
			// triple DES; the results are never printed.
			byte[] bkey = Utility.getBytes(key,24);
			byte[] encoded = encrypt3DES(Utility.getBytes(szSrc,8),bkey);
			byte[] srcBytes = decrypt3DES(encoded,bkey);
			encoded = encryptDES(Utility.getBytes(szSrc,8),keys);
			srcBytes = decryptDES(encoded,keys);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 3DES加密
	 * @param value 待加密value 
	 * @return 加密后字符串
	 */
	public static String encryString(String value) {
		// "Y" selects the encryption branch of the private encryString.
		value = encryString("Y", KEY, value);
		return value;
	}
	
	/**
	 * 3DES解密
	 * @param value 待解密value 
	 * @return 解密后字符串
	 */
	public static String decryptString(String value) {
		value = encryString("N", KEY, value);
		return value;
	}
	
	/**
	 * 3DES加解密，加密结果以Base64表示
	 * @param type Y为加密 N为解密
	 * @param key 密钥字符串
	 * @param value 待处理字符串
	 * @return 处理后字符串
	 */
	private static String encryString(String type, String key, String value){
		// A null or empty value is returned unchanged, without touching the cipher.
		if (value != null && !value.equals("")) {
			try {
				if(type.equals("Y")){
					// getBytes here and new String on decryption both use the platform default
					// charset, so both ends must share the same default.
					byte[] values = value.getBytes();
					// For example, a 5-byte value gives temp 5 and num 5 - 5 + 8 = 8, while a
					// 16-byte value gives temp 0 and is used as it is.
					int temp = values.length%8;
					if(temp != 0){
						int num = values.length - temp + 8;
						values = Utility.getBytes(value, num);
					}
					// The same conversion is used on decryption, so both directions get identical
					// 24 key bytes.
					byte[] keys = Utility.getBytes(key, 24);
					byte[] newValue = Encry.encrypt3DES(values, keys);
					value = new String(Base64Tool.encode(newValue));
				}else{
					byte[] keys = Utility.getBytes(key, 24);
					// Reverses the encrypt steps in the opposite order: Base64 decode, decrypt,
					// then Utility.removeByte with a zero byte before the String is built.
					byte[] newValue = Encry.decrypt3DES(Base64Tool.decode(value.getBytes()), keys);
					byte b = 0;
					newValue = Utility.removeByte(newValue, b);
					value = new String(newValue);
				}
			} catch (IOException e) {
				// Both catch blocks wrap the cause in BaseException code 10000, with a message
				// that names either encryption or decryption failure.
				if(type.equals("Y")){
					throw new BaseException("10000", e, new Object[] { "加密失败" });
				}else{
					throw new BaseException("10000", e, new Object[] { "解密失败" });
				}
			}catch (Exception e) {
				if(type.equals("Y")){
					throw new BaseException("10000", e, new Object[] { "加密失败" });
				}else{
					throw new BaseException("10000", e, new Object[] { "解密失败" });
				}
			}
		}
		return value;	
	}
}
