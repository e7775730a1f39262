/*
 * Evaluates the part's condition expression and uses the result, turned into a string, as the key
 * into the part's event table. If an entry matches and holds a non-empty event expression, that
 * expression is evaluated for its effects and logged with its result. A null condition result or
 * an unmatched key returns without setting the log body.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.flow.EventKeyPart;
import com.seltaza.starring.struct.flow.EventPart;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.util.StringTool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventModule implements IModule {

    /**
     * LOG : Expr [%s] Result[%s]
     */
    public static final String LOG = "Expr [%s] Result[%s]"
            + SysDef.LINE_SP;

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
    public void process(String tpid, int idx, Part module,
            FlowLogItem logItem,
            ConcurrentHashMap<String, String> eventMap) {
        // 强制类型转换
        EventPart eventPart = (EventPart) module;
        // 先输出日志
        TransLog.getInstance().debug(
                FlowParam.PART_TYPE_NAME.get(module.getType()) + ":"
                        + module.getName() + " [" + eventPart.getCondition()
                        + "]");
        // 获取条件表达式
        Object value = Expr.calc(eventPart.getCondition(), tpid, idx);
        // The lookup uses value.toString(), so a condition that yields the Integer 1 only finds an
        // entry whose key equals the string "1".
        Map<Object, EventKeyPart> map = eventPart.getEventKeyList();
        String result;
        if (null != value) {
            // 根据返回值获取对应的事件信息
            result = value.toString();
            EventKeyPart eventKeyPart = map.get(result);
            if (null == eventKeyPart) {
                // With no matching key the part does nothing more and the log body stays unset.
                return;
            }
            String eventStr = eventKeyPart.getEnventValue();
            if (!StringTool.isNullOrEmpty(eventStr)) {
                
                // The result matters only to the log; a null result is formatted as "null".
                Object obj = Expr.calc(eventStr, tpid, idx);

                String strLog = String.format(LOG, eventStr, obj);
                logItem.setBody(strLog);
            } else {
                // An entry with an empty event expression is still logged, as Expr []
                // Result[NULL].
                String strLog = String.format(LOG,"","NULL");
                logItem.setBody(strLog);
            }
        }
    }

    @Override
    public void handlerException(String tpid, int idx, Part module,Exception e) {
        
    }

}
