/*
 * Passes a task only when its ALA has a DtaParm entry and that entry lists the local machine among
 * its DtaMch entries; the result then comes from StandardTaskFilter's check.
 */
package com.seltaza.starring.job;

import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.task.Task;

/**
 * 未部署在本机上的job过滤掉
 */
public class LocalTaskFilter extends StandardTaskFilter
{
    
    public boolean check(Task task)
    {
        ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
        String thisMachName =
            RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
        DtaParm alaParm = admin.getDtaParmMap().get(task.getAlaName());
        // A task whose ALA has no parameter entry is rejected rather than causing a failure.
        if (null == alaParm)
        {
            return false;
        }
        if (!alaParm.getDtaMchMap().containsKey(thisMachName))
        {
            return false;
        }
        return super.check(task);
    }
    
}
