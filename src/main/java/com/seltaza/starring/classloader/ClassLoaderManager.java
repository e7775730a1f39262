/*
 * Builds a shared static class table from jars under WORK_DIR/lib, the WORK_DIR/src tree and the
 * given ';'-separated paths, keyed by dotted class name, which StarringClassLoader reads when it
 * loads a class. A background scan thread polls every 3000 ms for new or changed class files and
 * jars, updates the table and then publishes a fresh StarringClassLoader through the volatile
 * loader field, so that later getClassLoader calls see the current bytes. All state is static and
 * shared: classTab, jarLst timestamps, the dirLst scan roots and the fileLst scratch list. The
 * scan loop and the start, stop and reset methods coordinate through exitFlag, the sleep monitor
 * and scanThread.
 */
package com.seltaza.starring.classloader;

import com.seltaza.starring.global.SysDef;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * StarringClassLoader加载器管理线程类
 */
public class ClassLoaderManager implements Runnable
{
	//type：className；lastModified;
	public static Hashtable<String, ClassInfo> classTab = null;

	//StarringClassLoader加载器
	private static volatile StarringClassLoader loader = null;

	//ClassLoaderManager单例
	private static ClassLoaderManager manager = null;
	/**
	 * The scan loop runs only while runFlag is true and exitFlag is false, so clearing runFlag (as
	 * reset does) or setting exitFlag ends it at the next check.
	 */
	private static volatile boolean runFlag = false;
	private static volatile boolean exitFlag = false;
	private static volatile Thread scanThread = null;
	/**
	 * Scratch accumulator filled by the recursive getJarFile; each caller clears it first, or jars
	 * from an earlier scan come back again.
	 */
	private static ArrayList<String> fileLst;
	/**
	 * Root directories rescanned on every pass; class names are derived relative to each root.
	 */
	private static ArrayList<String> dirLst;
	//type:jarpath,datetime
	private static Hashtable<String, String[]> jarLst = null;

	//构造时传入类搜索路径信息searchDir
	private ClassLoaderManager(String searchDir)
	{
		runFlag = false;
		exitFlag = false;
		String[] dir ;
		classTab = new Hashtable<String, ClassInfo>();
		fileLst = new ArrayList<String>();
		dirLst = new ArrayList<String>();
		jarLst = new Hashtable<String, String[]>();
		// A null or blank searchDir adds no extra paths; otherwise "a/classes;b/x.jar" becomes two
		// entries, and init routes each one by its ".jar" suffix.
		if (null == searchDir || searchDir.trim().equals("") )
		{
			dir = new String[0];
		}
		else
		{
			dir = searchDir.split(";");
		}
		this.init(dir);
		// The loader reads classTab lazily at load time, so this only replaces the published
		// instance.
		loader = new StarringClassLoader();
	}

	/**
	 *单例化获取类加载管理类
	 * @param searchDir
	 * @return
	 */
	public static ClassLoaderManager getInstance(String searchDir)
	{
		// Later calls ignore searchDir and return the manager that already exists.
		if (null == manager)
		{
			manager = new ClassLoaderManager(searchDir);
		}
		return manager;
	}

	/**
	 * 重置类加载管理类
	 * @param searchDir
	 * @return
	 */
	public static ClassLoaderManager reset(String searchDir)
	{
		if (null == manager)
		{
			manager = new ClassLoaderManager(searchDir);
			return manager;
		}
		// Clears the existing tables in place and rescans with the new path list; a fresh loader
		// is then published so that no class defined by the old one is reused.
		runFlag = false;
	    exitFlag = false;
		classTab.clear();
		jarLst.clear();
		dirLst.clear();
		fileLst.clear();
		String[] dir;
		if (null == searchDir || searchDir.trim().equals("") )
		{
			dir = new String[0];
		}
		else
		{
			dir = searchDir.split(";");
		}
		manager.init(dir);
		loader = new StarringClassLoader();
		return manager;
	}

	/**
	 * 查找目录下所有jar文件
	 * @param path
	 * @return
	 */
	private String[] getJarFile(String path)
	{
		// Results accumulate in fileLst, which is why the recursive calls ignore their return
		// value. Any file whose lowercase name ends in "jar" counts; no dot is required.
		File dir = new File(path);
		if (!dir.exists())
		{
			return new String[0];
		}
		File[] lst = dir.listFiles();
		for (int i = 0; i < lst.length; i++)
		{
			if (lst[i].isDirectory())
			{
				getJarFile(lst[i].getPath());
			}
			else
			{
				if (lst[i].getName().toLowerCase().endsWith("jar"))
				{
					fileLst.add(lst[i].getPath());
				}
			}
		}
		return fileLst.toArray(new String[0]);
	}

