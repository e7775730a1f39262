/*
 * IBuffer whose buffer operations hold no data: reads and lookups give null, 0 or false, writes
 * give 0 or false, and the void methods do nothing. The only real access is getValue, which reads
 * parameters from the wrapped HTTP request. Callers use it as a carrier for the request, not as a
 * byte buffer.
 */
package com.seltaza.starring.buffer.support;

import com.seltaza.starring.buffer.IBuffer;

import javax.servlet.http.HttpServletRequest;

/**
 * <p>Title: 网银ASPS</p>
 *
 * <p>Description: 过滤器用于redirect到交易报文的缓冲区</p>
 *
 */
public class HttpServletData
    implements IBuffer
{

    private HttpServletRequest request;

    public HttpServletData( HttpServletRequest request )
    {
        this.request = request;
    }

    public byte[] getAll()
    {
        return null;
    }

    public byte[] getAllData()
    {
        return null;
    }

    public int getSize()
    {
        return 0;
    }

    public boolean isReadable()
    {
        return false;
    }

    public boolean isWritable()
    {
        return false;
    }

    /**
     * 重置缓冲区，使其变为可读xxxxx，但是可写的状态
     *
     * 取消但前所有操作游标的标记，并将所有数据及操作发标初始化
     * 
     * 接口指示不需实现
     *
     * @return boolean 可用状态
     */
    public boolean reset()
    {
        return false;
    }

    public IBuffer getBuffer()
    {
        return null;
    }

    public IBuffer getBuffer( String mark )
    {
        return null;
    }

    public IBuffer getBuffer( int length )
    {
        return null;
    }

    public boolean setLength( int length )
    {
        return false;
    }

    /**
     * Returns 0 rather than -1, so a reader looping until -1, such as a BufferInputStream over
     * this object, would not stop by itself; check isReadable first.
     */
    public int read()
    {
        return 0;
    }

    public byte[] read( int length )
    {
        return null;
    }

    public void skip( int length )
    {
    }

    public boolean skip( byte[] data )
    {
        return false;
    }

    /**
     * 跳动，直至遇到data数据
     *
     * 移动至下一次data数据出现的位置
     *
     * @param data byte[]  需要检查的数据
     * @return boolean 是否遇到过数据
     */
    public boolean skipTo( byte[] data )
    {
        return false;
    }

    public void skipEnd()
    {
    }

    public boolean write( int data )
    {
        return false;
    }

    public int write( byte[] data )
    {
        return 0;
    }

    public int write( byte[] data, int offset, int length )
    {
        return 0;
    }

    public int write( IBuffer data )
    {
        return 0;
    }

    public boolean mark( String mark )
    {
        return false;
    }

    public boolean goMark( String mark )
    {
        return false;
    }

    public void removeMark( String mark )
    {
    }

    public boolean isMark( String mark )
    {
        return false;
    }

    public void removeMarks()
    {
    }

    public int getLength()
    {
        return 0;
    }

    public int getLength( String mark )
    {
        return 0;
    }

    public boolean setCounter( String counter )
    {
        return false;
    }

    public int getCount( String counter )
    {
        return 0;
    }

    public void removeCounter( String counter )
    {
    }

    public void removeCounters()
    {
    }

    /**
     * Returns every value sent for the parameter key, or null when the request has no such
     * parameter.
     */
    public String[] getValue( String key )
    {
        return request.getParameterValues(key);
    }
}
