/*
 * Handler step that looks up the Spring bean named OUTPUT_HTTP as an out point and calls its
 * process with that name and the service name from the thread's DtaInfo, then returns null.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.point.IPickOutPoint;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.SpringUtil;

public class EsbOutPoint implements IHandler {
    public Object handle(Object data,StackInvocation chain) {
        DtaInfo dtaInfo = DtaInfo.getInstance();

        // 渠道处理：根据渠道名称获取渠道发送处理
        String outName = "OUTPUT_HTTP";
        IPickOutPoint outPoint = (IPickOutPoint)SpringUtil.getBean(outName);
        // The bean name is also passed as the out-point name, and the chain argument is never
        // called, so handling does not continue past this step.
        outPoint.process(outName, dtaInfo.getSvcName());
        return null;
    }
}
