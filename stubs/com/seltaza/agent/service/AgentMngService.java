/*
 * STAND-IN: com.seltaza.agent.service.AgentMngService belongs to the micro-service agent
 * (a registry server of the maker) that is not served. This class keeps the members that
 * 016 DistAgentImpl calls; it runs the agent life cycle in memory (a token per started agent).
 */
package com.seltaza.agent.service;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 代理管理服务（替身）：启动代理时发放令牌，停止代理时收回令牌。
 */
public class AgentMngService {

    /** 已启动的代理：令牌 -> AgentId */
    private final Map<String, String> agents = new ConcurrentHashMap<String, String>();

    private final AtomicLong agentSeq = new AtomicLong();

    /** 本代理所属部件标识 */
    private String partId = "Starring";

    public void setPartId(String partId) {
        this.partId = partId;
    }

    /**
     * 启动代理：返回 RetCode、Token、AgentId、PartId、AgentSeq。
     */
    public HashMap<String, Object> startAgent() {
        String token = UUID.randomUUID().toString().replace("-", "");
        long seq = agentSeq.incrementAndGet();
        String agentId = partId + "-" + seq;
        agents.put(token, agentId);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("RetCode", "SUCCESS");
        map.put("Token", token);
        map.put("AgentId", agentId);
        map.put("PartId", partId);
        map.put("AgentSeq", String.valueOf(seq));
        return map;
    }

    /**
     * 停止代理：未知令牌返回 FAIL。
     */
    public HashMap<String, Object> stopAgent(String token) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (token == null || agents.remove(token) == null) {
            map.put("RetCode", "FAIL");
            map.put("Msg", "agent not started");
        } else {
            map.put("RetCode", "SUCCESS");
        }
        return map;
    }
}
