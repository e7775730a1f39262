/*
 * Contract for deriving key bytes from a string, then encrypting or decrypting byte arrays with
 * them.
 */
package com.seltaza.starring.util.encrypt;

public interface IEncrypt {
	byte[] getKey(String strKEK);
	byte[] encryptMode(byte[] src, byte[] keyBytes);
	byte[] decryptMode(byte[] src, byte[] keyBytes);

}
