/*
 * Presents an InputStream, or a parent InputStreamBuffer, as a read-only IBuffer with no length
 * limit, whose end and cursor grow as bytes are read. Nothing is kept until the first successful
 * mark, which creates a LinkedByteBuffer and fixes firstIndex at the cursor. From then on, bytes
 * read through read0() are appended to it, so goMark can move the cursor back and read0() replays
 * recorded bytes before pulling new ones. Lookahead methods use the two internal marks to read
 * ahead and then restore the cursor. The lock serialises use of the record's own cursor and the
 * read-then-advance steps.
 */
package com.seltaza.starring.buffer.support;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Title: 网银ASPS</p>
 *
 * <p>
 * Description:
 * 
 * 提供数据读取服务， 该方法不限制数据读取长度，支持标记，支持计数，从输入流中读取数据
 * 该方法不支持写入操作，调用写方法将会总是返回失败（-1）
 *
 * 可能会阻塞操作
 * </p>
 *
 */
public class InputStreamBuffer extends AbstractBuffer
{

    /**
     * Internal mark names for lookahead. Because mark fails when the name already exists, callers
     * must not use these names themselves.
     */
    private final static String ISB_TRY_BEGIN = "_ISB_TRY_BEGIN_";

    private final static String ISB_FLAG_BEGIN = "_ISB_FLAG_BEGIN_";

    /**
     * 起始缓冲的起始标志，当该标志为-1时，表示该缓冲的内容从未被保存
     */
    private int firstIndex = -1;

    /**
     * 读取到的数据缓冲池
     */
    private LinkedByteBuffer buffer = null;

    /**
     * 输入流
     */
    private InputStream input = null;

    /**
     * 基础缓冲区
     */
    private InputStreamBuffer baseBuffer = null;

    private ByteBuffer rdbyte;
    
    /**
     * Guards the record's cursor, which is set to cursor - firstIndex before each access, together
     * with the cursor and end updates that go with it.
     */
    private Object lock = new Object();

    /**
     * Starts with begin = end = cursor = 0 and limit -1 (unlimited); readable but not writable, so
     * the public write methods in AbstractBuffer return false or -1.
     */
    public InputStreamBuffer( InputStream input )
    {
        super(0, 0, -1, true, false);
        setCursor(begin);
        marks = new ConcurrentHashMap<String, Integer>();
        counters = new ConcurrentHashMap<String, Integer>();
        this.input = input;
        rdbyte = ByteBuffer.allocate(1);
        rdbyte.put(0,(byte)-1);

    }

    /**
     * Child buffer that pulls each new byte through baseBuffer.read(), so reading it also advances
     * the parent's cursor. Its own cursor starts at 0.
     */
    public InputStreamBuffer( InputStreamBuffer baseBuffer, int start,
                             int length )
    {
        super(0, 0, -1, true, false);
        setCursor(begin);
        marks = new ConcurrentHashMap<String, Integer>();
        counters = new ConcurrentHashMap<String, Integer>();
        this.baseBuffer = baseBuffer;
        rdbyte = ByteBuffer.allocate(1);
        rdbyte.put(0,(byte)-1);
    }

    /**
     * 该方法不会对数据的读取位置造成影响
     *
     * 等于方法getAllData();
     *
     * @return byte[]
     */
    public byte[] getAll()
    {
        return getAllData();
    }

    /**
     * 该方法不会对数据的读取位置造成影响
     *
     * 除被mark()过的数据(其实是第一个mark之前无论游标如何跳动的数据)外，
     * 其余的数据，总是只保存最后一次读取到的数据
     *
     * @return byte[]
     */
    public byte[] getAllData()
    {
        // Fails, returning null, if ISB_FLAG_BEGIN is already set or the cursor is out of range.
        // The mark also makes sure recording has started.
        if (!mark(ISB_FLAG_BEGIN))
        {
            return null;
        }

        // Pulls the rest of the source into the record, so everything from firstIndex onward is
        // held.
        skipEnd();

        // goMark also removes the mark again.
        goMark(ISB_FLAG_BEGIN);

        // Converts the absolute cursor to an index in the record; for example, cursor 12 with
        // firstIndex 5 gives 7.
        buffer.setCursor(getCursor() - firstIndex);
        return buffer.getAllData();

    }

    /**
     * 指示不需实现
     *
     * @return boolean
     */
    public boolean reset()
    {
        return false;
    }

    /**
     * 总是返回以当前游标位置为起始，用getCursor()至end的缓冲区
     *
     * 建议使用这种方式取数据，会减少大量数据连带拷贝的工作
     *
     * @return IBuffer
     */
    public IBuffer getBuffer()
    {
        int cursor = getCursor();
        if (!checkCursor(cursor))
        {
            return null;
        }
        // The child holds no data of its own: each byte it reads is pulled from this buffer at its
        // current cursor.
        return new InputStreamBuffer(this, cursor, 0);
    }

