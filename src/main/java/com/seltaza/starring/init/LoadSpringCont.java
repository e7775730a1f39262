/*
 * Spring-aware bean that keeps the hosting context in a static field. On init it reads extra bean
 * definitions from an XML file under the work directory into that context's bean factory. It then
 * fetches the ALA_TF bean and prints its machine name. setApplicationContext must run before init,
 * or init fails on a null context.
 */
package com.seltaza.starring.init;

import com.seltaza.starring.bpm.IALA;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.util.SpringUtil;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.ResourceEntityResolver;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

/**
 * @Description: 传统混合支撑框架下SpringContainer初始化类
 * 
 */

public class LoadSpringCont implements ApplicationContextAware, DisposableBean {
	private static ConfigurableApplicationContext applicationContext = null;
	private XmlBeanDefinitionReader beanDefinitionReader;
	/**
	 * The path is fixed when the class loads, from SysDef.WORK_DIR at that moment.
	 */
	private final static String path = SysDef.WORK_DIR + "/etc/spring/spring-test.xml";
	
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException{
		// The cast requires a ConfigurableApplicationContext; any other context type throws
		// ClassCastException here.
		LoadSpringCont.applicationContext = (ConfigurableApplicationContext) applicationContext;
	}
	
	public void destroy() throws Exception {
		// After the context is disposed, getApplicationContext returns null.
		applicationContext = null;
	}
	
	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}
	    
    /**
     * 创建配置文件中定义的bean
     */
	public void init() { 
		// Definitions are registered directly into the running context's factory, which must be a
		// BeanDefinitionRegistry for this cast to succeed.
		this.beanDefinitionReader = new XmlBeanDefinitionReader((BeanDefinitionRegistry)applicationContext.getBeanFactory());
		this.beanDefinitionReader.setEntityResolver(new ResourceEntityResolver(applicationContext));
		// 将配置文件全路径转化为资源加载
		Resource resource = new FileSystemResource(path);
		
		this.beanDefinitionReader.loadBeanDefinitions(resource);
		// ALA_TF must be defined by the loaded file or elsewhere in the context, and must
		// implement IALA.
		IALA test = (IALA)SpringUtil.getBean("ALA_TF");
		applicationContext.getBean("ALA_TF");
		System.out.println(test.getMachName());
	}
}
