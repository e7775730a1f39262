/*
 * Holds one class-table record: the dotted class name, where the class bytes live, and the
 * timestamp used to notice changes to directory class files.
 */
package com.seltaza.starring.classloader;

/**
 *类检测结果信息结构
 */
public class ClassInfo
{
	private long lastModified=0;
	/**
	 * For directory classes this is a file-system path; for jar classes it is the entry name
	 * inside jarFile, which StarringClassLoader joins into a jar URL.
	 */
	private String classPath=null;
	private String className=null;
	private String jarFile=null;
	private boolean isJar=false;
	public String getClassPath()
	{
		return classPath;
	}
	public void setClassPath(String classPath)
	{
		this.classPath = classPath;
	}
	public long getLastModified()
	{
		return lastModified;
	}
	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}
	public String getClassName()
	{
		return className;
	}
	public void setClassName(String className)
	{
		this.className = className;
	}
	public void setIsJar(boolean flag){
		isJar = flag;
	}
	public boolean getIsJar(){
		return isJar;
	}
	public String getJarFile()
	{
		return jarFile;
	}
	public void setJarFile(String jarFile)
	{
		this.jarFile = jarFile;
	}
}
