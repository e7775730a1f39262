/*
 * Decodes .Z data on the fly as a FilterInputStream. The constructor consumes and checks the three
 * header bytes. After that, getcode() yields one LZW code at a time, fill() expands it into the
 * byte stack in reverse order, and read pops the stack so bytes come out forward. tabPrefix and
 * tabSuffix store each code as (previous code, last byte). free_ent, n_bits and clear_flg are
 * shared by fill() and getcode() to keep the code width in step with the encoder.
 */
package com.seltaza.starring.util.compress;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取 Unix compress(.Z) 格式数据并输出解压后的字节<br>
 * 构造时读取并校验文件头(1F 9D 及标志字节)；代码按 n_bits 字节一组读取，代码位数增加或遇到 CLEAR 时
 * 丢弃当前组余下的位，与 Compressor 及 compress/gzip 的格式一致。
 */
public class UncompressInputStream extends FilterInputStream {

	private final int maxbits;
	private final boolean blockMode;
	private final int maxmaxcode;

	private final int[] tabPrefix = new int[Compress.SUFFIX_TAB_SZ];
	private final byte[] tabSuffix = new byte[Compress.SUFFIX_TAB_SZ];
	private byte[] stack = new byte[Compress.STACK_SZ];
	private int stackTop = 0;

	private int n_bits = Compress.INIT_BITS;
	private int maxcode = (1 << Compress.INIT_BITS) - 1;
	private int free_ent;
	private boolean clear_flg = false;

	private final byte[] group = new byte[Compress.BITS];
	private int offset = 0;
	private int size = 0;

	private int oldcode = -1;
	private int finchar = 0;
	private boolean eof = false;

	/**
	 * @param is .Z 格式数据
	 * @throws IOException 文件头不是 compress 格式或位数超过 16
	 */
	public UncompressInputStream(InputStream is) throws IOException {
		super(is);
		int m1 = is.read();
		int m2 = is.read();
		// The header constant is masked with 0xff because read() returns 0 to 255, while the
		// stored byte may be negative.
		if (m1 != (Compress.magic_header[0] & 0xff) || m2 != (Compress.magic_header[1] & 0xff)) {
			throw new IOException("Input not in compress format (read magic number 0x"
					+ Integer.toHexString(m1) + Integer.toHexString(m2) + ")");
		}
		int flags = is.read();
		if (flags < 0) {
			throw new IOException("Unexpected end of compress header");
		}
		maxbits = flags & Compress.BIT_MASK;
		blockMode = (flags & Compress.BLOCK_MASK) != 0;
		if (maxbits > Compress.BITS || maxbits < Compress.INIT_BITS) {
			throw new IOException("compressed with " + maxbits + " bits, can only handle "
					+ Compress.BITS + " bits");
		}
		maxmaxcode = 1 << maxbits;
		// Without block mode no CLEAR code is reserved, so new codes start right after the 256
		// single-byte codes.
		free_ent = blockMode ? Compress.FIRST : 256;
		// Codes below 256 stand for themselves: their suffix is the byte, and the expansion loop
		// in fill() stops at them.
		for (int i = 0; i < 256; i++) {
			tabSuffix[i] = (byte) i;
		}
	}

	private int readGroup(int n) throws IOException {
		int total = 0;
		// read may return fewer bytes than asked for. Looping fills the whole group, so only end
		// of stream gives a short count.
		while (total < n) {
			int r = in.read(group, total, n - total);
			if (r < 0) {
				break;
			}
			total += r;
		}
		return total;
	}