	/**
	 * 初始化检测目录下类文件信息
	 * @param path
	 * @param sDir
	 */
	private void initClass(String path, String sDir)
	{
		File dirF = new File(path);
		if (!dirF.exists())
			return;
		File[] lst = dirF.listFiles();
		for (int j = 0; j < lst.length; j++)
		{
			if (lst[j].isDirectory())
			{
				this.initClass(lst[j].getPath(), sDir);
			}
			else
			{
				if (lst[j].getName().endsWith(".class"))
				{
					ClassInfo cInfo = new ClassInfo();
					File file = new File(sDir);
					// new File(sDir) normalises away a trailing separator. For example, with sDir
					// "/w/src/" and file "/w/src/a/b/C.class", beg is 6, so substring(7, end)
					// gives "a/b/C", which becomes "a.b.C".
					int beg = file.getPath().length();
					int end = lst[j].getPath().lastIndexOf(".class");
					String className = lst[j].getPath().substring(beg + 1, end);
					cInfo.setClassName(className.replace(File.separatorChar, '.'));
					cInfo.setLastModified(lst[j].lastModified());
					cInfo.setClassPath(lst[j].getPath());
					cInfo.setIsJar(false);
					// A duplicate name replaces the earlier entry, so the source scanned last
					// wins.
					classTab.put(cInfo.getClassName(), cInfo);
				}
			}
		}
	}

	/**
	 * 增加检测变动检测路径
	 * @param path
	 */
	public void addFilePath(String path)
	{
		// 原始类文件所在目录
		this.initClass(path, path);
		// Registers the root so that later scans revisit it, then publishes a fresh loader with no
		// classes defined yet.
		dirLst.add(path);
		loader = new StarringClassLoader();
	}

