/*
 * Runs as a background writer: addMonsObj puts monitoring records on a shared bounded queue, and
 * run, on its own thread, drains the queue into an appending file under WORK_DIR/mons whose name
 * joins this instance's fileName with a timestamp. When the MONS config entry is true, a timer
 * refreshes the shared FILE_NAME every second, and run opens a new file whenever it sees the name
 * change. stop clears the flag, cancels the timer and closes the current stream. Separately,
 * sumTimer writes, once a minute and for each service in the runtime pool, the transaction,
 * success and process-time changes since the previous run, keeping one DtaInfoCount per service in
 * a static map.
 */
package com.seltaza.starring.dta.plugin;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.TypeConversion;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**监控线程管理
 * 将队列中的监控信息写入文件，并定时输出服务的统计信息
 */
public class MonsManger implements Runnable {
	/**
	 * Static and shared by all instances, so every writer thread polls the same queue.
	 */
	private static LinkedBlockingQueue<MonsObj> list = new LinkedBlockingQueue<MonsObj>(99999999);
    private static final String T = SysDef.WORK_DIR + "mons/TRAN_ESB_DTA%s_%s.txt";
    /**
     * Starts as the raw template T; run copies it, so the first timer update always differs and
     * makes run open a new file.
     */
    private static volatile String FILE_NAME = T ;
    private static final Object FILE_NAME_LOCK = new Object();
    /**
     * Static, so this stream is shared by every instance, and stop on any instance closes it.
     */
    private static PrintStream ps = null;
    private static volatile boolean MONS_FLAG = false;
    
    private String fileName;
    private volatile Timer fileNameTimer;
    public MonsManger(String fileName) {
		this.fileName = fileName;
	}

    public static void addMonsObj(MonsObj monsObj){
		try {
			// add throws when the queue is full; the exception is swallowed, so the record is
			// dropped without notice.
			list.add(monsObj);
		} catch (Exception e) {
		}
	}
    
    /**
     * @return 是否开启监控
     */
    public static boolean isMonsFlag() {
        return MONS_FLAG;
    }
      
    @Override
	public void run() {
		// The first stream is opened on a timestamped name, before the timer has produced one.
		ps = createPrintStream(getFileName());
		
		// Local copy of the last name seen, compared with FILE_NAME before each write to spot the
		// timer's change.
		String fileName = FILE_NAME;
		
		String mons =ResPool.configMap.get("MONS");
		// Monitoring is on only when the MONS entry converts to true, with false as the fallback;
		// when it is off, run returns right after opening the first file and starts no timer.
		MONS_FLAG =  TypeConversion.StringToboolean(mons, false);
	
		if(MONS_FLAG){
			timer();
		}
		// The 3-second poll lets the loop wake without traffic. An interrupt is printed and ends
		// the loop.
		while(MONS_FLAG){
			MonsObj monsObj = null;
			try {
				monsObj = list.poll(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				break;
			}
			// A timed-out poll returns null and the loop goes round again, which is how a cleared
			// MONS_FLAG is noticed without traffic.
			if(null == monsObj)
				continue;
			//重新生成文件
			if(!FILE_NAME.equals(fileName)){
				fileName = FILE_NAME;
				if (ps != null) {
					ps.flush();
					ps.close();
				}
				ps = createPrintStream(getFileName());
			}	
			ps.print(monsObj.toString());
			
		}
	}
		

    /**
    * 
    * 生成文件名称T,字段1为fileName,字段2为当前时间
    */
   public  String getFileName() {
       // For fileName "01" the result is WORK_DIR + "mons/TRAN_ESB_DTA01_" + the current date-time
       // + ".txt".
       String time = DateTool.getCurDateTimeNoSeparator();
       return String.format(T, fileName, time);
   }
   
    private static PrintStream createPrintStream(String path) throws BaseException {
        FileOutputStream fout;
        try {
            // Opened in append mode, so a name that already exists is added to rather than
            // overwritten; the PrintStream flushes automatically.
            fout = new FileOutputStream(path, true);
        } catch (FileNotFoundException e) {
            // A path that cannot be opened becomes BaseException code 10301 and a security refusal
            // becomes code 10305, both carrying the path.
            throw new BaseException("10301",new Object[]{ path});
        } catch (SecurityException e) {
            throw new BaseException("10305",new Object[]{ path});
        }
        return new PrintStream(fout, true);
    }

    /**
     * Manual check that runs records through the queue and writes four lines to mons.log in
     * WORK_DIR.
     */
    public static void main(String[] args){
    	MonsObj mons = new MonsObj("00001", "1", 1l, "1", "1", "1",
    			"1", "1");

    	list.add(mons);
    	mons = list.poll();
    	try {
			mons=list.poll(5000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
    	PrintStream ps=null;
    	try{
    		ps =createPrintStream(SysDef.WORK_DIR+"/mons.log");
    		ps.print("aaaaaaaaaaaaaaaaaaaaaaa\n");
    		ps.print("aaaaaaaaaaaaaaaaaaaaaaa\n");
    		ps.print("aaaaaaaaaaaaaaaaaaaaaaa\n");
    		ps.print("bbbbbbbbbbbbbbbbbbbbbbb\n");
    		
    	}finally{
    		if (ps != null) {
    			ps.flush();
    			ps.close();
    		}
    	}
    }
    
    
    /**
     * Synchronized on this instance so notifyAll may be called; run's loop sees the cleared flag
     * only after its current poll returns, up to 3 seconds later.
     */
    public synchronized void stop() {
	    MONS_FLAG = false;
	    if (fileNameTimer != null) {
	    	fileNameTimer.cancel();
	    }
	    notifyAll();
	    if (ps != null) {
			ps.flush();
			ps.close();
		}
   }
   
    
    /**
     * 每秒更新一次文件名
     */		
    public void timer() {
        fileNameTimer = new Timer();
        fileNameTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Holding FILE_NAME_LOCK keeps this update from overlapping the per-minute
                // summary, which runs under the same lock.
                synchronized (FILE_NAME_LOCK) {
                	FILE_NAME =  getFileName();
                }
            }

        }, 1000, 1000);
    }
    
