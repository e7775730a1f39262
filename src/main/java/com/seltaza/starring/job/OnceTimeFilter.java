/*
 * Rejects one-time tasks whose start is less than a minute away or already past, so that a reload
 * does not schedule them again; other tasks go to StandardTaskFilter's check.
 */
package com.seltaza.starring.job;

import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.task.Task;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OnceTimeFilter extends StandardTaskFilter
{
    public boolean check(Task task)
    {
        if (task.getTaskCyc() == SystemParameter.CYC_ONCE)
        {
            try
            {
                String dayTask = task.getTaskBeginDate();
                String timeTask = task.getTimeTab().get(0).getTaskBeginTime();
                String taskTime = dayTask + " " + timeTask;
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
                Date now = new Date();
                Date date = df.parse(taskTime);
                // Example: a start of 10:00:00 moves the cutoff to 09:59:00, so a check at
                // 09:59:30 rejects the task.
                date = new Date(date.getTime() - (1 * 60 * 1000));
                if (now.after(date))
                {
                    return false;
                }
            }
            catch (Exception e)
            {
                // An unparsable date or time, or an empty time table that makes get(0) throw, also
                // rejects the task.
                e.printStackTrace();
                return false;
            }
        }
        return super.check(task);
    }
    
}
