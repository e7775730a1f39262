/*
 * Resolves a per-node monitor directory and expands a file path into a concrete file name, filling
 * in a @NodeName@ token and an optional {date pattern}. It then opens an append-mode PrintStream
 * on that file. Subclasses set pathFile and call begin on their own thread. They may also call
 * timer, so that a background task recomputes FILE_NAME every cycleTime milliseconds; the writer
 * notices the new name and reopens. nodeName and the root path are static and shared by every
 * monitor.
 */
package com.seltaza.starring.mons;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.EnvTool;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.struct.admin.MonsInfoParm;
import com.seltaza.starring.util.FileTool;
import com.seltaza.starring.util.StringTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BaseMons
{
	protected String FILE_NAME_TEMPLATE = SysDef.WORK_DIR+"mons/MONS-%s.nmon";

	protected String FILE_NAME = FILE_NAME_TEMPLATE + "";

	protected PrintStream ps = null;

	/**
	 * Static: setNodeName or init on any instance changes it for all monitors at once.
	 */
	protected static String nodeName = "NODE";

	/**
	 * Computed once at class load by getMonsHome, which also fills tenant, system and image.
	 */
	protected static String path = getMonsHome();

	protected String separator = "#$@";

	protected String typeName = "MONS";

	protected MonsInfoParm monsParm;

	/**
	 * Timer period in milliseconds; Timer.scheduleAtFixedRate rejects a zero or negative value.
	 */
	protected int cycleTime;

	protected boolean open = true;

	protected String pathFile = "";

	/** 周期任务定时器，stop 时取消 */
	protected Timer timer;

	protected static final String NODENAME = "@NodeName@";

	protected static String tenant;
	protected static String system;
	protected static String domain;
	protected static String image;

	public static String getNodeName()
	{
		return nodeName;
	}

	public static void setNodeName(String nodeName)
	{
		BaseMons.nodeName = nodeName;
	}

	public String getPathFile()
	{
		return pathFile;
	}

	/**
	 * Prefixes pathFile with root/nodeName and creates the directory part before the last slash:
	 * "warn/W.nmon" gives root/nodeName/warn, and a value with no slash gives root/nodeName.
	 * nodeName is fixed into the stored path, so set it first.
	 */
	public void setPathFile(String pathFile)
	{
		String monsdir = "";
		if (pathFile.indexOf("/") != -1)
		{
			monsdir = pathFile.substring(0, pathFile.lastIndexOf("/"));
		}
		
		if(SysDef.IMAGE.length()>0)
		{
			//初始化监控文件路径
			File dir = new File(path + "/" + nodeName+"/"+monsdir);
			if(!dir.exists())
			{
				dir.mkdirs();
				FileTool.setDirReadableAndWritabl(dir);
			}
			
			this.pathFile = path + "/" + nodeName + "/" + pathFile;
		}
		else
		{
			//初始化监控文件路径
			File dir = new File(path +"/" + nodeName+"/"+monsdir);
			if(!dir.exists())
			{
				dir.mkdirs();
				FileTool.setDirReadableAndWritabl(dir);
			}
			this.pathFile = path +"/" + nodeName + "/" + pathFile;
		}
	}

	public String getSeparator()
	{
		return separator;
	}

	public void setSeparator(String separator)
	{
		this.separator = separator;
	}

	public int getCycleTime()
	{
		return cycleTime;
	}

	public void setCycleTime(int cycleTime)
	{
		this.cycleTime = cycleTime;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	/**
	 * 默认初始化
	 * 
	 * @param nodeName
	 * @param mons
	 */
	public void init(String nodeName, MonsInfoParm mons)
	{
		BaseMons.nodeName = nodeName;
	}

	public void begin()
	{
		Thread thread = Thread.currentThread();
		pathFile = StringTool.replace(pathFile, NODENAME, nodeName);
		thread.setName(this.getClass().getName() + " thread id is: " + thread.getId());
		FILE_NAME = getFileName();
		ps = createPrintStream(FILE_NAME);
	}

	/**
	 * Creates the file if absent, makes it readable and writable by all users, and returns an
	 * auto-flushing stream that appends rather than truncates; failures become a BaseException
	 * carrying the path.
	 */
	public static PrintStream createPrintStream(String path) throws BaseException
	{
		FileOutputStream fout;
		try
		{
			/**
			 * 修改监控文件的权限
			 */
			File file = new File(path);
			if (!file.exists())
			{
				file.createNewFile();
			}
			file.setReadable(true, false);
			file.setWritable(true, false);

			fout = new FileOutputStream(path, true);
		} catch (FileNotFoundException e)
		{
			throw new BaseException("10301", new Object[] { path });
		} catch (SecurityException e)
		{
			throw new BaseException("10305", new Object[] { path });
		} catch (IOException e)
		{
			throw new BaseException("10301", new Object[] { path });
		}
		return new PrintStream(fout, true);
	}

	/**
	 * 50 ms after the call and then every cycleTime ms, recomputes FILE_NAME; the writing loop,
	 * not this task, swaps the stream when the name changes.
	 */
	public void timer()
	{
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask()
		{
			public void run()
			{
				synchronized (FILE_NAME)
				{
					FILE_NAME = getFileName();
				}
			}
		}, 50, cycleTime);
	}

	/**
	 * Replaces the first {pattern} with the current time formatted by SimpleDateFormat. The brace
	 * must not start the string and must enclose at least one character, otherwise pathFile is
	 * returned as is. For "a/x-{yyyy}.nmon", begin is 4, end is 9 and length is 15, giving "a/x-"
	 * plus the year plus ".nmon".
	 */
	public String getFileName()
	{
		pathFile = StringTool.replace(pathFile, NODENAME, nodeName);
		int begin = pathFile.indexOf("{");
		int end = pathFile.indexOf("}");
		int length = pathFile.length();
		if (begin > 0 && end > begin + 1 && length > end)
		{
			String formatStr = pathFile.substring(begin + 1, end);
			Date now = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
			String newDateStr = sdf.format(now);
			return pathFile.substring(0, begin) + newDateStr + pathFile.substring(end + 1, length);
		}
		else
		{
			return pathFile;
		}
	}

	/**
	 * Runs the same brace expansion as getFileName on a sample path and prints the result.
	 */
	public static void main(String[] args)
	{
		String pathFile = "d://JAVAWORKDIR//mons//NODE-WARN-{yyyy-MM-dd-HH-mm-ss}.nmon";

		int begin = pathFile.indexOf("{");
		int end = pathFile.indexOf("}");
		int length = pathFile.length();
		if (begin > 0 && end > begin + 1 && length > end)
		{
			String formatStr = pathFile.substring(begin + 1, end);
			Date now = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat(formatStr);
			String newDateStr = sdf.format(now);
			String fileName = pathFile.substring(0, begin) + newDateStr + pathFile.substring(end + 1, length);
			System.out.println(fileName);
		}
	}
	
	
	/**
	 * Joins WORK_DIR, or HOME when WORK_DIR is null, with whichever of the tenant, system and
	 * image segments are non-empty; tenant "t1" alone gives WORK_DIR/t1. Creates the directory if
	 * missing and also stores those three values in the static fields.
	 */
	public static String getMonsHome()
	{
		String monspath = SysDef.WORK_DIR;
		if (null == monspath)
		{
			monspath = EnvTool.getenv("HOME");
		}
		
		//获取多租户等信息
		tenant = SysDef.TENANT;
		if (!StringTool.isNullOrEmpty(tenant))
		{
			monspath = monspath+"/"+tenant;
		}
		
		system = SysDef.SYSTEM;
		if (!StringTool.isNullOrEmpty(system))
		{
			monspath = monspath+"/"+system;
		}
		
		image = SysDef.IMAGE;
		if (!StringTool.isNullOrEmpty(image))
		{
			monspath = monspath+"/"+image;
		}

		//初始化监控文件路径
		File dir = new File(monspath);
		if(!dir.exists())
		{
			dir.mkdirs();
			dir.setReadable(true, false);
			dir.setWritable(true, false);
		}
		
		
		System.out.println("MonsPath:" + monspath);
		return monspath;
	}
}