    /**
     * 如果当前缓冲被计划为基础缓冲，那么此处返回的缓冲必为动态长度的，且当数据填充到该基础缓冲时可能使其长度大于mark处指定的长度
     * 该基础为起始缓冲。在基础缓冲中的mark()方法，都是对该基础缓冲的动态长度有效
     *
     * 由于可能发生基础缓冲长度的限制，如果当前游标或者返回的缓冲大小超过了该长度，则出错返回
     * 总是返回以当前游标位置为起始，指定mark处至当前游标处为结束的缓冲区
     * 指定的标志如果不存在，或者数据超过当前有效缓冲区，则数据将取出所有缓冲数据或者到指定标志
     *
     *
     * @param mark String
     * @return IBuffer
     */
    public IBuffer getBuffer( String mark )
    {
        int cursor = getCursor();
        if (!checkCursor(cursor))
        {
            return null;
        }

        Integer m = marks.get(mark);

        // Returns null when the mark is missing or its position no longer lies within [begin,
        // end].
        if (m == null || !checkCursor(m))
        {
            return null;
        }

        IBuffer data = null;
        synchronized (lock) {           
            // Takes the span between the mark and the cursor in either direction; for example,
            // mark 5, cursor 12 and firstIndex 3 start the record at 2 and take 7 bytes. The
            // buffer's own cursor is not moved.
            if (m.intValue() < cursor)
            {
                buffer.setCursor(m.intValue() - firstIndex);
                data = buffer.getBuffer(cursor - m.intValue());
            }
            else
            {
                buffer.setCursor(cursor - firstIndex);
                data = buffer.getBuffer(m.intValue() - cursor);
            }
        }
        return data;
    }

    /**
     * 从当前位置读取指定长度的数据
     * 该方法会导致流中数据的等待，方法调用不构成数据长度的限制
     *
     * @param length int 数据长度
     * @return IBuffer 保存读取数据的缓冲对象
     */
    public IBuffer getBuffer( int length )
    {
        // Starts recording if needed, so the bytes copied in below can later be reached through
        // goMark.
        mark(ISB_TRY_BEGIN);
        //写入buffer中，支持goMark,mark操作
        byte[] data= read0(length);
        // read0(int) bypasses the cursor, so the bytes are appended to the record here and end and
        // the cursor are moved by hand.
        buffer.write(data);
        end += length;
        setCursor(end);
        return new ReadonlyByteBuffer(data);
    }

    /**
     * 读取一个数据至缓冲区
     * 该方法不会发生阻塞异常，对于当前游标未至缓冲区尾的情况，将会努力获取数据，否则将直接返回缓冲区数据
     *
     * 保证游标的绝对正确，其他设置游标的方法都必须保证游标的绝对正确性
     *
     * 读取数据与游标设置构成自旋锁操作，用以保证游标一致性。尽量在其它游标设置的方法内进行相同操作，
     * 考虑在基方法中进行封装
     *
     * 此处是InputStreamBuffer最频繁的操作之一，必须加以关注
     *
     * @return int 读取到的数据，如果读取失败返回-1
     */
    public int read0()
    {
    	int len = 0;
				
        // Sources are tried in order: recorded bytes, then the parent buffer, then the input
        // stream.
        int cursor = getCursor();  //获取当前游标
        

        int data = -1;

        if (buffer != null)
        {
            // Bytes before firstIndex were never recorded and cannot be replayed.
            if (cursor < firstIndex)
            {
                throw new BaseException("11016",
                                        new Object[]
                                        {"操作光标小于最小值[" + firstIndex + "]"});
            }
            // Replay case. For example, with firstIndex 4, 10 recorded bytes and cursor 8, the
            // record holds position 8 at index 4, so the cursor becomes 9 and that byte is
            // returned.
            if (cursor - firstIndex < buffer.getSize())
            {
            	synchronized (lock) {
                	// The compare-and-set fails if another thread moved the cursor since it was
                	// read above, and this is reported as an exception rather than retried.
                	if (!setCursor(cursor, cursor + 1))
                    {
                        throw new BaseException("11016",
                                                new Object[]
                                                {"移动操作光标失败"});
                    }
                    buffer.setCursor(cursor - firstIndex);
                    data = buffer.read();
    			}
                return data;
            }
        }

        //读取baseBuffer
        if (baseBuffer != null)
        {
        	// Gets a new byte from the parent; -1 means the parent has no more data, and nothing
        	// changes.
        	synchronized (lock) {
        		data = baseBuffer.read();
                if (data != -1)
                {
                    if (buffer != null)
                    {
                        // The record's cursor may have been left mid-record by a replay, so it is
                        // moved to the end before appending.
                        buffer.skipEnd();
                        buffer.write(
                                data) ;
                    }
                    // end must grow before the cursor moves, because setCursor rejects positions
                    // above end.
                    end++;
                    setCursor(cursor + 1);
                }
                return data;
			}
           
        }

        // Reached only when neither a record covering the cursor nor a parent buffer applies.
        if (input == null)
        {
            throw new BaseException("11016",
                                    new Object[]
                                    {"缓冲未初始"});
        }

        //读取输入流
        synchronized (lock) {
        	try
            {
                data = input.read();
            }
            catch (IOException e)
            {
                e.printStackTrace(BaseLog.getExpOut());
                throw new BaseException("11016", e,
                                        new Object[]
                                        {"从输入流中读取数据失败"});
            }

            if (data != -1)
            {
                // Same order as above: grow end first so that the new cursor passes checkCursor.
                end++;
                setCursor(getCursor() + 1);
                
                if (buffer != null){
                    buffer.skipEnd();
                    buffer.write(data);
                }
            }
		}
        
        

        return data;
    }

