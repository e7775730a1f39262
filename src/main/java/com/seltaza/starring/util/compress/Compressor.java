/*
 * Compresses a whole input stream into .Z data held in memory. compress() first buffers all input
 * and writes the three-byte header. It then runs LZW, looking up each (prefix code, next byte)
 * pair in an open-addressed hash table and emitting a code whenever the pair is new. output()
 * packs each code into buf and also grows or resets the code width, so the two methods share
 * n_bits, maxcode, free_ent, clear_flg and offset. The state fields are reset at the start of
 * compress() but out is not, so each instance serves one call.
 */
package com.seltaza.starring.util.compress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unix compress(.Z) 格式的 LZW 压缩<br>
 * 输出：魔数 1F 9D，标志字节(BLOCK_MASK | BITS)，随后为低位在前的变长代码(9 到 16 位)。
 * 与 compress 一样，代码按 n_bits 个字节一组输出，代码位数增加或输出 CLEAR 时当前组补齐到 n_bits 字节；
 * 代码表满时输出 CLEAR 并重建代码表。
 */
final class Compressor {

	private final InputStream in;

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private final int maxbits = Compress.BITS;
	private final int maxmaxcode = 1 << Compress.BITS;
	private final int hsize = Compress.HSIZE;

	/**
	 * htab holds each slot's key fcode, or -1 when the slot is empty; codetab holds the code
	 * assigned to that key at the same index.
	 */
	private final int[] htab = new int[Compress.HSIZE];
	private final int[] codetab = new int[Compress.HSIZE];

	/**
	 * n_bits is the current code width and maxcode is the largest code it can hold. free_ent is
	 * the next code to assign. clear_flg tells output() to reset the width after a CLEAR.
	 */
	private int n_bits;
	private int maxcode;
	private int free_ent;
	private boolean clear_flg;

	/** 当前组：最多 8 个代码，共 n_bits 个字节 */
	private final byte[] buf = new byte[Compress.BITS];
	private int offset;

	/**
	 * @param in 待压缩数据，compress() 读到结尾
	 */
	public Compressor(InputStream in) {
		this.in = in;
	}

	private static int maxCode(int bits) {
		return (1 << bits) - 1;
	}

	private void clearHash() {
		for (int i = 0; i < hsize; i++) {
			htab[i] = -1;
		}
	}

	/**
	 * 读完输入并返回 .Z 格式的压缩结果
	 */
	public byte[] compress() throws IOException {
		ByteArrayOutputStream src = new ByteArrayOutputStream();
		byte[] tmp = new byte[8192];
		int len;
		while ((len = in.read(tmp)) != -1) {
			src.write(tmp, 0, len);
		}
		InputBuffer input = new InputBuffer(src.size(), src.toByteArray());

		out.write(Compress.magic_header[0]);
		out.write(Compress.magic_header[1]);
		out.write(maxbits | Compress.BLOCK_MASK);

		n_bits = Compress.INIT_BITS;
		maxcode = maxCode(n_bits);
		free_ent = Compress.FIRST;
		clear_flg = false;
		offset = 0;
		clearHash();

		// An empty input gives just the three header bytes.
		int ent = input.getbyte();
		if (ent == -1) {
			return out.toByteArray();
		}
		int c;
		while ((c = input.getbyte()) != -1) {
			// ent is below 1 << maxbits, so adding it to c shifted by maxbits gives a distinct key
			// for every (prefix, byte) pair.
			int fcode = (c << maxbits) + ent;
			int i = (c << 8) ^ ent; // hsize >= 65536, 故 hshift 为 8
			if (htab[i] == fcode) {
				ent = codetab[i];
				continue;
			}
			boolean found = false;
			if (htab[i] >= 0) {
				// The secondary probe steps back by hsize - i and wraps at zero. It stops at a
				// match or at the first empty slot, and on a miss i is left on that empty slot,
				// where the new entry goes.
				int disp = (i == 0) ? 1 : hsize - i;
				do {
					i -= disp;
					if (i < 0) {
						i += hsize;
					}
					if (htab[i] == fcode) {
						found = true;
						break;
					}
				} while (htab[i] >= 0);
			}
			if (found) {
				ent = codetab[i];
				continue;
			}
			output(ent);
			ent = c;
			if (free_ent < maxmaxcode) {
				codetab[i] = free_ent++;
				htab[i] = fcode;
			} else {
				// 代码表已满：清表并通知解压方
				clearHash();
				free_ent = Compress.FIRST;
				clear_flg = true;
				// clear_flg is set before this call so that output() pads the group and drops back
				// to the initial width.
				output(Compress.CLEAR);
			}
		}
		output(ent);
		// flush() writes only the bytes the last partial group uses; it does not pad to n_bits.
		flush();
		return out.toByteArray();
	}

	private void output(int code) {
		// 按低位在前写入当前组
		int bitPos = offset;
		int remaining = n_bits;
		int value = code;
		while (remaining > 0) {
			// Example: at n_bits 9 and offset 0, code 0x1FF fills byte 0 with 0xFF and sets bit 0
			// of byte 1.
			int byteIdx = bitPos >> 3;
			int bitIdx = bitPos & 7;
			int take = Math.min(8 - bitIdx, remaining);
			int mask = (1 << take) - 1;
			// A byte's first bit clears it, because buf still holds the previous group's bits.
			if (bitIdx == 0) {
				buf[byteIdx] = 0;
			}
			buf[byteIdx] |= (byte) ((value & mask) << bitIdx);
			value >>>= take;
			remaining -= take;
			bitPos += take;
		}
		offset += n_bits;
		// Eight codes of n_bits bits fill exactly n_bits bytes.
		if (offset == (n_bits << 3)) {
			out.write(buf, 0, n_bits);
			offset = 0;
		}
		// 代码位数变化或清表时，当前组补齐到 n_bits 字节
		if (free_ent > maxcode || clear_flg) {
			// A partial group is zero-filled past its last used byte and written at the full
			// n_bits length. This matches the decoder, which drops the rest of a group after a
			// width change.
			if (offset > 0) {
				for (int k = (offset + 7) >> 3; k < n_bits; k++) {
					buf[k] = 0;
				}
				out.write(buf, 0, n_bits);
			}
			offset = 0;
			if (clear_flg) {
				n_bits = Compress.INIT_BITS;
				maxcode = maxCode(n_bits);
				clear_flg = false;
			} else {
				n_bits++;
				maxcode = (n_bits == maxbits) ? maxmaxcode : maxCode(n_bits);
			}
		}
	}

	private void flush() {
		if (offset > 0) {
			out.write(buf, 0, (offset + 7) >> 3);
			offset = 0;
		}
	}
}
