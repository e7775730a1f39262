/*
 * Rejects tasks flagged for master-only execution when the local machine name differs from the
 * configured master name; all other tasks are decided by StandardTaskFilter's check.
 */
package com.seltaza.starring.job;

import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.task.Task;

/**
 * 配置为只在master机执行的job,在非master机上过滤掉
 */
public class MasterTaskFilter extends StandardTaskFilter
{
    
    public boolean check(Task task)
    {
        ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
        String thisMachName =
            RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
        if (task.isMastMachine() && !admin.getMaster().equals(thisMachName))
        {
            return false;
        }
        return super.check(task);
    }
    
}
