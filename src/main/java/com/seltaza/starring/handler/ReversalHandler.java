/*
 * Keeps a journal for automatic reversal around one service call. Before the call it writes a
 * t_auto_rev row, and writes the request data to t_auto_data in 2048-character Base64 chunks.
 * After the call it deletes, re-marks or extends those rows according to the destination error
 * number. Both steps read the per-thread DtaInfo and the same DrqMsgInfo. The revFlag that
 * recordCorrection sets gates updateCorrection, and the chunk count stored through
 * setSave_data_seq tells updateCorrection where its own data_seq numbering starts.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.jdbc.DBExecuter;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.encode.Base64Tool;

import java.sql.ResultSet;
import java.util.Date;

/**
 * 冲正处理栈
 *
 */
public class ReversalHandler implements IHandler
{

    /**
     * Writes the reversal journal before the rest of the stack runs and updates it in the finally
     * block, so the update happens even when a downstream handler throws. A journal that cannot be
     * written fails the request before the rest of the stack runs. The downstream exception still
     * reaches the caller, because updateCorrection lets no exception escape.
     */
    @Override
    public Object handle( Object input, StackInvocation invocation )
    {
        TransLog.getInstance().info("冲正处理栈处理栈开始");

        Object result = null;
        DtaInfo dtaInfo = DtaInfo.getInstance();
        DrqMsgInfo drq = dtaInfo.getDrqInfo();

        //记录冲正流水
        recordCorrection(drq);

        try
        {
            result = invocation.invoke(input);
        }
        finally
        {
            //更新冲正流水
            updateCorrection(drq);
        }

        TransLog.getInstance().info("冲正处理栈处理栈结束");

        return result;
    }

