package com.seltaza.starring.esb.drq;

import com.seltaza.starring.exception.BaseException;

/**
 * DRQServer接口
 */
public interface IDRQServer
{
	/**
	 * 启动服务
	 * @throws BaseException
	 */
	public void startServer()throws BaseException;

	/**
	 * 关闭服务
	 * @throws BaseException
	 */
	public void stopServer() throws BaseException;

	/**
	 * 重启服务
	 * @throws BaseException
	 */
	public void restartServer() throws BaseException;
}
