/*
 * Checks three FileUtil-related behaviours: a transfer header built by the sender parses back into
 * a DataParamREC, makeFile refuses names with parent segments, and ISignImpl signs a file. Each
 * test gets its own temporary folder from the rule.
 */
package com.seltaza.starring.file.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The sender's 410-byte header, parsed back on the receiving side. */
	@Test
	public void headerBuiltBySenderParsesBackOnReceiver() throws Exception {
		FileUtil fu = new FileUtil();
		String sign = "0123456789abcdef0123456789abcdef";
		// Arguments map to the getters below: name, type S, file length 1 MB, offset 4096, data
		// length 2048, then password, sign, compress and speed-limit flags, the sign, continue and
		// rebuild flags, and the task number.
		byte[] head = fu.buildHeadBuf("dir/data.txt", "S", 1048576L, 4096L, 2048, "1", "1", "0", "1", sign, "1",
				"2", "TASK-0001");
		// The header is 410 bytes for these values.
		assertEquals(410, head.length);

		DataParamREC rec = fu.buildRecDataParam(head);
		assertEquals('S', rec.getType());
		assertEquals("dir/data.txt", rec.getFileName());
		assertEquals(1048576L, rec.getFileLen());
		assertEquals(4096L, rec.getFileOffset());
		assertEquals(2048L, rec.getDataLen());
		assertEquals('1', rec.getIspwd());
		assertEquals('1', rec.getIssign());
		assertEquals('0', rec.getIscompress());
		assertEquals('1', rec.getIsspeedlimit());
		assertEquals('1', rec.getIscontinue());
		assertEquals('2', rec.getIsrebuild());
		assertEquals(sign, rec.getFileSign());
		assertEquals("TASK-0001", rec.getTaskNo());
		// the three command bytes and the keep field read back as their own fields
		assertEquals('0', rec.getCode());
		assertEquals("00000", rec.getDataCrc());
		assertEquals("00000000000", rec.getFileCrc());
	}

	/** A received name may not climb out of the receive folder. */
	@Test
	public void receivedNameWithParentSegmentIsRefused() throws Exception {
		FileUtil fu = new FileUtil();
		// The receive path is given with a trailing separator; makeFile's results are checked
		// against paths under this root.
		fu.setRecvPath(tmp.getRoot().getPath() + File.separator);
		// A name that climbs above the receive folder through .. gives null, not a File.
		assertNull(fu.makeFile("a/../../etc/passwd", true));
		// Backslash-separated .. segments are refused as well.
		assertNull(fu.makeFile("a\\..\\b.txt", true));
		File ok = fu.makeFile("a/b/c.txt", true);
		assertNotNull(ok);
		assertEquals(new File(tmp.getRoot(), "a" + File.separator + "b" + File.separator + "c.txt"), ok);
		// With true, makeFile has already created the parent folders a/b.
		assertEquals(true, ok.getParentFile().isDirectory());
	}

	@Test
	public void signIsMd5HexOfFileContent() throws Exception {
		File f = tmp.newFile("abc.txt");
		Files.write(f.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
		// 900150983cd24fb0d6963f7d28e17f72 is the MD5 of "abc" in lower-case hex.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", new ISignImpl().sign(f));
	}
}
