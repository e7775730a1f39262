/*
 * Logs the part, sets EXIT as the log body and then throws BaseException with code EXIT_CODE, so
 * processing never returns normally and the flow stops at this part.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;

import java.util.concurrent.ConcurrentHashMap;

public class ExitModule implements IModule {

    /**
     * LOG : EXIT
     */
    public static final String LOG = "EXIT" + SysDef.LINE_SP;

    /**
     * 模块初始化
     */
    @Override
    public void init(String tpid, int idx, Part module) {
        
    }

    /**
     * 模块停止
     */
    @Override
    public void stop(String tpid, int idx, Part module) {
    }

    
    /**
     * 模块处理
     */
    @Override
    public void process(String tpid, int idx, Part module, FlowLogItem logItem,
            ConcurrentHashMap<String, String> eventMap) {

        // 先输出日志
        TransLog.getInstance().debug(
                FlowParam.PART_TYPE_NAME.get(module.getType()) + ":"
                + module.getName());
        
        logItem.setBody(LOG);
        
        // The body is set before the throw, so the log item still records EXIT even though the
        // method ends in an exception.
        throw new  BaseException("EXIT_CODE");

    }

    @Override
    public void handlerException(String tpid, int idx, Part module,Exception e) {
        
    }

}
