/*
 * Command-line tool that loads applicationContext.xml from the classpath. It prints one
 * pipe-separated line per bean definition: name, class, scope letter, parent, init method and
 * destroy method. It then instantiates the flowEngine bean.
 */
package com.seltaza.starring.init;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * @Description: Spring Container命令行工具类
 * 
 */

public class LoadSpringTool {
	public static void main(String[] args) {
		ClassPathResource res = new ClassPathResource("applicationContext.xml");

		XmlBeanFactory bf = new XmlBeanFactory(res);  
		String[] names = bf.getBeanDefinitionNames();  
		BeanDefinition bean = null;  
		  
		for (String name : names) {  
		    bean = bf.getBeanDefinition(name);
		    // The cast assumes every definition read from XML is a GenericBeanDefinition.
		    GenericBeanDefinition gbean = (GenericBeanDefinition)bean;
		    // Any scope other than prototype, including singleton or an empty scope, is printed as
		    // L.
		    String scope = "L";
		    if(bean.getScope().toLowerCase().equals("prototype"))
		    	scope = "P";
		    
		    System.out.println(name + "|" + bean.getBeanClassName() + "|" + scope + 
		    		"|" + bean.getParentName() + "|" + gbean.getInitMethodName() + 
		    		"|" + gbean.getDestroyMethodName());		        
		}
		
		bf.getBean("flowEngine");
	}
}
