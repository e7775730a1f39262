/*
 * Lazily builds one shared Spring application context from spring_fs.xml in the directory named by
 * the JAVAWORKDIR environment variable, and hands it to callers.
 */
package com.seltaza.starring.file.init;

import java.io.File;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * @see SpringManager 
 * 供外部调用spring文件管理器
 */
public class SpringManager {

	
	private static ApplicationContext  context = null;
	
	public synchronized static void init(){
		if(context==null){

			context = new ClassPathXmlApplicationContext("file:"+System.getenv("JAVAWORKDIR")+File.separator+"spring_fs.xml");

		}
	}
	
	public synchronized static   ApplicationContext getAppContextInstance(){
		init();
		return context;		
	}

	/**
	 * Needs init() or getAppContextInstance() to have run first, because it reads the static
	 * context without creating it.
	 */
	public Object getBean(String beanName){		
		return context.getBean(beanName);
	}

}
