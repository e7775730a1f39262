/*
 * Writes one error record per errlog call. It formats the message for an error code and adds the
 * transaction's step, sequence and request numbers. Every entry from BaseException.getErrRegInfo()
 * is added too, and a WarnInfo is raised for each entry flagged as a warning. When configured, a
 * '#$@'-delimited copy is queued for ErrLogBuildManager. The record is then appended to a dated
 * Starring.log file, and the registered entries are cleared.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.console.errlog.ErrLogBuildManager;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exception.ErrInfo;
import com.seltaza.starring.exception.ErrMsg;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.mons.warn.WarnInfo;
import com.seltaza.starring.mons.warn.WarnInfoPool;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.DateTool;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class ErrLog extends BaseLog
{
	public ErrLog()
	{
	}

	/**
	 * 错误代码,打印当前信息
	 * 
	 * @param ecode
	 * @return
	 */
	public boolean errlog(String ecode, Object... args)
	{
        // The flag is set first, before any formatting or file work, so it is in place even if a
        // later step throws.
        GVarContainer.setVar("EXCEPTION_FLAG",	new Object());

		String logPath=getLogPath();
		// The file name ends with the value of DateTool.getNowDate(), so records are grouped into
		// one file per date value.
		logPath += "Starring.log" + "." + DateTool.getNowDate();

		String sMesg = ecode + "." + ErrMsg.ERR_MSG.get(ecode);
		ErrInfo err[] = BaseException.getErrRegInfo();
        // The code and its text are joined before formatting, so the message reads '<code>.<text
        // with args filled in>'.
        sMesg=String.format(sMesg, args);
		
		// The location shown in front of the main message comes from a Throwable created inside
		// errlog, so it is taken from the current call stack.
		com.seltaza.starring.exception.LocInfo loc = new com.seltaza.starring.exception.LocInfo((new Throwable()), 1);
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String tranSeq = dtaInfo.getSeqNo();
		StringBuffer sbuf = new StringBuffer();
		// The parent step number and the current step number are joined with no separator, then
		// sequence, request number and timestamp follow, each in brackets.
		sbuf.append(SysDef.LINE_SP).append("STEP[").append(dtaInfo.getParentLogStepNo()).append(dtaInfo.getLogStepNo()).append("] ");
		sbuf.append("SEQ[").append(tranSeq).append("] ");
		sbuf.append("REQ[").append(dtaInfo.getReqSeq()).append("] ");
		sbuf.append("[").append(DateTool.getNowTimeInMillis()).append("] ").append(SysDef.LINE_SP);
		sbuf.append("    [" + loc.getLocInfo() + "]." + sMesg);
		if (err != null)
		{
			// The loop walks the array from its end, so the last registered entry is printed first
			// under the main message.
			for (int i = err.length - 1; i >= 0; i--)
			{
				sbuf.append(SysDef.LINE_SP + "    [");
				sbuf.append(err[i].getLocInfo());
				sbuf.append("].");
				sbuf.append(err[i].getErrCode());
				sbuf.append(".");
				sbuf.append(err[i].getErrMsg());

				if (err[i].isWarnFlag()) {
					WarnInfo info = new WarnInfo();
					info.setTime(DateTool.getCurDateTime());
					String code = err[i].getErrCode();

                    // Warn type 0 only when the code has five characters and its first '1' is at
                    // index 1. For example, '21305' gives 0, while '11305' (first '1' at index 0)
                    // or a four-character code gives 1.
                    if(code.length() == 5 && code.indexOf('1') == 1)
                    {
                        info.setWarnType(0);
                    }
                    else
                    {
                        info.setWarnType(1);
                    }
					info.setWarnCode(code);
					info.setWarnLevel(2);
					info.setWarnDesc(err[i].getErrMsg());
					// A null sequence number is stored as an empty string.
					info.setLocalSeq(tranSeq == null ? "" : tranSeq);

					info.setTenant(SysDef.TENANT);
					info.setImage(SysDef.IMAGE);

					// The request number comes from the DRQ info when present, otherwise it is
					// empty.
					DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
					if (drqInfo != null)
						info.setReqNo(drqInfo.getBusSeqNo());
					else
						info.setReqNo("");

					WarnInfoPool.getInstance().addWarnInfo(info);
				}
			}
		}

		// The delimited copy is built only when config key log.need.run is Y (any case). Its
		// fields are node id, sequence, step, DTA name, service name, time in millis, error code
		// and formatted message, in that order.
		String needRun = ResPool.configMap.get("log.need.run");
		if(null != needRun && needRun.equalsIgnoreCase("Y")){
			String splitStr = "#$@";
			StringBuffer sb = new StringBuffer();
			//machine
			String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
			ParmPool parmPool = PoolOperate.getCurrVerParmPool();
			ESAdmin esAdmin = parmPool.getEsadmin();
			// The node id is looked up by local machine name in the admin parameters of the
			// current version.
			MchParm mchParm = esAdmin.getMachParm(machineName);
			String nodeId = mchParm.getNodeId();
			String dtaName = dtaInfo.getDtaName();
			String svcName = dtaInfo.getSvcName();
			//tranSeq,logStepNo
			sb.append(nodeId).append(splitStr);
			sb.append(tranSeq).append(splitStr);
			sb.append(dtaInfo.getParentLogStepNo()).append(dtaInfo.getLogStepNo()).append(splitStr);
			//dtaName
			sb.append(dtaName).append(splitStr);
			//svcName
			sb.append(svcName).append(splitStr);
			sb.append(DateTool.getNowTimeInMillis()).append(splitStr);
			sb.append(ecode).append(splitStr);
			sb.append(sMesg);
			ErrLogBuildManager.getLogCache().add(sb.toString());
		}

        logSizeCtrl(logPath);
		
		PrintStream log = null;
		try
		{
			// The second argument opens the file in append mode, so each call adds to the existing
			// file.
			FileOutputStream fout = new FileOutputStream(logPath, true);
			log = new PrintStream(fout, true);

			StringBuffer buf = new StringBuffer(sbuf.toString());
			buf.append(SysDef.LINE_SP);

			log.print(buf.toString());

			// The same text, with a trailing line separator, is kept on the DtaInfo as its error
			// buffer.
			dtaInfo.setErrBuffer(buf);
		}
		catch (FileNotFoundException e)
		{
			// A file-open failure becomes BaseException 10301 and a security failure 10305, both
			// carrying the path. These propagate, so the clear step below is skipped.
			throw new BaseException("10301",e,logPath);
		}
		catch (SecurityException e)
		{
			throw new BaseException("10305",e,logPath);
		}
        catch (Exception ex)
        {
            // Any other failure is only printed to getExpOut(). The method still clears the
            // entries and returns true.
            ex.printStackTrace(getExpOut());
        }
		finally
		{
			if (log != null)
			{
                log.flush();
				log.close();
			}
		}
        // Clearing comes after the write attempt, so entries reported here do not show up again in
        // the next record.
        BaseException.clearErrRegInfo();
		return true;
	}
    
    

    /**
     * Builds an ErrLog, constructs one BaseException, throws another with code 10000, and returns
     * from the catch.
     */
    public static void main( String[] argv){

		new ErrLog();

		try	{
			
			//1.正常打印，界面无输出
			new BaseException("10000",new Object[]{"error!"});
			throw (new BaseException("10000",new Object[]{"\u629b\u51faBaseException\u5f02\u5e38"}));

		}catch(Exception e){
			
			return;

		}

	}



}
