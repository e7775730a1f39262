/*
 * Handler stack that wraps the base stack setup with the outbound point's begin and end event
 * expressions. It reads the DTA parameters of the point currently named in the thread's DtaInfo.
 * It then renames that DtaInfo after the incoming Message, records the parent log step and stores
 * the service name for non-serial calls. Next it runs the begin expression and delegates to the
 * base setup, while the end expression runs however setup finishes.
 */
package com.seltaza.starring.handlerstack;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.util.StringTool;

public class OutHandlerStack extends DefaultHandlerStack implements IHandlerStack {

    @Override
    protected StackInvocation prepareStackInvocation(Object data, final TargetAction target) {

        DtaInfo dtaInfo = DtaInfo.getInstance();

        StackInvocation chain = null;
        DtaParam dtaParm = null;

        // Parameters are fetched under the DtaInfo's current name, before that name is replaced by
        // the message name below.
        DTA tmpDta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
        dtaParm = tmpDta.getDtaParm();

        try {
            dtaInfo.setDtaName(((Message) data).getName());
            dtaInfo.setParentLogStepNo(dtaInfo.getDrqInfo().getLogStep());
            if (!dtaInfo.isSerial()) {
                EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", dtaInfo.getSvcName());
            }

            if (!StringTool.isNullOrEmpty(dtaParm.getEvtAcallBegin())) {
                Expr.calc(dtaParm.getEvtAcallBegin(), dtaInfo.getTpId(), 0);
            }

            chain = super.prepareStackInvocation(data, target);
        } catch (Throwable ex) {
            // Any setup failure marks the request with error number 3 and is rethrown unchanged.
            dtaInfo.getDrqInfo().setDrqErrNo(3);
            throw ex;
        } finally {
            // This runs on success and on failure, so the end hook fires even when the begin hook
            // or the base setup throws.
            if (!StringTool.isNullOrEmpty(dtaParm.getEvtReturnEnd())) {
                Expr.calc(dtaParm.getEvtReturnEnd(), dtaInfo.getTpId(), 0);
            }
        }

        return chain;
    }
}
