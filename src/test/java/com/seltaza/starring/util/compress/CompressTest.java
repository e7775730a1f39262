/*
 * Round-trips data through two compressors: the gzip one from CompressFactory for type G, which
 * works on byte arrays, and ZCompress, which works on files. Each round trip checks the magic
 * bytes at the start of the packed output and that decompression restores the input exactly. For
 * .Z, a damaged file must fail with error code 10405 instead of returning.
 */
package com.seltaza.starring.util.compress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seltaza.starring.exception.BaseException;

public class CompressTest {

	/** StandardFileFormat.COMP_TYPE */
	private static final String COMP_TYPE = "G";

	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 报文文件的缺省压缩(G)：字节数据 gzip 压缩后解压还原 */
	@Test
	public void gzipBytesRoundTrip() {
		ICompress gz = CompressFactory.getInstance(COMP_TYPE);
		// 200 copies of one line compress well, so the packed form must come out shorter than the
		// input.
		byte[] data = "交易流水|20121107|0001\n".repeat(200).getBytes(StandardCharsets.UTF_8);
		byte[] packed = gz.compressByte(data);
		// 0x1f is the first byte of the gzip header.
		assertEquals(0x1f, packed[0] & 0xff);
		assertTrue(packed.length < data.length);
		assertArrayEquals(data, gz.deCompressByte(packed));
	}

	/** 文件服务的 .Z 压缩：超过 LZW 代码表容量的数据(会清表重建)压缩为文件后解压还原 */
	@Test
	public void zFileRoundTrip() throws Exception {
		StringBuilder sb = new StringBuilder();
		// The fixed seed makes the 600000-plus ASCII bytes identical on every run.
		Random r = new Random(7);
		while (sb.length() < 600000) {
			sb.append("seq=").append(r.nextInt(100000)).append(";amt=").append(r.nextInt(999)).append('\n');
		}
		byte[] data = sb.toString().getBytes(StandardCharsets.US_ASCII);
		File src = tmp.newFile("a.txt");
		Files.write(src.toPath(), data);
		ZCompress z = new ZCompress();
		String packed = src.getPath() + ".seltaza.Z";
		assertTrue(z.compressFile(src, packed));
		byte[] head = Files.readAllBytes(new File(packed).toPath());
		// A .Z file starts with the bytes 0x1f 0x9d.
		assertEquals(0x1f, head[0] & 0xff);
		assertEquals(0x9d, head[1] & 0xff);
		File out = new File(tmp.getRoot(), "b.txt");
		assertTrue(z.deCompressFile(packed, out.getPath()));
		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
	}

	/** 损坏的 .Z 文件解压报错(10405)，不把解出的部分数据当作成功 */
	@Test
	public void zFileCorruptFails() throws Exception {
		File src = tmp.newFile("c.txt");
		Files.write(src.toPath(), "seq=1;amt=100\n".repeat(2000).getBytes(StandardCharsets.US_ASCII));
		File packed = new File(src.getPath() + ".seltaza.Z");
		ZCompress z = new ZCompress();
		assertTrue(z.compressFile(src, packed.getPath()));
		byte[] b = Files.readAllBytes(packed.toPath());
		// Overwrites the second half of the compressed file with 0xff bytes, leaving the first
		// half, header included, unchanged.
		Arrays.fill(b, b.length / 2, b.length, (byte) 0xff);
		Files.write(packed.toPath(), b);
		try {
			z.deCompressFile(packed.getPath(), new File(tmp.getRoot(), "d.txt").getPath());
			// Reached only if deCompressFile returns normally; the AssertionError from fail is not
			// a BaseException, so the catch below does not swallow it.
			fail("corrupt .Z decompressed as success");
		} catch (BaseException e) {
			assertEquals("10405", e.getErrorCode());
		}
	}
}
