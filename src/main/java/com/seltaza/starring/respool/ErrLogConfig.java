package com.seltaza.starring.respool;

/**
 * Fields are public and also have setters. Both paths write the same field, so a direct assignment
 * bypasses nothing.
 */
public class ErrLogConfig {
	public int ErrTime = 3;//总超时时间
	public int UpInterTime = 30;//更新间隔
	public String ErrWorkDir;
	/**
	 * @return the errTime
	 */
	public int getErrTime() {
		return ErrTime;
	}
	/**
	 * @param errTime the errTime to set
	 */
	public void setErrTime(int errTime) {
		ErrTime = errTime;
	}
	/**
	 * @return the upInterTime
	 */
	public int getUpInterTime() {
		return UpInterTime;
	}
	/**
	 * @param upInterTime the upInterTime to set
	 */
	public void setUpInterTime(int upInterTime) {
		UpInterTime = upInterTime;
	}
	/**
	 * @return the errWorkDir
	 */
	public String getErrWorkDir() {
		return ErrWorkDir;
	}
	/**
	 * @param errWorkDir the errWorkDir to set
	 */
	public void setErrWorkDir(String errWorkDir) {
		ErrWorkDir = errWorkDir;
	}
}
