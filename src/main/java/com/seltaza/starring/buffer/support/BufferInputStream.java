/*
 * Adapts an IBuffer to an InputStream. Each read() call delegates to buffer.read(), which moves
 * the buffer's cursor, and a return of -1 from the buffer is seen as end of stream.
 */
package com.seltaza.starring.buffer.support;

import com.seltaza.starring.buffer.IBuffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>Title: 网银ASPS</p>
 *
 * <p>Description: 获取IBuffer的输入流</p>
 *
 */
public class BufferInputStream extends InputStream
{
    private IBuffer buffer = null;

    public BufferInputStream( IBuffer buffer )
    {
        this.buffer = buffer;
    }

    public int read() throws IOException
    {

        return buffer.read();
    }

    public IBuffer getBuffer()
    {
        return buffer;
    }
}
