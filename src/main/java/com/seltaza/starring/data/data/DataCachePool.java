/*
 * Result of one cache load: row map keyed by joined key-item values, load time text, and the
 * result-check flag.
 */
package com.seltaza.starring.data.data;

import com.seltaza.starring.datapool.CompSDO;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DataCachePool implements Serializable{
    private static final long serialVersionUID = 1L;
    /**
     * Starts as an empty map, so a pool whose map was never set still answers lookups with no
     * rows.
     */
    private ConcurrentMap<String,CompSDO> dataCacheHashMap = new ConcurrentHashMap<String,CompSDO>();
    private String time;
    private boolean chk;
    
    public boolean isChk() {
        return chk;
    }

    public void setChk(boolean chk) {
        this.chk = chk;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public ConcurrentMap<String, CompSDO> getDataCacheHashMap() {
        return dataCacheHashMap;
    }

    public void setDataCacheHashMap(ConcurrentMap<String, CompSDO> dataCacheHashMap) {
        this.dataCacheHashMap = dataCacheHashMap;
    }
    
 }
