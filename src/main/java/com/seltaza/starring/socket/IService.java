package com.seltaza.starring.socket;

/**
 * 服务端操作接口 所有服务实现此接口
 */
public interface IService {
	/**
	 * 通道对象初始化
	 * 
	 * @param argv
	 *            命令行参数
	 */
	public void init(String[] argv);

	/**
	 * 通道对象使用完毕后释放
	 */
	public void done();

	/**
	 * 通道处理逻辑
	 * 
	 * @param sock
	 *            通道
	 * @param lflag
	 *            长/短标记
	 */
	public void service(NSockClt sock, boolean lflag);
}
