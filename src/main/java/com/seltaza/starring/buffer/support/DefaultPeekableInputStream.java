/*
 * PeekableInputStream subclass whose initializeBuffer hands back a new, empty
 * ByteArrayOutputStream on every call.
 */
package com.seltaza.starring.buffer.support;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * <p>Title: SSPS</p>
 *
 */
public class DefaultPeekableInputStream
    extends PeekableInputStream
{

    public DefaultPeekableInputStream( InputStream input )
    {
        super(input);
    }

    protected ByteArrayOutputStream initializeBuffer()
    {
        return new ByteArrayOutputStream();
    }

}