    /**
     * 记录冲正流水
     * @param drq
     */
    public void recordCorrection(DrqMsgInfo drq) {
        try
        {
            //状态码为0-成功
            if (drq.getDsvcFlag() != 0) {
                return;
            }
            String svcCode = drq.getDsvcName();
            DtaInfo dtaInfo = DtaInfo.getInstance();

            String cmptRevsCodeOrCompsSvcName = null;
            int type = drq.getDstType();
            // The retry limit read below is written only to the max_time column of the journal
            // row.
            int maxRevsTms = 0;
            // Type 2 takes the retry limit from the ALA parameters and the names from the service
            // logic entry. Any other type uses the DTA parameters and the Service entry. In both
            // cases a reversal service name wins, and the compensating service name is used only
            // when it is null or empty.
            if (type == 2)
            {
                ALA ala = (ALA) PoolOperate.getResData(PoolOperate.ALA, drq.getdDtaName());
                maxRevsTms = ala.getAlaParam().getMaxRevsTms();

                //根据服务编码查询服务
                SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(drq.getdDtaName(), PoolOperate.LOGIC, svcCode);
                cmptRevsCodeOrCompsSvcName = svcLogic.getRevsSvcName();
                //代为处理
                if (cmptRevsCodeOrCompsSvcName == null || "".equals(cmptRevsCodeOrCompsSvcName))
                {
                    cmptRevsCodeOrCompsSvcName = svcLogic.getCompsSvcName();
                }
            }
            else
            {
                DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, drq.getdDtaName());
                maxRevsTms = dta.getDtaParm().getMaxRevsTms();

                Service service = (Service) PoolOperate.getResData(drq.getdDtaName(), PoolOperate.SERVICE, svcCode);
                cmptRevsCodeOrCompsSvcName = service.getRevsSvcName();
                //根据服务从数据池取出相应的服务，先取对应的冲正交易，再取对应的代为处理
                if (cmptRevsCodeOrCompsSvcName == null || "".equals(cmptRevsCodeOrCompsSvcName))
                {
                    cmptRevsCodeOrCompsSvcName = service.getCompsSvcName();
                }
            }

            //没有配置冲正或者代为处理直接返回
            if (cmptRevsCodeOrCompsSvcName == null || "".equals(cmptRevsCodeOrCompsSvcName))
            {
                return;
            }
            TransLog.getInstance().info("预计冲正流水");
            // The flag is set below, once the journal row has been written. updateCorrection does
            // nothing unless this flag is set.

            String cmptRevsOrComptName = "";
            int cmptOrRevsSeq = 0;

            // The step number comes from the configured reversal or compensating service itself,
            // not from the original service.
            if (type == 2)
            {
                SvcLogic cmptRevs = (SvcLogic) PoolOperate.getResData(drq.getdDtaName(), PoolOperate.LOGIC, cmptRevsCodeOrCompsSvcName);
                cmptRevsOrComptName = cmptRevs.getName();
                cmptOrRevsSeq = cmptRevs.getRevsSeq();
            }
            else
            {
                Service cmptRevs = (Service) PoolOperate.getResData(drq.getdDtaName(), PoolOperate.SERVICE, cmptRevsCodeOrCompsSvcName);
                cmptRevsOrComptName = cmptRevs.getName();
                cmptOrRevsSeq = cmptRevs.getRevsSeq();
            }

            //预计冲正为空时不写冲正流水
            if (StringTool.isNullOrEmpty(cmptRevsOrComptName))
            {
                return;
            }

            //从数据池中根据参数版本取出参数池
            ESAdmin admin = PoolOperate.getParmPoolByVersion(drq.getParVersion()).getEsadmin();
            //根据机器名称取出机器参数
            String nodeId = admin.getMachParm(drq.getSmachnName()).getNodeId();
            //获取第三方流水
            String seqNo = StarringSeq.getTranSeq(nodeId);

            //记录collect形成的事项,生成交易流水
            String findMaxSeri_no = "select max(seri_no) + 1 as maxNum from t_auto_rev where seq_no = ?";
            int seri_no = 0;
            DBExecuter dbExecuter = DBExecuter.getInstance();
            // Auto-commit is switched off before the journal row and its data chunks are written.
            dbExecuter.setAutoCommit(false);
            dbExecuter.setSingleCommit(true);
            // Computes the next seri_no for this transaction's seq_no. With rows numbered up to 2
            // the query gives 3. With no rows, max(...)+1 is SQL NULL, getInt returns 0, and
            // Math.max raises it to 1.
            ResultSet rs = (ResultSet) dbExecuter.execute(findMaxSeri_no, new String[] { dtaInfo.getSeqNo() });
            seri_no = rs.next() ? Math.max(rs.getInt(1), 1) : 1;

            //取当前线程的tpid获取组装包所需数据
            String jsonData = EPOper.epToJSON(DtaInfo.getInstance().getTpId(), "UTF-8");
            String dataBase64 = new String( Base64Tool.encode(jsonData.getBytes()));
            // Ceiling division into 2048-character chunks: 5000 characters gives 2 full chunks
            // plus 904, so size is 3. An empty encoding gives 0 and no data rows.
            int size = dataBase64.length() / 2048;
            int temp = dataBase64.length() % 2048;
            if (temp > 0)
            {
                size++;
            }
            //保存冲正交易流水分包个数 为序号生成器赋初值
            dtaInfo.setSave_data_seq(size);
            // The chunk count saved just above is read back by updateCorrection to number its
            // response chunks. The 23 placeholders match the column list in order, so each args
            // index must stay aligned with its column.
            String insertRev = "insert into t_auto_rev(seq_no,seri_no,src_dta,src_mch,svc_name,dst_dta,thd_svc,rev_code,thd_seq_no,tran_date,tran_time,rev_stat,last_time,rev_times,save_data_seq,rev_pid,rev_mch,step_no,cust_seq_no,dep_version,par_version,type,max_time) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            Object[] args = new Object[23];
            args[0] = dtaInfo.getSeqNo();
            args[1] = seri_no;
            args[2] = drq.getSdtaName();
            args[3] = drq.getSmachnName();
            args[4] = drq.getSvcName();
            args[5] = drq.getdDtaName();
            args[6] = drq.getDsvcName();
            args[7] = cmptRevsOrComptName;
            args[8] = seqNo;
            // tran_date and tran_time come from DateTool, and last_time is the current time in
            // epoch milliseconds.
            args[9] = DateTool.getNowDate2();
            args[10] = DateTool.getCurTime();
            //初始状态
            args[11] = "9";
            //根据当前时间戳获取取上次调用时间
            args[12] = new Date().getTime();
            //交易次数
            args[13] = 0;
            //已保存数据序号
            args[14] = size;
            args[15] = 0;
            //机器名
            args[16] = drq.getSmachnName();
            //发起冲正时第几交易
            //step_no
            args[17] = cmptOrRevsSeq;
            //记录该笔冲正成功后流水暂时存放到该列
            args[18] = "cust_seq_no";
            // 业务定义版本
            args[19] = drq.getDepVersion();
            // 参数版本号
            args[20] = drq.getParVersion();
            // 0 表示为技术性冲正
            args[21] = "0";
            // 最大冲正次数
            args[22] = maxRevsTms;
            dbExecuter.execute(insertRev, args);
            drq.setRevFlag(true);
            // 将数据保存到缓存
            String insertData = "insert into t_auto_data(thd_seq_no,data_seq,rev_buf)values(?,?,?)";

            // Rows are numbered from 1. Each row holds up to 2048 characters, and the last row
            // holds the remainder.
            for (int i = 0; i < size; i++)
            {
                // Each pass takes the first 2048 characters and shortens dataBase64, so a
                // 5000-character string yields 2048, 2048 and 904. When 2048 or fewer characters
                // remain, the pass takes all of them.
                String data = "";
                if (i != size)
                {
                    if (dataBase64.length() > 2048)
                    {
                        data = dataBase64.substring(0, 2048);
                        dataBase64 = dataBase64.substring(2048);
                    }
                    else
                    {
                        data = dataBase64.substring(0);
                    }
                }
                else
                {
                    data = dataBase64.substring(0);
                }

                // Chunks are keyed by the generated seqNo, the same value stored as thd_seq_no in
                // the journal row. updateCorrection's delete and its lookup find the chunks
                // through that value.
                dbExecuter.execute(insertData, new Object[] { seqNo, i + 1, data });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(BaseLog.getExpOut());
            // Any failure here is printed to the exception stream and rethrown wrapped in
            // BaseException. This includes a null resource returned by a pool lookup.
            throw new BaseException(e);
        }
    }