	/**
	 * 初始化jar包下类文件信息
	 * @param jarFile
	 */
	private void initJar(String jarFile)
	{
		File file = new File(jarFile);
		if (!file.exists())
			return;
		// The jar timestamp is recorded before its entries are read, and classIsModified compares
		// against it. Jar classes keep lastModified 0 because change detection for them works on
		// the whole jar.
		String[] jarInfo = new String[2];
		jarInfo[0] =jarFile;
		jarInfo[1] = String.valueOf(file.lastModified());
		jarLst.put(jarFile, jarInfo);
		JarFile jar = null;
		try
		{
			jar = new JarFile(jarFile, false);
			Enumeration<JarEntry> en = jar.entries();
			while (en.hasMoreElements())
			{
				String name = en.nextElement().getName();
				//只获取class文件
				if (name.endsWith(".class"))
				{
					ClassInfo cInfo = new ClassInfo();
					//去掉.class
					int end = name.lastIndexOf(".class");
					String className = name.substring(0, end);
					// An entry "a/b/C.class" becomes "a.b.C"; the raw entry name is kept for
					// building the jar URL.
					cInfo.setClassName(className.replace('/', '.'));
					cInfo.setClassPath(name);
					cInfo.setIsJar(true);
					cInfo.setJarFile(jarFile);
					classTab.put(cInfo.getClassName(), cInfo);
				}
			}
			jar.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (jar != null)
					jar.close();
			}
			catch (Exception e)
			{}
		}
	}

	/**
	 * 类加载管理器初始化，检测多路径包括jar包
	 * @param dir
	 */
	private void init(String[] dir)
	{
		//增加WORK_DIR/lib路径下所有jar（包含子目录）
		String path = String.format("%s/lib",SysDef.WORK_DIR);
		// fileLst is cleared so that getJarFile returns only this lib scan. Load order is lib
		// jars, then WORK_DIR/src, then the search paths, so later sources override earlier ones
		// when names clash.
		fileLst.clear();
		String[] jar = this.getJarFile(path);
		for (int i = 0; i < jar.length; i++)
		{
			this.initJar(jar[i]);
		}
		//增加WORK_DIR/src路径作为检测目录（包含子目录）
		path = String.format("%s/src",SysDef.WORK_DIR);
		this.initClass(path, path);
		dirLst.add(path);
		//依次增加检测目录、jar包
		for (int i = 0; i < dir.length; i++)
		{
			// Jar paths are not added to dirLst, but initJar records them in jarLst, so the jar
			// timestamp check still covers them.
			if (dir[i].toLowerCase().endsWith(".jar"))
			{
				this.initJar(dir[i]);
			}
			else
			{
				this.initClass(dir[i], dir[i]);
				dirLst.add(dir[i]);
			}
		}
	}

	/**
	 * 检测目录下class是否有新增或修改
	 * @param path
	 * @param sDir
	 * @return
	 */
	private boolean checkClassModified(String path, String sDir)
	{
		// Recursion ORs the sub-results together: the result is true if any class file under sDir
		// is new or has a timestamp different from the table's. Entries for deleted files stay in
		// the table.
		boolean flag = false;
		File dirF = new File(path);
		if (!dirF.exists())
			return false;
		File[] lst = dirF.listFiles();
		for (int j = 0; j < lst.length; j++)
		{
			if (lst[j].isDirectory())
			{
				if (this.checkClassModified(lst[j].getPath(), sDir))
				{
					flag = true;
				}
			}
			else
			{
				if (lst[j].getName().endsWith(".class"))
				{
					ClassInfo cInfo = null;
					File file = new File(sDir);
					int beg = file.getPath().length();
					int end = lst[j].getPath().lastIndexOf(".class");
					String className = lst[j].getPath().substring(beg + 1, end);
					className=className.replace(File.separatorChar, '.');
					if (!classTab.containsKey(className))
					{
						// 判断当前文件未被加载过 则需要重加载
						cInfo = new ClassInfo();
						cInfo.setClassName(className);
						cInfo.setLastModified(lst[j].lastModified());
						cInfo.setClassPath(lst[j].getPath());
						cInfo.setIsJar(false);
						classTab.put(cInfo.getClassName(), cInfo);
						flag = true;
					}
					else
					{
						cInfo = classTab.get(className);
						if (lst[j].lastModified() != cInfo.getLastModified())
						{
							// 判断当前文件最后修改时间与已经加载的类比较 若不同则需要重加载
							flag = true;
							// The stored timestamp is updated at once, so the same change is
							// reported by only one pass.
							cInfo.setLastModified(lst[j].lastModified());
						}
					}
				}
			}
		}
		return flag;
	}

	/**
	 * 查找新增jar
	 * @param path
	 */
	private void checkNewJar(String path)
	{
		fileLst.clear();
		String[] jar = getJarFile(path);
		for (int i = 0; i < jar.length; i++)
		{
			if (!jarLst.containsKey(jar[i]))
			{
				String[] jarInfo = new String[2];
				jarInfo[0] =jar[i];
				// A timestamp of 0 makes the check in classIsModified see a mismatch for an
				// existing file, so the new jar is read on this same pass.
				jarInfo[1] = String.valueOf(0);
				jarLst.put(jar[i], jarInfo);
			}
		}
	}

	/**
	 * 检测类文件是否有变动
	 * @return
	 */
	private boolean classIsModified()
	{
		boolean jflag = false;
		boolean cflag = false;
		String path = String.format("%s/lib",SysDef.WORK_DIR);
		checkNewJar(path);
		//逐一检测jar包是否有修改，重新加载类信息
		Iterator<String[]> em = jarLst.values().iterator();
		while (em.hasNext())
		{
			String[] jarInfo = em.next();
			long lastModified = 0;
			try
			{
				// A value that cannot be parsed counts as 0, which forces a reread.
				lastModified = Long.parseLong(jarInfo[1]);
			}
			catch (Exception e)
			{
				lastModified = 0;
			}
			File file = new File(jarInfo[0]);
			// Missing jars are skipped and keep their jarLst entry.
			if (file.exists() && file.lastModified() != lastModified)
			{
				// 当前jar文件最后修改时间与原始时间不同则需要重加载
				jflag = true;
				// The table is changed mid-iteration, so the loop must break at once or the
				// Hashtable values iterator fails fast. As a result, at most one changed jar is
				// reread per pass; the rest are picked up on the following passes, 3 s apart.
				jarLst.remove(jarInfo[0]);
				initJar(jarInfo[0]);
				break;
			}
		}
		//循环检测所有类目录的最后修改时间，重新加载类信息
		for (int i = 0; i < dirLst.size(); i ++)
		{
			String dir = dirLst.get(i);
			if (this.checkClassModified(dir, dir))
			{
				cflag = true;
			}
		}
		// Both checks have already run, so every directory is rescanned even when a jar changed.
		return jflag | cflag;
	}

	/**
	 * The scan loop waits on this monitor between passes, and stopThread notifies it so the wait
	 * ends early.
	 */
	private static Object sleep = new Object();

	private static void joinScanThread()
	{
		Thread old = scanThread;
		// Joining the current thread would block forever, so a call made from the scan thread
		// itself skips the join.
		if (old != null && old != Thread.currentThread())
		{
			try
			{
				old.join();
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt status that InterruptedException cleared.
				Thread.currentThread().interrupt();
			}
		}
	}

	// The thread is recorded before it starts, so joinScanThread always sees the latest one.
	private static void startScanThread(ClassLoaderManager clm)
	{
		Thread t = new Thread(clm);
		scanThread = t;
		t.start();
	}

	public void run()
	{
		Thread.currentThread().setName("ClassLoaderManager id is : " + Thread.currentThread().getId());
		runFlag=true;
		boolean flag;
		// With scanTimeInt at 0, the interval resolves to 3000 ms between scans.
		int scanTimeInt = 0;
		if (scanTimeInt <= 0)
		{
			scanTimeInt = 3000;
		}
		else
		{
			scanTimeInt = scanTimeInt * 1000;
		}
		while (runFlag && !exitFlag)
		{
			flag = this.classIsModified();
			if (flag)
			{
				// Callers that still hold the previous loader keep its classes; only a fresh
				// getClassLoader call sees the reloaded ones.
				loader = new StarringClassLoader();
			}
			try
			{
				synchronized (sleep) {
					// Returns after the timeout, or earlier when stopThread calls notifyAll.
					sleep.wait(scanTimeInt);
				}
			}
			catch (Exception e)
			{

			}
		}
		// Both flags are cleared on exit so that a later start begins from a clean state.
		runFlag = false;
		exitFlag = false;
	}
	
	/**
	 * 启动jar包监控线程
	 */
 	public static void startThread(){
		String dirs =SysDef.WORK_DIR + "/src/";
		ClassLoaderManager clm = ClassLoaderManager.getInstance(dirs);
		// A pending stop means an old loop may still be running. Clearing exitFlag before it ends
		// would let it continue, so the old loop is joined first.
		if (exitFlag)
		{
			joinScanThread();
		}
		exitFlag = false;
		startScanThread(clm);
	}
	/**
	 * 关闭jar包监控线程
	 */
	public static void stopThread()
	{
		// Only requests the stop and wakes a waiting scanner; it returns without waiting for the
		// loop to end.
		exitFlag = true;
		synchronized (sleep) {
			sleep.notifyAll();
		}
	}
	/**
	 * 重启jar包监控线程
	 */
	public static void resetThread()
	{
		exitFlag = true;
		// Waits until the scan loop has seen exitFlag and ended.
		joinScanThread();
		exitFlag = false;
		String dirs =SysDef.WORK_DIR + "/src/";
		if (null == dirs || dirs.trim().equals("") )
		{
			return;
		}
		// The tables are rebuilt only after the old loop has ended, so a scan and a rebuild never
		// overlap.
		ClassLoaderManager clm= ClassLoaderManager.reset(dirs);
		startScanThread(clm);
	}

	/**
	 *  单例获取加载器
	 * @return
	 */
	public synchronized static StarringClassLoader getClassLoader()
	{
		// Returns the loader published most recently, creating one on first use if none exists
		// yet.
		if (null == loader)
		{
			loader = new StarringClassLoader();
		}
		return loader;
	}

	/**
	 * Manual demonstration: it fetches the current loader on each of 5 passes, 3 s apart, so a
	 * class changed between passes is loaded through the newly published loader.
	 */
	public static void main(String[] args)
	{
		try
		{
			ClassLoaderManager classManager = ClassLoaderManager.getInstance("e:\\JavaTest\\classes\\;e:/JavaTest/bsh.jar");
			new Thread(classManager).start();
			for (int i = 0; i < 5; i++)
			{
				Thread.currentThread().setContextClassLoader(ClassLoaderManager.getClassLoader());
				StarringClassLoader cl = ClassLoaderManager.getClassLoader();
				Class<?> c = cl.loadClass("bsh.Interpreter");
				Object o = c.newInstance();
				Method m = c.getMethod("eval",new Class[]{String.class});
                m.invoke(o, new Object[]{"JarTest.printJar()"});
				Object sleep = new Object();
				try
				{
					synchronized (sleep) {
						sleep.wait(3000);
					}
				}
				catch (Exception e)
				{

				}
			}
			System.exit(0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
