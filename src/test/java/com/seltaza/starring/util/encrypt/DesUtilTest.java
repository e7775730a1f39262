/*
 * Round-trips bytes through DesUtil with a key read from a file in a JUnit temporary folder, and
 * checks the error code raised when the key file is missing.
 */
package com.seltaza.starring.util.encrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.seltaza.starring.exception.BaseException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DesUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 文件传输加密：按 3des.key 加密后解密还原；密钥文件缺失时 10301 */
	@Test
	public void encryptDecryptWithKeyFile() throws Exception {
		File keyFile = tmp.newFile("3des.key");
		// The file holds 27 ASCII bytes but the key must come out at 24, the triple-DES key
		// length, so getKey does not simply return the whole file.
		Files.write(keyFile.toPath(), "0123456789abcdefghijklmnopq".getBytes(StandardCharsets.US_ASCII));
		DesUtil des = new DesUtil();
		byte[] key = des.getKey(keyFile.getPath());
		assertEquals(24, key.length);
		byte[] plain = "file content 文件内容".getBytes(StandardCharsets.UTF_8);
		byte[] enc = des.encryptMode(key, plain);
		// Checks that encryption changed the bytes; otherwise a pass-through pair would also pass
		// the round-trip below.
		assertFalse(Arrays.equals(plain, enc));
		assertArrayEquals(plain, des.decryptMode(key, enc));
		try {
			des.getKey(new File(tmp.getRoot(), "none.key").getPath());
			fail();
		} catch (BaseException e) {
			assertEquals("10301", e.getErrorCode());
		}
		BaseException.clearErrRegInfo();
	}
}
