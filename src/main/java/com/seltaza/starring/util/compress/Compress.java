package com.seltaza.starring.util.compress;

final class Compress {
	//数据结构相关常量
	static final int BITS = 16;					// setting the max number of bits to 16
	static final int INIT_BITS = 9;				// initial number of bits/code
	static final int HSIZE = 69001;				// 95% occupancy
	/**
	 * One slot per code of up to BITS bits: 1 << 16 gives 65536 entries.
	 */
	static final int SUFFIX_TAB_SZ = 1 << BITS;	// (1<<BITS)
	static final int STACK_SZ = 8000;			// default stack size+1
	// common
	static final byte[] magic_header = { (byte) 0x1f, (byte) 0x9d }; // 1F 9D
	static final int BIT_MASK 		= 0x1f;		// 00011111
	static final int BLOCK_MASK 	= 0x80;		// 10000000
	static final int FIRST 			= 257;		// first free entry
	static final int CLEAR 			= 256;		// table clear output code
	//--------------------------------------------------------------------------------------
	//decompress
	static final byte[] lmask = { (byte) 0xff, (byte) 0xfe, (byte) 0xfc,
			(byte) 0xf8, (byte) 0xf0, (byte) 0xe0, (byte) 0xc0, (byte) 0x80,
			(byte) 0x00 };
	/**
	 * rmask[n] keeps the low n bits and lmask[n] the high 8 - n bits, so n runs from 0 to 8.
	 */
	static final byte[] rmask = { (byte) 0x00, (byte) 0x01, (byte) 0x03,
			(byte) 0x07, (byte) 0x0f, (byte) 0x1f, (byte) 0x3f, (byte) 0x7f,
			(byte) 0xff };
}