    /**
     * 更新冲正流水
     * @param rspDrq
     */
    private void updateCorrection( DrqMsgInfo rspDrq )
    {
        // Runs only when recordCorrection marked this message. What happens to the journal rows
        // depends on the destination error number.
        try
        {
            if (rspDrq == null)
                return;
            if (!rspDrq.isRevFlag())
                return;
            TransLog.getInstance().info("更新冲正流水");

            String cmptRevsCodeOrCompsSvcName = null;
            // Unlike recordCorrection, the type here is the source type, and lookups use the
            // source DTA and service names.
            int type = rspDrq.getSrcType();
            DBExecuter executer =
                    DBExecuter.getInstance();

            executer.setAutoCommit(false);
            executer.setSingleCommit(true);
            //删除冲正流水
            if ((rspDrq.getDrqErrNo() == 1 || rspDrq.getDrqErrNo() == 2 || rspDrq.getDrqErrNo() == 4) && rspDrq.getDstType() != 2)
            {
                String deleteData = "delete from t_auto_data where thd_seq_no in (select thd_seq_no from t_auto_rev where seq_no = ?)";
                executer.execute(deleteData, new String[] { DtaInfo.getInstance().getSeqNo() });

                String deleteRev = "delete from t_auto_rev where seq_no = ?";
                executer.execute(deleteRev, new String[] { DtaInfo.getInstance().getSeqNo() });
                return;
            }
            else if (rspDrq.getDrqErrNo() == 3 && rspDrq.getDstType() != 2)
            {
                // Error number 3 on a destination that is not type 2 keeps the rows and sets
                // rev_stat to "0" for this seq_no, replacing the "9" written at record time.
                String updateAR_WAIT = "UPDATE t_auto_rev SET rev_stat = ? WHERE seq_no = ?";
                executer.execute(updateAR_WAIT, new String[] { "0", DtaInfo.getInstance().getSeqNo() });
                return;
            }
            else if (rspDrq.getDrqErrNo() != 0)
            {
                return;
            }

            //记录该预计冲正消息
            if (type == 2)
            {
                SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(rspDrq.getSdtaName(), PoolOperate.LOGIC, rspDrq.getSvcName());
                cmptRevsCodeOrCompsSvcName = svcLogic.getRevsSvcName();
                //代为处理
                if (cmptRevsCodeOrCompsSvcName == null || "".equals(cmptRevsCodeOrCompsSvcName))
                {
                    cmptRevsCodeOrCompsSvcName = svcLogic.getCompsSvcName();
                }
            }
            else
            {
                Service service = (Service) PoolOperate.getResData(rspDrq.getSdtaName(), PoolOperate.SERVICE, rspDrq.getSvcName());
                cmptRevsCodeOrCompsSvcName = service.getRevsSvcName();
                //根据服务从数据池取出相应的服务，先取对应的冲正交易，在取对应的代为处理
                if (cmptRevsCodeOrCompsSvcName == null || "".equals(cmptRevsCodeOrCompsSvcName))
                {
                    cmptRevsCodeOrCompsSvcName = service.getCompsSvcName();
                }
            }

            //没有配置冲正或者代为处理直接返回
            if (StringTool.isNullOrEmpty(cmptRevsCodeOrCompsSvcName))
            {
                return;
            }
            // The response is serialized from the CpId data pool, not the TpId pool that
            // recordCorrection used.
            String jsonData = EPOper.epToJSON(rspDrq.getCpId(), "UTF-8");
            String dataBase64 = new String(Base64Tool.encode(jsonData.getBytes()));
            int size = dataBase64.length() / 2048;
            int temp = dataBase64.length() % 2048;
            if (temp > 0)
            {
                size++;
            }

            //保存数据序号 从流水表里面获取
            Integer save_data_seq = DtaInfo.getInstance().getSave_data_seq();
            // When several journal rows share the seq_no, the descending seri_no order picks the
            // most recent one, and the response chunks attach to its thd_seq_no.
            ResultSet rs = (ResultSet) executer.execute("select thd_seq_no from t_auto_rev where seq_no = ? order by seri_no desc", new String[] { DtaInfo.getInstance().getSeqNo() });
            if (!rs.next())
            {
                return;
            }
            String seqNo = rs.getString(1);
            // data_seq continues after the request chunks. For example, with save_data_seq 3 and 2
            // response chunks, the new rows are 4 and 5.
            for (int i = 1; i <= size; i++)
            {
                String data = "";
                // Uses the same chunking as recordCorrection, but i counts from 1, so the i ==
                // size pass takes whatever remains.
                if (i != size)
                {
                    if (dataBase64.length() > 2048)
                    {
                        data = dataBase64.substring(0, 2048);
                        dataBase64 = dataBase64.substring(2048);
                    }
                    else
                    {
                        data = dataBase64.substring(0);
                    }
                }
                else
                {
                    data = dataBase64.substring(0);
                }
                // 将数据保存到缓存
                String insertData = "insert into t_auto_data(thd_seq_no,data_seq,rev_buf)values(?,?,?)";
                executer.execute(insertData, new Object[] { seqNo, i + save_data_seq, data });
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(BaseLog.getExpOut());
        }
    }
}
