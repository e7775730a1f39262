package com.seltaza.starring.buffer.support;

import com.seltaza.starring.buffer.IBuffer;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>Title: 网银ASPS</p>
 *
 */
public abstract class AbstractBuffer
    implements IBuffer
{
    /**
     * 缓冲区起始保留位置
     */
    protected int begin;

    /**
     * 缓冲区当前结束位置
     */
    protected int end;

    /**
     * 当前可读位置，游标
     */
    private AtomicInteger cursor = null; // cursor

    /**
     * 交易报文缓冲分配最大值
     */
    protected int limit;

    /**
     * 是否可读
     */
    private boolean isReadable = true;

    /**
     * 是否可写
     */
    private boolean isWritable = true;

    /**
     * 标记表
     */
    protected ConcurrentMap<String, Integer> marks = null;

    /**
     * 计数标记表
     */
    protected ConcurrentMap<String, Integer> counters = null;

    /**
     *
     * @param begin int
     * @param end int
     * @param limit int
     * @param isReadable boolean
     * @param isWritable boolean
     */
    protected AbstractBuffer( int begin, int end, int limit,
                             boolean isReadable, boolean isWritable )
    {

        // A negative limit means unlimited, so begin and end are checked against limit only when
        // it is zero or more; begin may never pass end.
        if (begin < 0 || end < 0 || (limit >= 0 && (begin > limit || end > limit)) ||
            begin > end)
        {
            throw new IllegalArgumentException("wrong size info (begin,end)");
        }
        // The cursor starts at 0 whatever begin is; subclasses move it to begin themselves, as
        // InputStreamBuffer does.
        cursor = new AtomicInteger(0);
        this.begin = begin;
        this.end = end;
        this.limit = limit;

        this.isReadable = isReadable;
        this.isWritable = isWritable;
    }

    /**
     * 返回当前游标的位置
     *
     * @return int
     */
    protected int getCursor()
    {
        return cursor.get();
    }

    /**
     * 设置当前游标的位置
     *
     *
     * @param cursor int
     * @return boolean
     */
    protected boolean setCursor( int cursor )
    {
        // Positions outside [begin, end] are refused and leave the cursor unchanged.
        if (!checkCursor(cursor))
        {
            return false;
        }
        this.cursor.set(cursor);
        return true;
    }

    /**
     * 设置当前游标的位置
     *
     * 如果当前游标值与old值一致则设置成功，否则设置失败
     *
     * @param old int
     * @param cursor int
     * @return boolean
     */
    protected boolean setCursor( int old, int cursor )
    {
        // Compare-and-set fails if another thread moved the cursor after old was read, so callers
        // such as skip() can retry.
        if (!checkCursor(cursor))
        {
            return false;
        }
        return this.cursor.compareAndSet(old, cursor);
    }

    /**
     * 检查指定的游标是否对当前数据有效
     *
     * @param index int
     * @return boolean
     */
    public boolean checkCursor( int index )
    {
        // Both ends are inclusive: a cursor equal to end is valid and means nothing is left to
        // read.
        if (index < begin ||
            index > end)
        {
            return false;
        }
        return true;
    }

    /**
     * 获取缓冲大小
     *
     * 该值与增长策略相关，如果为动态长度则返回的是缓存中的实际数据大小
     *
     * @return int
     */
    public int getSize()
    {
        return end - begin;
    }

    /**
     * 缓冲是否可读
     *
     * @return boolean
     */
    public boolean isReadable()
    {
        return isReadable;
    }

    /**
     * 缓冲是否可写
     *
     * @return boolean
     */
    public boolean isWritable()
    {
        return isWritable;
    }

    /**
     * 在当前的游标位置设置一个标记
     *
     * 如果要设置的标记存在，则不成功
     * 如果游标不在缓冲区范围内也不成功
     *
     * @param mark String
     * @return boolean
     */
    public boolean mark( String mark )
    {
        int index = cursor.get();
        if (!checkCursor(index))
        {
            return false;
        }

        // marks starts null, so subclasses must assign it before any mark call. A name already in
        // use keeps its old position, and the call returns false.
        return marks.putIfAbsent(mark, new Integer(index)) == null;

    }

    /**
     * 返回指定的标记位置
     *
     * 如果操作游标不在缓冲范围内，则返回失败
     *
     * @param mark String
     * @return boolean 是否成功返回到指定的游标位置
     */
    public boolean goMark( String mark )
    {
        Integer index = marks.get(mark);
        // A mark is used once: it is removed even when the jump below fails.
        marks.remove(mark);
        if (index == null)
        {
            return false;
        }
        return setCursor(index.intValue());
    }

    /**
     * 删除指定的标记
     *
     * @param mark String
     */
    public void removeMark( String mark )
    {
        marks.remove(mark);
    }

    /**
     * 当前游标是否已在指定标记的位置
     *
     * @param mark String
     * @return boolean
     */
    public boolean isMark( String mark )
    {
        Integer index = marks.get(mark);
        if (index == null)
        {
            return false;
        }
        if (cursor.get() == index.intValue())
        {
            return true;
        }
        return false;
    }

    /**
     * 移出所有标记
     */
    public void removeMarks()
    {
        marks.clear();
    }

    /**
     * 设置缓冲区长度
     *
     * 当指定的长度大于当前长度或小于0时，则不成功
     * 位于新长度之外的标记将被删除
     *
     * @param length int
     * @return boolean
     */
    public boolean setLength( int length )
    {
        // Only shrinking is allowed, because the new end must not pass the current one. A length
        // of 0 leaves begin == end.
        if (begin + length > end || length < 0)
        {
            return false;
        }

        // The cursor is not moved. If it now lies past end, cursor-based calls report failure
        // until it is set again.
        end = begin + length;

        // Marks beyond the new end are dropped so that goMark cannot land outside the data.
        synchronized (marks)
        {
            Iterator<Map.Entry<String,Integer>> i = marks.entrySet()
                .iterator();
            while (i.hasNext())
            {
                Map.Entry<String, Integer> e = i.next();
                if (!checkCursor(e.getValue().intValue()))
                {
                    marks.remove(e.getKey());
                }
            }

        }

        return true;
    }

    /**
     * 获取缓冲区数据长度
     *
     * 从当前游标所在处到缓冲末尾的长度
     *
     * 如果缓冲限制长度，此方法同getSize
     *
     * 如果当前游标所在处大于长度后，则返回-1
     *
     * @return int, 如果当前操作位置超出缓冲区长度返回-1
     */
    public int getLength()
    {
        int length = 0;
        int index = cursor.get();
        if (!checkCursor(index))
        {
            return -1;
        }
        // For example, end 10 and cursor 4 give 6.
        length = end - index;
        return length;
    }

    /**
     * 获取缓冲区从当前位置至指定标记的位置之间数据的长度
     *
     * 如果当前操作位置超出缓冲区长度或该标志不存在则返回-1
     *
     * @param mark String, 操作游标的标记
     * @return int
     */
    public int getLength( String mark )
    {
        Integer m = marks.get(mark);
        if (m == null)
        {
            return -1;
        }
        int index = cursor.get();
        if (!checkCursor(index))
        {
            return -1;
        }
        int length = index - m.intValue();
        // The distance is absolute, so a mark on either side gives the same value: cursor 7 and
        // mark 3 give 4.
        return length < 0 ? -length : length;
    }

    /**
     * 跳过指定的长度
     *
     * 如果跳动后的操作游标大于缓冲区长度或者小于起始位置的情况下则取消跳动
     *
     * @param length int
     */
    public void skip( int length )
    {
        // Zero and negative lengths are ignored, so skip never moves the cursor backwards.
        if (length <= 0)
        {
            return;
        }

        // Re-read the cursor and retry whenever another thread changed it between the read and the
        // compare-and-set.
        for(;;)
        {
            int start = getCursor();
            int end = start+length;
            if (!checkCursor(end))
            {
                // A skip that would pass end is not done at all, and the cursor stays where it
                // was.
                break;
            }
            if (setCursor(start, end))
            {
                break;
            }
        }

    }

    /**
     * 跳过缓冲剩余的所有数据
     */
    public void skipEnd()
    {
        // This moves straight to end without reading, so it never waits for more data.
        setCursor(end);
    }

    /**
     * 在当前游标位置设置一个计数标记，该标记可用于计算游标的偏移，且只需创建不用删除
     *
     * 如果计数标记已经存在则返回false
     *
     * @param counter String, 计数标记
     * @return boolean, 是否成功创建指定的计数标记
     */
    public boolean setCounter( String counter )
    {
        int index = cursor.get();
        if (counter == null)
        {
            return false;
        }
        if (!checkCursor(index))
        {
            return false;
        }
        // An existing counter keeps its original position; counters are never overwritten.
        if (counters.putIfAbsent(counter, new Integer(index)) == null)
        {
            return true;
        }

        return false;
    }

    /**
     * 按指定的计数标记，获取计数标记所在之后到当前游标的缓冲区长度
     *
     * 如果当前操作位置超出缓冲区长度或该计数标记不存在则返回0
     *
     * @param counter String, 操作游标的计数标记
     * @return int
     */
    public int getCount( String counter )
    {
        // A result of 0 covers a null name, an unknown counter, an invalid cursor and a cursor
        // that has not moved.
        if (counter == null)
        {
            return 0;
        }

        Integer c = counters.get(counter);
        if (c == null)
        {
            return 0;
        }
        int index = cursor.get();
        if (!checkCursor(index))
        {
            return 0;
        }

        // The value is signed and goes negative after moving back past the counter: a counter at 5
        // with the cursor at 2 gives -3.
        return index - c.intValue();
    }

    /**
     * 删除指定的计数标记
     *
     * @param counter String, 操作游标的计数标记
     */
    public void removeCounter( String counter )
    {
        counters.remove(counter);
    }

    /**
     * 移出所有计数标记
     */
    public void removeCounters()
    {
        counters.clear();
    }

    /**
     * 读取数据操作前，必须判断是否可读。
     * 如果可读则调用read0()方法，否则返回-1
     *
     * @return int
     */
    public int read()
    {
        // A buffer that is not readable gives -1, the same value as end of data.
        if (isReadable)
        {
            return read0();
        }
        return -1;
    }

    /**
     *
     *
     * 保证线程安全，由子类实现保证线程安全所需额外措施
     *
     * @return int
     */
    protected abstract int read0();

    /**
     * 读取一集合数据
     *
     *
     * @param length int
     * @return byte[]
     */
    public byte[] read( int length )
    {
        if (isReadable)
        {
            // When the buffer is not readable the result is null, not an empty array.
            return read0(length);
        }
        return null;
    }

    /**
     * 保证线程安全，由子类实现保证线程安全所需额外措施
     *
     * @param length int
     * @return byte[]
     */
    protected abstract byte[] read0( int length );

    /**
     * 写入一个数据
     *
     * @param value int
     * @return boolean
     */
    public boolean write( int value )
    {
        if (isWritable)
        {
            return write0(value);
        }
        return false;
    }

    /**
     * 保证线程安全，由子类实现保证线程安全所需额外措施
     *
     * @param value int
     * @return boolean
     */
    protected abstract boolean write0( int value );

    /**
     * 写入一个数据集合
     *
     * @param data byte[]
     * @return int
     */
    public int write( byte[] data )
    {
    	
        // A null data throws NullPointerException here, before the writable check.
        return write(data, 0, data.length);
    }

    /**
     * 写入一个数据集合
     * 局部线程安全，由子类实现保证线程安全所需额外措施
     *
     * @param data byte[]
     * @param offset int
     * @param length int
     * @return int
     */
    public int write( byte[] data, int offset, int length )
    {
        // Not writable gives -1, so -1 and the count of bytes written share this return value.
        if (isWritable)
        {
            return write0(data, offset, length);
        }
        return -1;
    }

    /**
     * 保证线程安全，由子类实现保证线程安全所需额外措施
     *
     * @param data byte[]
     * @param offset int
     * @param length int
     * @return int
     */
    protected abstract int write0( byte[] data, int offset, int length );

    /**
     * 读取一个缓冲区中的数据至缓冲区
     *
     * @param buffer IBuffer
     * @return int
     */
    public int write( IBuffer buffer )
    {
        if (isWritable)
        {
            return write0(buffer);
        }
        return -1;
    }

    /**
     * 保证线程安全，由子类实现保证线程安全所需额外措施
     *
     * @param buffer IBuffer
     * @return int
     */
    protected abstract int write0( IBuffer buffer );

    /**
     * 删除一集合数据
     *
     * @param length int
     * @return int
     */
    protected abstract int delete0( int length );

}
