/*
 * Adds bean definitions from XML files, XML strings or byte arrays to the running Spring context
 * at runtime. Spring hands the context to setApplicationContext, which stores it in a static field
 * shared by every instance. init then builds one XmlBeanDefinitionReader on that context's bean
 * factory, and every load method uses this reader, so init must run first. Each load sets a class
 * loader on both the current thread and the bean factory before reading, then logs how many
 * definitions it read. Each load method catches and prints its own failures.
 */
package com.seltaza.starring.respool.spring;

import com.seltaza.starring.classloader.ClassLoaderManager;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.ResourceEntityResolver;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.xml.sax.InputSource;

public class LoadSpringFile   implements ApplicationContextAware, DisposableBean {
	/**
	 * Static so getApplicationContext works without an instance; destroy sets it back to null.
	 */
	private static ConfigurableApplicationContext applicationContext = null;
	private XmlBeanDefinitionReader beanDefinitionReader;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		LoadSpringFile.applicationContext = (ConfigurableApplicationContext) applicationContext;
	}

	@Override
	public void destroy() throws Exception {
		applicationContext = null;
	}

	public static ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	/**
	 * Definitions are registered straight into the context's bean factory, cast to
	 * BeanDefinitionRegistry. ResourceEntityResolver lets DTD and schema references in the XML
	 * resolve through the context's resource loading.
	 */
	public void init() {
		beanDefinitionReader = new XmlBeanDefinitionReader(
				(BeanDefinitionRegistry) applicationContext.getBeanFactory());
		beanDefinitionReader.setEntityResolver(new ResourceEntityResolver(
				applicationContext));
	}

	// 加载spring配置文件
	public void loadSpringFile(ArrayList<String> list){
		// Loads each path in list order and skips entries StringTool treats as null or empty. A
		// failing file is reported by the single-path overload, and the remaining files still
		// load.
		for (String file:list) {
			if (!StringTool.isNullOrEmpty(file)) {
				loadSpringFile(file);
			}
		}
	}
	public void loadSpringFile(String filePath) {
		Resource resource = new FileSystemResource(filePath);
		try {
			beanDefinitionReader.setValidating(true);
			beanDefinitionReader.setResourceLoader(getApplicationContext());
			// Bean classes resolve through ClassLoaderManager's loader (the factory's bean class
			// loader, as in loadSpringFile(ClassLoader, String)), so classes under <work dir>/src
			// are found; it also stays set as the calling thread's context loader.
			Thread.currentThread().setContextClassLoader(ClassLoaderManager.getClassLoader());
			applicationContext.getBeanFactory().setBeanClassLoader(Thread.currentThread().getContextClassLoader());
			// loadBeanDefinitions returns only the number of definitions read from this resource.
			int num = beanDefinitionReader.loadBeanDefinitions(resource);
			System.out.println(filePath + "加载的bean个数为：" + num);
			// The name list covers every definition in the registry, not just those from this
			// file. So every prototype-scoped bean, including those from earlier loads, is
			// requested through SpringUtil.getBean.
			String[] names = beanDefinitionReader.getRegistry()
					.getBeanDefinitionNames();
			BeanDefinition bean = null;
			for (String name : names) {
				bean = beanDefinitionReader.getRegistry().getBeanDefinition(name);
				// A definition with no scope attribute has an empty scope string, so only beans
				// marked prototype, in any letter case, pass.
				if (bean.getScope().toLowerCase().equals("prototype")) {
					SpringUtil.getBean(name);
				}
			}
		} catch (Exception e) {
			System.out.println(filePath);
			e.printStackTrace();
		}
	}

	/**
	 * Writes content to a temporary .xml file so it can be loaded as a FileSystemResource through
	 * the same steps as loadSpringFile(String). The temporary file is deleted in finally whether
	 * or not loading succeeded.
	 */
	public void loadSpringFileString(String content){
		File f = null;
		InputSource inputSoure = new InputSource();
		InputStream byteStream = new ByteArrayInputStream(content.getBytes());
		inputSoure.setByteStream(byteStream);
		BufferedWriter out = null;
		try {
			f = File.createTempFile("tmp", ".xml");
			String filePath = f.getAbsolutePath();
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f,true)));
			out.write(content);
			if(out!=null) {
				out.close();
			}
			Resource resource = new FileSystemResource(filePath);
			beanDefinitionReader.setValidating(true);
			beanDefinitionReader.setResourceLoader(getApplicationContext());
			Thread.currentThread().setContextClassLoader(ClassLoaderManager.getClassLoader());
			applicationContext.getBeanFactory().setBeanClassLoader(Thread.currentThread().getContextClassLoader());
			int num = beanDefinitionReader.loadBeanDefinitions(resource);
			System.out.println("加载的bean个数为：" + num);
			String[] names = beanDefinitionReader.getRegistry()
					.getBeanDefinitionNames();
			BeanDefinition bean = null;
			for (String name : names) {
				bean = beanDefinitionReader.getRegistry().getBeanDefinition(name);
				if (bean.getScope().toLowerCase().equals("prototype")) {
					SpringUtil.getBean(name);
				}
			}	
		} catch (Exception e) {
			if(null !=f )
			System.out.println("Load Spring File path: "+f.getAbsolutePath());
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if(null !=f )
			{
				f.delete();
			}
		}
	}
	
	
	/**
	 * Uses the caller's class loader instead of ClassLoaderManager's and sets the validation mode
	 * to auto-detect DTD or XSD. After registering the definitions it requests no beans.
	 */
	public void loadSpringFile(ClassLoader classLoader, String filePath) {
		Resource resource = new FileSystemResource(filePath);
		try {
			beanDefinitionReader.setValidating(true);
			
			beanDefinitionReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_AUTO);
			beanDefinitionReader.setResourceLoader(getApplicationContext());
			Thread.currentThread().setContextClassLoader(classLoader);
			applicationContext.getBeanFactory().setBeanClassLoader(classLoader);
			int num = beanDefinitionReader.loadBeanDefinitions(resource);
			System.out.println(filePath + "加载的bean个数为：" + num);
		} catch (Exception e) {
			System.out.println(filePath);
			e.printStackTrace();
		}
	}
	/**
	 * Reads definitions from an in-memory byte array. It then calls SpringUtil.getBean for every
	 * registered name regardless of scope, so singletons from any earlier load are requested too.
	 */
	public void loadSpringFile(ClassLoader classLoader, byte[] bytes) {
		Resource resource = new ByteArrayResource(bytes);
		try {
			beanDefinitionReader.setValidating(true);
			beanDefinitionReader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_AUTO);
			beanDefinitionReader.setResourceLoader(getApplicationContext());
			Thread.currentThread().setContextClassLoader(classLoader);
			applicationContext.getBeanFactory().setBeanClassLoader(classLoader);
			int num = beanDefinitionReader.loadBeanDefinitions(resource);
			String[] names = beanDefinitionReader.getRegistry()
					.getBeanDefinitionNames();
			BeanDefinition bean = null;
			for (String name : names) {
				bean = beanDefinitionReader.getRegistry().getBeanDefinition(name);
				SpringUtil.getBean(name);
			}	
			System.out.println("dubbox加载的bean个数为：" + num);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Linear search over the registry's names; returns null when no definition has exactly
	 * beanName.
	 */
	public BeanDefinition getBeanDefinition(String beanName){
		String[] names = beanDefinitionReader.getRegistry().getBeanDefinitionNames();
		BeanDefinition bean = null;
		for(String name : names){
			if(name.equals(beanName)){
				bean = beanDefinitionReader.getRegistry().getBeanDefinition(name);
				break;
			}
		}
		return bean;
	}

}
