/*
 * Holds running counters for a set of transactions: the done count, the total time, the longest
 * and shortest single time, and the success count. The fields are protected so subclasses such as
 * AdapterInfo share them directly. No method here updates them together, so nothing ties
 * successNum to doneNum or keeps minSecond at or below maxSecond.
 */
package com.seltaza.starring.struct.bean;

/**
 * 提供已完成数量，总时间，最长事务时间，最短事务时间，成功数量
 *
 */
public class BaseCountInfo {
    /**
     * 已完成交易数量
     */
    protected int doneNum;
    /**
     * 总耗时
     */
    protected long allTime;
    /**
     * 耗时最长的 单笔 耗时
     */
    protected long maxSecond;
    /**
     * 耗时最短的 单笔 耗时
     */
    protected long minSecond;
    /**
     * 其中成功的笔数
     */
    protected int successNum;
    public int getDoneNum() {
        return doneNum;
    }

    public void setDoneNum(int doneNum) {
        this.doneNum = doneNum;
    }

    public long getAllTime() {
        return allTime;
    }

    public void setAllTime(long allTime) {
        this.allTime = allTime;
    }

    public long getMaxSecond() {
        return maxSecond;
    }

    public void setMaxSecond(long maxSecond) {
        this.maxSecond = maxSecond;
    }

    public long getMinSecond() {
        return minSecond;
    }

    public void setMinSecond(long minSecond) {
        this.minSecond = minSecond;
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

}