    /**
     * Previous snapshot per service name; it is read and written only in create, which sumTimer
     * runs under FILE_NAME_LOCK.
     */
    private static Map<String,DtaInfoCount>  dtaInfoMap = new HashMap<>();
    /**
     * Fields in order: the service name twice, the time, then the transaction change, the success
     * change and the process-time change.
     */
    private static final String SUM_DTA_COUNT_TEMPLATE="chc<%s> bt<%s> te<%s> tn<%d> sn<%d> tt<%d> "+SysDef.LINE_SP;
    private static final String TS=SysDef.WORK_DIR + "mons/SUM_ESB_DTA_%s.txt";
    
    /**
	 * 统计时效统计信息
	 ***/
	public static void sumTimer() {

		Timer timer = new Timer();
		// First run after 1 second, then every 60 seconds; each call to sumTimer starts its own
		// Timer thread.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				synchronized (FILE_NAME_LOCK) {
					 create();
				}
			}

		}, 1000, 60000);
	}
	
	private static void create(){  
           	Map<String,DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
            DtaInfoCount tt =null;
            String time = DateTool.getCurTimeNoSeparator();
            // A new summary file, named by the current time, is opened on each run and closed in
            // the finally block.
            String fileName = String.format(TS, time);
            PrintStream ps = createPrintStream(fileName);
            String temp=null;
            try{
            	for(String dtaName:map.keySet()){
            		DtaRunInfo dtaRunInfo=map.get(dtaName);
            		
            		synchronized (dtaRunInfo) {
            			tt = dtaInfoMap.get(dtaName);
                		// For a service seen for the first time, the changes equal its totals, as
                		// seeded by the DtaInfoCount constructor; after that they are the change
                		// since the previous minute.
                		if(null==tt){//第一次，后面的统计就有对比
                			tt = new DtaInfoCount(dtaName,dtaRunInfo.getDta_type(),dtaRunInfo.getTranNum(),
                					dtaRunInfo.getSucessdNum(),dtaRunInfo.getUnfinishedNum(),
                					dtaRunInfo.getProcessTime());
                			dtaInfoMap.put(dtaName, tt);
                		}else{
                			tt.setDtaInfoCount(dtaRunInfo.getTranNum(),dtaRunInfo.getSucessdNum(),dtaRunInfo.getFailedNum(),
                					dtaRunInfo.getProcessTime());
                		}
					}
            		// The line is built from the change fields just stored, outside the DtaRunInfo
            		// lock.
            		temp =String.format(SUM_DTA_COUNT_TEMPLATE, 
            				dtaName,dtaName,time,
            				tt.getTranNum2(),
            				tt.getSucessdNum2(),
            				tt.getProcessTime2());
            				
            		ps.print(temp);
            	}
            }finally{
            	if (ps != null) {
    				ps.flush();
    				ps.close();
    			}
            }
	} 
}
