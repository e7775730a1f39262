package com.seltaza.starring.util.compress;

final class InputBuffer {
	private int InCnt;

	private int Current;

	private byte[] InBuff;

	/**
	 * The first count bytes of buffer are readable, starting at index 0. The array is kept, not
	 * copied.
	 */
	public InputBuffer(int count, byte[] buffer) {
		InCnt = count;
		Current = 0;
		InBuff = buffer;
	}

	/**
	 * Get a 8-bit byte from inbuffer
	 * 
	 * @return the next byte as 0..255, or -1 when the input is exhausted
	 */
	public int getbyte() {
		if (InCnt > 0) {
			InCnt--;
			// Masking maps each byte to 0..255, which leaves -1 free to mean end of input.
			return InBuff[Current++] & 0xff;
		} else {
			// ERROR end of input stream
			return -1;
		}
	}
}
