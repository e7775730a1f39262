package com.seltaza.starring.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * 按名称取 Spring bean<br>
 * 根上下文由类路径的 applicationContext.xml 创建：第一次取 bean 时若还没有上下文(平台由 InitServlet 或
 * StarringStartUp.main 启动)，即创建之。applicationContext.xml 中定义本类的 bean，Spring 创建时通过
 * setApplicationContext 交给本类根上下文，使创建过程中取 bean 的调用也能取到。
 */
public class SpringUtil implements ApplicationContextAware {

	/** 根上下文配置文件 */
	public static final String ROOT_CONTEXT = "applicationContext.xml";

	private static volatile ApplicationContext context = null;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		setContext(applicationContext);
	}

	public static void setContext(ApplicationContext applicationContext) {
		SpringUtil.context = applicationContext;
	}

	/**
	 * @param name bean 名称
	 * @return bean 实例；bean 不存在时抛出 Spring 的 BeansException
	 */
	public static Object getBean(String name) {
		if (context == null) {
			synchronized (SpringUtil.class) {
				if (context == null) {
					context = new ClassPathXmlApplicationContext(ROOT_CONTEXT);
				}
			}
		}
		return context.getBean(name);
	}
}
