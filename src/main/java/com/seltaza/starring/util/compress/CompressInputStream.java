/*
 * Wraps an input stream. The constructor calls build_header, whose body is empty, so nothing is
 * read up front.
 */
package com.seltaza.starring.util.compress;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class CompressInputStream extends FilterInputStream {

	public CompressInputStream(InputStream is ) throws IOException {
		super(is);
		build_header();
	}

	public void build_header()
	{
		
	}
}
