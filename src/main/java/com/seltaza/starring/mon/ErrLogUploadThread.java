/*
 * Periodically gathers files whose names end in "elog" under ErrWorkDir/project/node/, tars them
 * in that directory and sends the tar to the monitor console through FSClient. The source logs are
 * deleted only when sendFile returns true, and the tar is always deleted. Every cycle, whether or
 * not a directory exists, also calls BaseLog.writeLogToFile(). ErrLogUploadManager supplies the
 * interval, paths and console address each cycle, and stop() wakes the wait so the thread ends.
 */
package com.seltaza.starring.mon;

import com.seltaza.starring.file.client.FSClient;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.util.TypeConversion;
import com.seltaza.starring.util.compress.TarCompress;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 异常日志上传线程
 */
public class ErrLogUploadThread implements Runnable {
	private boolean flag = true;
	private final Object object = new Object();
	/**
	 * Matched with endsWith, so any name ending in these four letters counts, with or without a
	 * dot before them.
	 */
	private final String LAST_NAME="elog";
	
	@Override
	public void run() {
		System.out.println(SysDef.LINE_SP+"-------------------- 异常日志上传线程启动成功 --------------------");
		Thread.currentThread()
				.setName("StarringErrLogUpLoad is : " + Thread.currentThread().getId());
		while (flag) {
			synchronized (object) {
				try {
					// The interval is in seconds; a value of 0 makes the wait block until stop()
					// notifies.
					object.wait(ErrLogUploadManager.getConfig().getUpInterTime()*1000);
					if (!flag) {
						System.out.println("-------------------- 停止异常日志上传线程 --------------------");
						return;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			System.out.println("-------------------- 异常日志上传触发 --------------------");
			
			//1 获取异常日志存放的路径
			//补全异常工作目录
			String errDir = ErrLogUploadManager.getConfig().ErrWorkDir;
			// A separator is appended only if ErrWorkDir lacks one; for example, "/data/err" with
			// project P and node N gives "/data/err/P/N/".
			String filePath=(errDir.endsWith(File.separator)?errDir:(errDir+File.separator))+ErrLogUploadManager.getProjectName()+
					File.separator+ErrLogUploadManager.getNodeID()+File.separator;
			System.out.println("--------- 异常日志上传 -----------环境变量目录："+errDir);
			System.out.println("--------- 异常日志上传 -----------异常文件目录："+filePath);
			// 2.遍历此目录，查找该目录下所有以“elog”为后缀的日志文件。
			File file = new File(filePath);
			// With no such directory, nothing is uploaded, but the log write at step 5 still runs.
			if(file.exists()){
				ArrayList<File> fileList = new ArrayList<File>();
				// 遍历当前目录下所有的文件或文件夹，查找所有以“elog”为后缀的日志文件。
				
				for (File subFile : file.listFiles()) {
					findChildFile(subFile, fileList);
				}
				// The tar is built and sent only if at least one elog file was found.
				if(fileList.size()!=0){//当前目录下没有异常日志时不上传
				
				System.out.println("-------------------- 异常日志上传 --------------------");
				String[] eLogFile = new String[fileList.size()];
				int index=0;
				//遍历fileList将文件的全路径存放在数组中
				for (File subELog : fileList) {
					eLogFile[index]=subELog.getPath();	
					index++;
				}
				//3 设置压缩后tar包的命名
				Date day=new Date();    
		        // Hyphens instead of colons keep the timestamp usable in a file name.
		        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		        String time = df.format(day).toString();	
			
				//4 发送数据到控制台
		        FSClient fsClient = new FSClient(ErrLogUploadManager.getMonsConsoleIP(),
		        		TypeConversion.StringToint(ErrLogUploadManager.getMonsConsolePort()));
		        // Console-managed mode, password, signing, compression, speed limit and resume are
		        // all switched off for this transfer.
		        fsClient.setIscentermanage(false);
		    	fsClient.setIspwd(false);
		    	fsClient.setIssign(false);
		    	// 传输时不压缩
		    	fsClient.setIscompress(false);
		    	fsClient.setIsspeedlimit(false);		    	
		    	fsClient.setIscontinue(false);
		    	
		    	TarCompress comp = new TarCompress();
				String tarFileName=ErrLogUploadManager.getProjectName()+"-"+ErrLogUploadManager.getNodeID()+
						"-ERROR-"+time+".tar";
				// The tar is written into the scanned directory; its ".tar" name never matches the
				// elog suffix, so it is never packed again.
				comp.compressFiles(eLogFile, filePath + tarFileName);
				// The send path is the directory, and sendFile() gets only the bare tar name.
				fsClient.setSendPath(filePath);
			
				try{					
					// If sendFile returns false or throws, the elog files are kept and are packed
					// again on the next cycle.
					if(fsClient.sendFile(tarFileName)){
						System.out.println("------------ 异常日志上传 ----------："+filePath );
						//上传成功，删除文件
						for (File fileDel : fileList) {
							fileDel.delete();
							System.out.println("---------- 异常日志删除--------："+ fileDel.getPath());
						}
					}
				}catch(Exception e){
					System.out.println("------------ 异常日志上传失败 ----------："+filePath+
							"------------"+e.getMessage());
				}
				finally{
					// The tar is removed whether the send succeeded or not, so tars do not pile
					// up.
					new File(filePath + tarFileName).delete();
					System.out.println("---------- 异常日志删除--------："+ filePath);}
				}
			}
			//5 写日志
			try {
				// Failures here are printed to the exception log and do not stop the loop.
				new BaseLog().writeLogToFile();
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
	}
	
	/**
	 * 递归查找文件夹下面所有的日志文件 
	 * @param file
	 * @param fileList
	 */
	private void findChildFile(File file,ArrayList<File> fileList){
		// Walks subdirectories depth-first and keeps only files with the elog suffix.
		if(file.isDirectory()){
			for (File fileSub : file.listFiles()) {
				findChildFile(fileSub,fileList);		
			}
		}else if (file.getName().endsWith(LAST_NAME)){
			fileList.add(file);
		}
	}
	
	
	
	/**
	 * Sets the flag and wakes the wait under the monitor; a cycle already under way finishes
	 * before the loop ends.
	 */
	public void stop() {
		synchronized (object) {
			flag = false;
			object.notify();
		}
	}
	
}
