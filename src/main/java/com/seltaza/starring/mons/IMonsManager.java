/*
 * Lets MonsManager.stopAll shut down every started monitor through stop.
 */
package com.seltaza.starring.mons;

/**
 * 监控管理接口
 *
 */
public interface IMonsManager
{
	void stop();
}