    /**
     * Reads byte by byte through read0(), so cursor, end and record are all updated. It stops
     * early at end of data and returns only the bytes got; for example, length 5 on a source with
     * 3 bytes left gives a 3-byte array.
     */
    public byte[] read00(int length)
	{
    	byte[] data = new byte[length];
    	int len = 0;
    	
    	int d = 0;
    	while (len < length && (d = read0()) != -1)
		{
    		data[len] = (byte) d;
    		len ++ ;
		}
		byte[] res = new byte[len];
		System.arraycopy(data, 0, res, 0, len);
		
		return res;
	}
    
    /**
     * 从输入流或基础data中读取length字节数据
     * 与其他成员变量不相干的纯粹读操作，不需要加锁
     * 读操作时对输入流成员变量input及基础buffer的变量baseBuffer有操作，都是读操作，不影响其状态，不需加锁
     */
    public byte[] read0( int length )
    {
        // Raw bulk read that does not touch this buffer's cursor, end or record. With neither a
        // parent nor a stream it returns length zero bytes.
        byte[] data = new byte[length];
        int len = 0;
        int d = 0;
        try
        {
	        if (baseBuffer != null){
	        	data = baseBuffer.read0(length);
	        } else if (input!=null){
				int rlen = 0;
				// Blocks until length bytes are filled; end of stream before that throws
				// BaseException.
				for (int recv=0;recv<length;recv+=rlen) {
					rlen = recv;
					if ((rlen=input.read(data,rlen,length-rlen))<0) {
						throw new BaseException("10410",new Object[]{new Integer(length-rlen)});
					}
				}
			
	        }
        }catch (BaseException e)
        {
        	throw e;
        }
        catch (SocketTimeoutException e){
        	throw new BaseException("11118", e, new Object[] { "Socket", "", "read err，" + length  });
        }
        catch (Exception e){
        	for(Throwable thr:e.getSuppressed()){
        		if(thr instanceof SocketTimeoutException){
        			throw new BaseException("11118", e, new Object[] { "Socket", "", "read err，" + length  });
        		}
        	}
        	throw new BaseException("10000", e, new Object[] { "read err，" + length  });
        }
        return data;
    }

    ///////////////////////以下方法当不可写时总是返回false或者-1/////////////////////////

    public boolean write0( int value )
    {
        // Public write0 methods always fail, since this buffer only reads.
        return false;
    }

    public int write0( byte[] data, int offset, int length )
    {
        return -1;
    }

    public int write0( IBuffer buffer )
    {
        return -1;
    }

    public int delete0( int length )
    {
        return -1;
    }

    /**
     * 用指定的data数据 和当前游标相同位置的数据进行比较
     * 如果data数据已经大于当前缓冲尾，则返回false
     *
     * @param data byte[]
     * @return boolean
     */
    public boolean skip( byte[] data )
    {
        if (data == null || data.length == 0)
        {
            return false;
        }
        
        synchronized (lock) {
        	// Marking starts recording, so every byte read in the loop can be replayed after
        	// goMark restores the cursor.
        	mark(ISB_TRY_BEGIN);

            for (int i = 0; i < data.length; i++)
            {
                int b = read0();
                if (b == -1)
                {
                    // On end of data or a mismatch the cursor goes back to where the call started.
                    // On success it stays just after the matched bytes.
                    goMark(ISB_TRY_BEGIN);
                    return false;
                }
                if (b != data[i])
                {
                    goMark(ISB_TRY_BEGIN);
                    return false;
                }
            }
            removeMark(ISB_TRY_BEGIN);
            return true;
		}
        
    }

