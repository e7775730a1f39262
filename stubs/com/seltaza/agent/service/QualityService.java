/*
 * STAND-IN: com.seltaza.agent.service.QualityService belongs to the micro-service agent
 * (a registry server of the maker) that is not served. This class keeps the members that
 * 016 DistAgentImpl calls; it pairs the begin and end reports of each call (by token and
 * global sequence) in memory.
 */
package com.seltaza.agent.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务质量服务（替身）：请求/应答的开始与结束成对登记。
 */
public class QualityService {

    /** 未结束的请求：token|seq -> 服务名 */
    private final Map<String, String> requests = new ConcurrentHashMap<String, String>();

    /** 未结束的应答：token|seq -> 服务名 */
    private final Map<String, String> responds = new ConcurrentHashMap<String, String>();

    private static String key(String token, String seq) {
        return token + "|" + seq;
    }

    private static HashMap<String, Object> ret(boolean ok, String msg) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("RetCode", ok ? "SUCCESS" : "FAIL");
        if (!ok) {
            map.put("Msg", msg);
        }
        return map;
    }

    public HashMap<String, Object> requestSvrBegin(String token, String seq, String svcName, String version) {
        if (token == null || svcName == null) {
            return ret(false, "token or service name missing");
        }
        requests.put(key(token, seq), svcName + ":" + version);
        return ret(true, null);
    }

    public HashMap<String, Object> requestSvrEnd(String token, String seq, String retConnCode, String retAPPCode) {
        if (requests.remove(key(token, seq)) == null) {
            return ret(false, "no request begun for seq " + seq);
        }
        return ret(true, null);
    }

    public HashMap<String, Object> respondSvrBegin(String token, String seq, String svcName, String partId, String ip) {
        if (token == null || svcName == null) {
            return ret(false, "token or service name missing");
        }
        responds.put(key(token, seq), svcName);
        return ret(true, null);
    }

    public HashMap<String, Object> respondSvrEnd(String token, String seq, String ret) {
        if (responds.remove(key(token, seq)) == null) {
            return ret(false, "no respond begun for seq " + seq);
        }
        return ret(true, null);
    }
}
