/*
 * Buffers transaction records in a static queue and writes them as delimited lines to time-named
 * files, either on the calling thread or on several Worker threads. When workercount is 1 or less,
 * run polls and writes until stop. Otherwise run starts workercount Workers numbered from 1 that
 * share the queue, so each record goes to one worker's file, and then returns. stop clears the
 * open flag that every write loop checks, cancels the timers and flushes the streams.
 */
package com.seltaza.starring.mons.tran;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.mons.BaseMons;
import com.seltaza.starring.mons.IMonsManager;
import com.seltaza.starring.util.StringTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.FastDateFormat;

public class TranInfoManager extends BaseMons implements Runnable,
		IMonsManager {
	/**
	 * Static and shared by the manager loop and all Workers; each poll removes a record, so it is
	 * never written twice.
	 */
	private static LinkedBlockingQueue<TranInfo> queue = new LinkedBlockingQueue<TranInfo>(
			99999999);
	// 工作线程数
	private int workercount = 1;
	// 工作线程列表
	private static List<Worker> workerList = new ArrayList<Worker>();




	// 日期格式化
	private String tranDateFormat = "yyyyMMddHHmmss";
	/**
	 * Stays null until init is called, so getTranDateISOFmt returns null before that.
	 */
	private FastDateFormat tranDateISOFmt;
	
	public String getTranDateFormat() {
		return tranDateFormat;
	}

	public void setTranDateFormat(String tranDateFormat) {
		this.tranDateFormat = tranDateFormat;
	}

	public void init(){
		System.out.println("tranDateFormat:" + tranDateFormat);
		tranDateISOFmt = FastDateFormat.getInstance(tranDateFormat);
	}

	public FastDateFormat getTranDateISOFmt() {
		return tranDateISOFmt;
	}

	public int getWorkercount() {
		return workercount;
	}

	public void setWorkercount(int workercount) {
		this.workercount = workercount;
	}

	public void addTranInfo(TranInfo tranInfo) {
		try {
			// Every queued record takes this manager's separator, so all the files share one
			// column delimiter.
			tranInfo.setSeparator(separator);

			queue.add(tranInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void stop() {
		notifyAll();
		open = false;
		if (timer != null) timer.cancel();
		System.out.println("TranInfoManager stoping...");

		// The write loop closes its stream when it exits.
		if (ps != null) {
			ps.flush();
		}
		// 关闭线程
		for (Worker worker : workerList){
        	// 清除任务信息
			worker.stop();
		}
		// 清除线程列表
		workerList.clear();
	}


	/**
	 * 工作线程
	 */
	public class Worker implements Runnable {
		// 线程编号
		public int num;
		// 流对象
        protected PrintStream ps = null;
        // 文件名称
        protected String FILE_NAME = FILE_NAME_TEMPLATE + "";
        // 保存路径
        protected String pathFile = "";
        private Timer timer;

        public Worker(int num, String pathFile) {
			this.num = num;
			this.pathFile = pathFile;
		}

		public void begin(){
    		Thread thread = Thread.currentThread();
    		pathFile = StringTool.replace(pathFile,NODENAME,nodeName);
			thread.setName(this.getClass().getName() + " thread id is: " + this.num);
			
    		FILE_NAME = getFileName();
    		ps = createPrintStream(FILE_NAME);
    	}

		/**
	     *   创建流对象
	     * @param path
	     * @return
		 *@throws BaseException
	     */
	    public PrintStream createPrintStream(String path)throws BaseException{
	        FileOutputStream fout;
	        try {
	            //添加判断路径是否存在
	            File file=new File(path);
	            if(!file.exists()){
	                file.createNewFile();
	            }
	            // The false owner-only flag makes the file readable and writable by all users, not
	            // just the owner.
	            file.setReadable(true,false);
	            file.setWritable(true,false);

	            fout= new FileOutputStream(path, true);
	        } catch (FileNotFoundException e) {
	            throw new BaseException("10301",new Object[]{path});
	        } catch (SecurityException e) {
	            throw new BaseException("10305",new Object[]{path});
	        } catch (IOException e) {
	            throw new BaseException("10301",new Object[]{path});
	        }
	        // The second argument turns on autoflush, and the stream was opened in append mode, so
	        // reopening an existing file keeps its earlier lines.
	        return new PrintStream(fout, true);
	    }
	    /**
	     * 获取动态文件名
	     * @return
	     */
	    public String getFileName(){
	    	pathFile = StringTool.replace(pathFile,NODENAME,nodeName);
	    	// Example: the path "/log/tran_{HH}.txt" at 14:05 in worker 2 gives
	    	// "/log/tran_14-2.txt". A brace at index 0, an empty pattern, or no brace returns the
	    	// path unchanged, so every worker then writes the same file. Only the first brace pair
	    	// is used.
	    	int begin = pathFile.indexOf("{"); // 开始
	        int end = pathFile.indexOf("}"); // 结束
	        int length = pathFile.length(); // 长度
	        // 合法参数
	        if (begin > 0 && (end > begin + 1) && (length > end)) {
	            String formatStr = pathFile.substring(begin + 1, end); // 日期格式化
	            Date now = new Date(); // 当前日期
	            SimpleDateFormat sdf = new SimpleDateFormat(formatStr); // 格式化对象
	            String newDateStr = sdf.format(now); // 新时间

	            return pathFile.substring(0, begin) + newDateStr + "-"
						+ this.num + pathFile.substring(end + 1, length);
	        } else {
	        	return pathFile;
	        }
	    }

		@Override
		public void run() {
			begin();
			String fileName = FILE_NAME;
			if (isOpen()) {
				timer();
			}
			try {
				// isOpen is not defined in Worker, so it is the enclosing manager's, and this loop
				// ends within one poll timeout after the manager's stop.
				while (isOpen()) {
					TranInfo tranInfo = null;
					try {
						tranInfo = queue.poll(3, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (null == tranInfo)
						continue;
					if (!FILE_NAME.equals(fileName)) {
						fileName = FILE_NAME;
						if (ps != null) {
							ps.flush();
							ps.close();
						}
						ps = createPrintStream(getFileName());
					}
					ps.print(tranInfo.toString());
					ps.print(SysDef.LINE_SP);
				}
			} finally {
				if (ps != null) {
					ps.flush();
					ps.close();
				}
			}
		}

		public synchronized void stop() {
			notifyAll();
			if (timer != null) timer.cancel();
			// The write loop closes its stream when it exits.
			if (ps != null) {
				ps.flush();
			}
		}
		/**
		 * 定时器 定时任务
		 */
		public void timer() {
			timer = new Timer();
			// Recomputes the name 50 ms after start and then every cycleTime ms; the run loop
			// notices the change only when its next record arrives.
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					synchronized (FILE_NAME) {
						FILE_NAME = getFileName();
					}
				}
			}, 50, cycleTime);
		}
	}
	@Override
	public void run() {
		// Zero or negative counts also take this single-thread path.
		if(workercount <= 1){
			begin();
			String fileName = FILE_NAME;
			if (isOpen()) {
				timer();
			}
			try {
				while (isOpen()) {
					TranInfo tranInfo = null;
					try {
						tranInfo = queue.poll(3, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (null == tranInfo)
						continue;
					if (!FILE_NAME.equals(fileName)) {
						fileName = FILE_NAME;
						if (ps != null) {
							ps.flush();
							ps.close();
						}
						ps = createPrintStream(getFileName());
					}
					ps.print(tranInfo.toString());
					ps.print(SysDef.LINE_SP);
				}
			} finally {
				if (ps != null) {
					ps.flush();
					ps.close();
				}
			}
		}else{
			Worker worker = null;
			for(int i=0;i<workercount;i++){
        		// 初始化任务信息
        		worker = new Worker(i+1, pathFile);
        		workerList.add(worker);
        		// Each Worker gets its own thread, which names itself in begin; this method
        		// returns once all are started.
        		new Thread(worker).start();
        	}
		}
	}



	/**
	 * Prints the current epoch milliseconds and touches no other state.
	 */
	public static void main(String[] args){
		long time = System.currentTimeMillis();
		System.out.println(time);
	}
	
}