    /**
     * 跳过指定的长度
     *
     * 逐个读取数据，遇到数据结束时停止
     *
     * @param length int
     */
    public void skip( int length )
    {
    	// Unlike AbstractBuffer.skip, this reads, and so can pull new bytes from the source, and
    	// it stops quietly at end of data.
    	synchronized (lock) {
    		for(int i=0; i<length; i++)
            {
                if(read0() == -1)
                {
                    break;
                }
            }
		}
        
    }

    public void skipEnd()
    {

    	synchronized (lock) {
    		// Does nothing if ISB_TRY_BEGIN is already set.
    		if(!mark(ISB_TRY_BEGIN)){
                return;
            }
            // Reads to the end only to record the data and fix end; the cursor is then put back,
            // so it does not stay at the end.
            while (read0() != -1)
            {
            }
            goMark(ISB_TRY_BEGIN);
        }
    }

    /**
     * 由于该方法不限制长度，该方法可能导致阻塞
     *
     * 如果未找到指定数据，则返回到开始前的位置
     *
     * @param data byte[]
     * @return boolean
     */
    public boolean skipTo( byte[] data )
    {
        if (data == null || data.length == 0)
        {
            return false;
        }
        
        synchronized (lock) {
        	int b = 0;
            mark(ISB_TRY_BEGIN);
            // Each pass marks a candidate start and compares up to data.length bytes from it.
            // After a mismatch the next pass starts just after the byte that did not match.
            while (b != -1)
            {
                mark(ISB_FLAG_BEGIN);
                int i = 0;
                for (; i < data.length && (b != -1); i++)
                {
                    b = read0();
                    if (b != data[i])
                    {
                        break;
                    }
                }

                // Full match: the cursor is returned to the first byte of the match, not past it.
                if (i == data.length)
                {
                    goMark(ISB_FLAG_BEGIN);
                    removeMark(ISB_TRY_BEGIN);
                    return true;
                }

                removeMark(ISB_FLAG_BEGIN);
            }
            // Source ran out without a match, so the cursor goes back to where the search began.
            goMark(ISB_TRY_BEGIN);
		}

        return false;
    }

    /**
     * 支持在缓冲区最大长度范围外做标记
     * 如果在缓冲区外做标记，并增加长度，依然能回到标志的位置
     *
     * @param mark String
     * @return boolean
     */
    public boolean mark( String mark )
    {
        if (!super.mark(mark))
        {
            return false;
        }

        // The first successful mark starts recording at the current cursor; later marks reuse the
        // same record and firstIndex.
        if (buffer == null)
        {
            buffer = new LinkedByteBuffer();
            this.firstIndex = getCursor();
        }
        return true;
    }

    /**
     * 设置缓冲区长度
     *
     * @param length int
     * @return boolean
     */
    public boolean setLength( int length )
    {
        if (length < 0)
        {
            return false;
        }
        /*
         * 如果读取到了缓冲区之外的地方，先读取一次数据，保证长度的明确性
         * 如果在缓冲区外设置长度，必须先读取到原长度，再设置新长度
         */
        if (begin + length > end)
        {
            // Length beyond the current end: reads length raw bytes through read0(int), which
            // changes neither end nor the record, then restores the cursor and reports success.
            mark(ISB_TRY_BEGIN);
            read0(length);
            goMark(ISB_TRY_BEGIN);

            return true;
        }

        // Within the current end: shrinks end and drops marks that fall outside it.
        return super.setLength(length);
    }

    /**
     * 返回缓冲中当前游标之后的数据长度，加上输入流中可直接读取的长度
     *
     * @return int
     */
    public int getLength()
    {
        int bufLen = 0;

        // Recorded bytes after the cursor; without a record this part stays 0.
        if (buffer != null)
        {
            buffer.setCursor(getCursor() - firstIndex);
            bufLen = buffer.getLength();
        }

        int streamLen = getStreamLength();
        // A stream length of 0 or -1 (unknown) adds nothing; for example, 4 recorded bytes left
        // and 3 available give 7.
        if (streamLen > 0)
        {
            bufLen += streamLen;
        }

        return bufLen;
    }

    /**
     * Bytes the stream can give without blocking, taken from the parent when there is no stream.
     * Returns -1 when available() fails or there is no source.
     */
    protected int getStreamLength()
    {
        if (input != null)
        {
            try
            {
                return input.available();
            }
            catch (IOException e)
            {
                return -1;
            }
        }
        else if (baseBuffer != null)
        {
            return baseBuffer.getStreamLength();
        }
        else
        {
            return -1;
        }
    }

}