	private int getcode() throws IOException {
		// A new group is read in three cases: the current group is used up, a CLEAR came, or
		// free_ent passed maxcode. The last two start a new width, which mirrors where Compressor
		// pads its groups.
		if (clear_flg || offset >= size || free_ent > maxcode) {
			if (free_ent > maxcode) {
				n_bits++;
				maxcode = (n_bits == maxbits) ? maxmaxcode : (1 << n_bits) - 1;
			}
			if (clear_flg) {
				n_bits = Compress.INIT_BITS;
				maxcode = (1 << n_bits) - 1;
				clear_flg = false;
			}
			int got = readGroup(n_bits);
			if (got <= 0) {
				return -1;
			}
			offset = 0;
			// size is one past the last bit offset where a whole code can start. A full 9-byte
			// group at 9 bits gives 72 - 8 = 64, so codes start at 0, 9 and so on up to 63, which
			// is eight codes. A 3-byte tail gives 16, so only offsets 0 and 9.
			size = (got << 3) - (n_bits - 1);
			if (size <= 0) {
				return -1;
			}
		}
		int code = 0;
		int shift = 0;
		int bitPos = offset;
		int remaining = n_bits;
		while (remaining > 0) {
			int b = group[bitPos >> 3] & 0xff;
			int bitIdx = bitPos & 7;
			int take = Math.min(8 - bitIdx, remaining);
			// Bits are taken low bits first, matching how Compressor packs them.
			code |= ((b >> bitIdx) & ((1 << take) - 1)) << shift;
			shift += take;
			remaining -= take;
			bitPos += take;
		}
		offset += n_bits;
		return code;
	}

	private void push(byte b) {
		// Doubling lets push hold strings longer than the initial stack size.
		if (stackTop == stack.length) {
			byte[] n = new byte[stack.length * 2];
			System.arraycopy(stack, 0, n, 0, stack.length);
			stack = n;
		}
		stack[stackTop++] = b;
	}

	/**
	 * 解出下一个代码对应的字节串(逆序放入栈)，结束时返回 false
	 */
	private boolean fill() throws IOException {
		if (eof) {
			return false;
		}
		int code = getcode();
		if (code == -1) {
			eof = true;
			return false;
		}
		// The first code has no previous string, so it must be a literal byte.
		if (oldcode == -1) {
			if (code >= 256) {
				throw new IOException("corrupt input: first code " + code);
			}
			oldcode = code;
			finchar = code;
			push((byte) code);
			return true;
		}
		if (code == Compress.CLEAR && blockMode) {
			for (int i = 0; i < 256; i++) {
				tabPrefix[i] = 0;
			}
			clear_flg = true;
			// This is one below FIRST, so after the entry this call adds, free_ent is back at
			// FIRST.
			free_ent = Compress.FIRST - 1;
			code = getcode();
			if (code == -1) {
				eof = true;
				return false;
			}
		}
		int incode = code;
		if (code >= free_ent) {
			// code == free_ent means the string is the previous string plus its own first byte.
			// finchar is pushed first, because the stack is read backwards, and oldcode is
			// expanded in place of the entry that does not exist yet.
			if (code > free_ent) {
				throw new IOException("corrupt input: code " + code + " > " + free_ent);
			}
			push((byte) finchar);
			code = oldcode;
		}
		// Walks the prefixes back to a literal, pushing each last byte first.
		while (code >= 256) {
			push(tabSuffix[code]);
			code = tabPrefix[code];
		}
		finchar = tabSuffix[code] & 0xff;
		push((byte) finchar);
		// Once free_ent reaches maxmaxcode, no more entries are added until a CLEAR.
		if (free_ent < maxmaxcode) {
			tabPrefix[free_ent] = oldcode;
			tabSuffix[free_ent] = (byte) finchar;
			free_ent++;
		}
		oldcode = incode;
		return true;
	}

	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		int n = read(one, 0, 1);
		// Returning the byte as 0 to 255 keeps a 0xFF byte distinct from -1.
		return n <= 0 ? -1 : (one[0] & 0xff);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		int n = 0;
		while (n < len) {
			// The stack is refilled only when it is empty, and -1 is returned only if nothing was
			// copied.
			if (stackTop == 0 && !fill()) {
				break;
			}
			while (stackTop > 0 && n < len) {
				b[off + n++] = stack[--stackTop];
			}
		}
		return n == 0 ? -1 : n;
	}

	@Override
	public long skip(long n) throws IOException {
		byte[] tmp = new byte[4096];
		long done = 0;
		while (done < n) {
			int r = read(tmp, 0, (int) Math.min(tmp.length, n - done));
			if (r < 0) {
				break;
			}
			done += r;
		}
		return done;
	}

	@Override
	public int available() throws IOException {
		// Counts only bytes already decoded; nothing is read from the underlying stream.
		return stackTop;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
