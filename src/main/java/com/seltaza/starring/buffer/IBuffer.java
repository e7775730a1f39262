package com.seltaza.starring.buffer;

/**
 * <p>Title: 网银ASPS</p>
 *
 * <p>Description: 交易信息缓冲接口，IOFX底层数据缓冲对象，在整个处理过程中都在使用的中间信息</p>
 *
 * <p>接口的实现并不保证线程安全，由事务管理器及IOFX具体调用设计保证线程安全</p>
 *
 */
public interface IBuffer
{
    /**
     * 读取Buffer所有数据，但是对数据不造成移动影响
     * @return byte[] 读取出的数据
     */
    public byte[] getAll();

    /**
     * 读取Buffer所有数据，但是对数据不造成移动影响
     * @return byte[] 读取出的数据
     */
    public byte[] getAllData();

    /**
     * 获取Buffer大小
     * 该大小与增长操作有关，实现有限长度缓冲时，该数值代表实际大小，对缓冲区写写入作不会改变该大小
     * @return int 缓冲大小，如果返回-1表示不限长度
     */
    public int getSize();

    /**
     * 缓冲区是否可读
     * @return boolean 可读RETURN true;
     */
    public boolean isReadable();

    /**
     * 缓冲区是否可写
     * @return boolean 可写RETURN true;
     */
    public boolean isWritable();

    /**
     * 重置缓冲区，使其变为可读xxxxx，但是可写的状态
     *
     * 取消但前所有操作游标的标记，并将所有数据及操作发标初始化
     *
     *
     * @return boolean 可用状态
     */
    public boolean reset();

    /**
     * 从缓冲起始读取整个缓冲数据
     *
     * 根据现有的缓冲数据及缓冲状态构造一个全新的缓冲，保证原现有缓冲区完全不受影响
     * 如果当前位置超出标记，则读取至缓冲结束，否则读取至最近的标记处。
     * 除了在此读取过程中建立的标记（如果是不受限制的缓冲就无标记可言）外取消所建立的所有标记
     *
     * @return IBuffer 该缓冲内容的快照
     */
    public IBuffer getBuffer();

    /**
     * 从缓冲读取至指定标记的数据
     *
     * 根据现有的缓冲数据及缓冲状态构造一个全新的缓冲，保证原现有缓冲区完全不受影响
     * 如果标记不存在，则返回缓冲全部数据。
     * 除了在此读取过程中建立的标记（如果是不受限制的缓冲就无标记可言）外取消所建立的所有标记
     *
     * @param mark String 标记
     * @return IBuffer 该缓冲内容的快照指定长度的缓冲数据
     */
    public IBuffer getBuffer( String mark );

    /**

     * 从当前位置开始读取指定长度的缓冲数据
     *
     * 除了在此读取过程中建立的标记（如果是不受限制的缓冲就无标记可言）外取消所建立的所有标记
     *
     * 如果指定的长度后不可写，那么当缓冲一个不可写的缓冲区
     *
     * @param length int 需要读取数据的长度
     * @return IBuffer 指定长度的缓冲数据
     */
    public IBuffer getBuffer( int length );

    /**
     * 设置缓冲区长度
     *
     * 当该缓冲区不限制长度时无效
     *
     * 缓冲区长度的变化可能导致所有标记丢失？
     *
     * 设置当前游标位置至末尾
     *
     * @param length int
     * @return boolean
     */
    public boolean setLength( int length );

    /**
     * 读取缓冲指定长度的数据
     *
     * 成功读取数据后，将设置游标至数据读取的结束位置
     *
     * @param length int 需要读取的数据个数
     * @return byte[] 读取到的数据
     */
    public byte[] read( int length );

    /**
     * 读取一个数据
     *
     * 移动游标至下一个位置
     *
     * @return int 读取到的数据，如果读取失败返回-1
     */
    public int read();

    /**
     * 跳过指定数目的数据
     *
     * 当无法达到指定的跳动距离时移动至最远。
     * @param length int
     */
    public void skip( int length );

    /**
     * 跳过data指定的数据
     *
     * 将会保证指定位置的数据与要求的完全一致，或者后继读入的的数据超过指定数据长度
     *
     * @param data byte[] 需要检查的数据
     * @return boolean 是否当前位置的数据完全相等
     */
    public boolean skip( byte[] data );

    /**
     * 跳过缓冲区的数据，直至缓冲结束
     *
     * 当为不限长度的缓冲，则该操作可能导致阻塞
     */
    public void skipEnd();

    /**
     * 跳动，直至遇到data数据
     *
     * 移动至下一次data数据出现的位置
     *
     * @param data byte[]  需要检查的数据
     * @return boolean 是否遇到过数据
     */
    public boolean skipTo( byte[] data );

    /**
     * 将指定的数据写入缓冲，并移动游标至数据写入的结束位置
     *
     * @param data int
     * @return boolean 如果写入成功返回true
     */
    public boolean write( int data );

    /**
     * 将指定的数据写入缓冲，并移动游标至数据写入的结束位置
     *
     * @param data byte[]
     * @return int 实际写入的字节数
     */
    public int write( byte[] data );

    /**
     * 将指定的数据写入缓冲，并移动游标至数据写入的结束位置
     *
     * @param data byte[]
     * @return int 实际写入的字节数
     */
    public int write( byte[] data, int offset, int length );

    /**
     * 将指定的数据写入缓冲，并移动游标至数据写入的结束位置
     *
     * @param buffer IBuffer
     * @return int 实际写入的字节数
     */
    public int write( IBuffer buffer );

    /**
     * 系统当前窗口位置做一个标记
     *
     * @param mark String
     * @return boolean 是否成功做下标记
     */
    public boolean mark( String mark );

    /**
     * 跳至指定标志的位置
     *
     * 移动游标至指定的标记处，后续操作将在游标所到位置处进行
     *
     * @param mark String
     * @return boolean 如果能成功跳至指定位置则返回true
     */
    public boolean goMark( String mark );

    /**
     * 清楚指定的标记
     *
     * @param mark String
     */
    public void removeMark( String mark );

    /**
     * 探测窗口是否已至指定标志的位置
     *
     * @param mark String
     * @return boolean
     */
    public boolean isMark( String mark );

    /**
     * 移出所有标记
     */
    public void removeMarks();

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
    public int getLength();

    /**
     * 获取缓冲区从当前位置至指定标记的位置之间数据的长度
     *
     * 如果当前操作位置超出缓冲区长度或该标志不存在则返回-1
     *
     * @param mark String, 操作游标的标记
     * @return int
     */
    public int getLength( String mark );

    /**
     * 在当前游标位置设置一个计数标记，该标记可用于计算游标的偏移，且只需创建不用删除
     *
     * 如果计数标记已经存在则返回false
     *
     * @param counter String, 计数标记
     * @return boolean, 是否成功创建指定的计数标记
     */
    public boolean setCounter( String counter );

    /**
     * 按指定的计数标记，获取计数标记所在之后到当前游标的缓冲区长度
     *
     * 如果当前操作位置超出缓冲区长度或该计数标记不存在则返回0
     *
     * @param counter String, 操作游标的计数标记
     * @return int
     */
    public int getCount( String counter );

    /**
     * 移出指定的计数标记
     *
     * @param counter String, 操作游标的计数标记
     */
    public void removeCounter( String counter );

    /**
     * 移出所有计数标记
     */
    public void removeCounters();
}
