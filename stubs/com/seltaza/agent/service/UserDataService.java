/*
 * STAND-IN: com.seltaza.agent.service.UserDataService belongs to the micro-service agent
 * (a registry server of the maker) that is not served. This class keeps the members that
 * 016 DistAgentImpl calls; user data is kept in memory per agent token and the sequences
 * (getUserSeq) are kept per key for all agents.
 */
package com.seltaza.agent.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 用户数据服务（替身）。
 */
public class UserDataService {

    /** 令牌 -> (数据名 -> 值) */
    private final Map<String, Map<String, String>> userData = new ConcurrentHashMap<String, Map<String, String>>();

    /** 序号名 -> 当前序号 */
    private final Map<String, AtomicLong> seqs = new ConcurrentHashMap<String, AtomicLong>();

    private static HashMap<String, Object> ret(boolean ok, String msg) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("RetCode", ok ? "SUCCESS" : "FAIL");
        if (!ok) {
            map.put("Msg", msg);
        }
        return map;
    }

    private Map<String, String> dataOf(String token) {
        Map<String, String> data = userData.get(token);
        if (data == null) {
            userData.putIfAbsent(token, new ConcurrentHashMap<String, String>());
            data = userData.get(token);
        }
        return data;
    }

    /**
     * 保存用户数据：data 中的 Token 为代理令牌，其余为数据名与值。
     */
    public HashMap<String, Object> setUserData(HashMap<String, String> data) {
        String token = data.get("Token");
        if (token == null) {
            return ret(false, "token missing");
        }
        Map<String, String> store = dataOf(token);
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (!"Token".equals(entry.getKey()) && entry.getValue() != null) {
                store.put(entry.getKey(), entry.getValue());
            }
        }
        return ret(true, null);
    }

    /**
     * 取用户数据：应答中以数据名为键，未保存的数据名不出现。
     */
    public HashMap<String, Object> getUserData(String token, List<String> dataNames) {
        if (token == null) {
            return ret(false, "token missing");
        }
        HashMap<String, Object> map = ret(true, null);
        Map<String, String> store = dataOf(token);
        for (String name : dataNames) {
            String value = store.get(name);
            if (value != null) {
                map.put(name, value);
            }
        }
        return map;
    }

    public HashMap<String, Object> deleteUserData(String token, List<String> dataNames) {
        if (token == null) {
            return ret(false, "token missing");
        }
        Map<String, String> store = dataOf(token);
        for (String name : dataNames) {
            store.remove(name);
        }
        return ret(true, null);
    }

    public HashMap<String, Object> deleteAllUserData(String token) {
        if (token == null) {
            return ret(false, "token missing");
        }
        userData.remove(token);
        return ret(true, null);
    }

    /**
     * 取序号：同一序号名每次加一，应答 SeqNo。
     */
    public HashMap<String, Object> getUserSeq(String token, String key) {
        if (token == null || key == null) {
            return ret(false, "token or key missing");
        }
        AtomicLong seq = seqs.get(key);
        if (seq == null) {
            seqs.putIfAbsent(key, new AtomicLong());
            seq = seqs.get(key);
        }
        HashMap<String, Object> map = ret(true, null);
        map.put("SeqNo", String.valueOf(seq.incrementAndGet()));
        return map;
    }
}
