package com.seltaza.starring.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 按名称取 Spring bean<br>
 * 在根 applicationContext.xml 中定义本类的 bean(&lt;bean class="com.seltaza.starring.util.SpringUtil"/&gt;)，
 * Spring 创建时通过 setApplicationContext 交给本类根上下文；也可由 setContext 直接设置。
 */
public class SpringUtil implements ApplicationContextAware {

	private static ApplicationContext context = null;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		setContext(applicationContext);
	}

	public static void setContext(ApplicationContext applicationContext) {
		SpringUtil.context = applicationContext;
	}

	public static ApplicationContext getApplicationContext() {
		return context;
	}

	/**
	 * @param name bean 名称
	 * @return bean 实例；上下文未设置时抛出 IllegalStateException，bean 不存在时抛出 Spring 的 BeansException
	 */
	public static Object getBean(String name) {
		if (context == null) {
			throw new IllegalStateException("Spring ApplicationContext is not set, cannot get bean [" + name + "]");
		}
		return context.getBean(name);
	}
}
