/*
 * A class loader that defines the classes listed in ClassLoaderManager.classTab itself, reading
 * their bytes from class files or jar entries, and delegates every other name to the loader that
 * loaded this class. Because an instance defines each class only once, the manager publishes a new
 * instance to pick up changed bytes. Lookups for spring.factories, Spring Boot logging properties,
 * a fixed list of Spring class files and everything under the Spring Boot and Spring Cloud
 * packages are answered by the loader that loaded EnableAutoConfiguration.
 */
package com.seltaza.starring.classloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;

/**
 * 自定义类加载器
 *
 */
public class StarringClassLoader extends ClassLoader
{
	@Override
	public Class<?> findClass(String className) throws ClassNotFoundException
	{
		// A null result means the name is not in the table or its bytes could not be read, and the
		// name then goes to delegation.
		byte[] classBytes = this.loadFromClassTab(className);
		if (null != classBytes)
		{
			// Reached from loadClass only after findLoadedClass has missed, so a name is not
			// defined twice in one instance.
			return defineClass(className, classBytes, 0, classBytes.length);
		}
		Class<?> c =getClass().getClassLoader().loadClass(className);
		if (null == c)
		{
			c = findSystemClass(className);
		}
		return c;
	}

	private byte[] loadFromClassTab(String className)
	{
		// The table is null until a ClassLoaderManager has been constructed; in that case nothing
		// is defined here.
		if ( null == ClassLoaderManager.classTab)
		{
			return null;
		}
		ClassInfo cInfo =  ClassLoaderManager.classTab.get(className);
		byte[] classBytes = null;
		if(cInfo == null)
			return classBytes;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		try
		{
			if(!cInfo.getIsJar())
			{
				File file = new File(cInfo.getClassPath());
				if (!file.exists())
				{
					return null;
				}
				is = new FileInputStream(file);
				classBytes = new byte[is.available()];
				is.read(classBytes);
			}
			else
			{
				// For example, jarFile "/w/lib/x.jar" and entry "a/b/C.class" give
				// "jar:file:/w/lib/x.jar!/a/b/C.class".
				URL url = new URL("jar:file:" + cInfo.getJarFile() + "!/" + cInfo.getClassPath());
				URLConnection conn = url.openConnection();
				// With caching off, a jar replaced on disk is reopened rather than served from a
				// cached JarFile.
				conn.setUseCaches(false);
				is = conn.getInputStream();
				baos = new ByteArrayOutputStream();
				int ch=0;
				while((ch=is.read())!=-1)
				{
					baos.write(ch);
				}
				classBytes = baos.toByteArray();
			}
		}
		catch (IOException e)
		{
			// An I/O failure returns null, so findClass falls back to the parent loader.
			return null;
		}
		finally
		{
			try
			{
				if(is!=null)
					is.close();
				if(baos!=null)
					baos.close();
			}
			catch(Exception e2)
			{
				;
			}
		}
		return classBytes;
	}

	@Override
	public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
	{
		// A class this instance has already defined is returned as is, and is never read again
		// from disk.
		Class<?> c = findLoadedClass(name);
		if (c != null)
		{
			return c;
		}
		// Replaces the platform separator with '.', for example "a\b\C" on Windows becomes
		// "a.b.C".
		name=name.replace(File.separatorChar, '.');
		// Table names are loaded child-first by this instance; all other names go to the loader of
		// this class.
		if (ClassLoaderManager.classTab != null && ClassLoaderManager.classTab.containsKey(name))
		{
			return findClass(name);
		}
		c = getClass().getClassLoader().loadClass(name);
		if (null == c)
		{
			c = findSystemClass(name);
		}
		if (c != null && resolve)
		{
			resolveClass(c);
		}
		return c;
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException
	{
		// Spring Boot's auto-configuration list is read through Spring's own loader.
		if ("META-INF/spring.factories".equals(name))
		{
			return EnableAutoConfiguration.class.getClassLoader().getResources(name);
		}
		return super.getResources(name);
	}

	@Override
	public URL getResource(String name)
	{
		if ("org/springframework/boot/logging/java/logging.properties".equals(name))
		{
			return EnableAutoConfiguration.class.getClassLoader().getResource(name);
		}
		return super.getResource(name);
	}

	// 这些Spring类文件从Spring所在的类加载器读取
	private static final List<String> CLASS_LIST = new ArrayList<>();

	/**
	 * Entries are slash-separated resource paths ending in ".class", the same form in which
	 * getResourceAsStream receives them.
	 */
	static
	{
		CLASS_LIST.add("org/springframework/beans/factory/Aware.class");
		CLASS_LIST.add("org/springframework/beans/factory/BeanFactoryAware.class");
		CLASS_LIST.add("org/springframework/beans/factory/BeanClassLoaderAware.class");
		CLASS_LIST.add("org/springframework/beans/factory/SmartInitializingSingleton.class");
		CLASS_LIST.add("org/springframework/beans/factory/config/BeanFactoryPostProcessor.class");
		CLASS_LIST.add("org/springframework/beans/factory/support/BeanDefinitionRegistryPostProcessor.class");
		CLASS_LIST.add("org/springframework/core/Ordered.class");
		CLASS_LIST.add("org/springframework/context/Phased.class");
		CLASS_LIST.add("org/springframework/context/Lifecycle.class");
		CLASS_LIST.add("org/springframework/context/SmartLifecycle.class");
		CLASS_LIST.add("org/springframework/context/EnvironmentAware.class");
		CLASS_LIST.add("org/springframework/context/ApplicationListener.class");
		CLASS_LIST.add("org/springframework/context/ResourceLoaderAware.class");
		CLASS_LIST.add("org/springframework/context/annotation/ImportAware.class");
		CLASS_LIST.add("org/springframework/context/ApplicationContextAware.class");
		CLASS_LIST.add("org/springframework/context/weaving/LoadTimeWeaverAware.class");
		CLASS_LIST.add("org/springframework/context/annotation/AutoProxyRegistrar.class");
		CLASS_LIST.add("org/springframework/context/annotation/AdviceModeImportSelector.class");
		CLASS_LIST.add("org/springframework/context/annotation/AspectJAutoProxyRegistrar.class");

		CLASS_LIST.add("org/springframework/security/oauth2/config/annotation/web/configuration/"
				+ "AuthorizationServerConfigurer.class");
		CLASS_LIST.add("org/springframework/security/oauth2/config/annotation/web/configuration/"
				+ "AuthorizationServerConfigurerAdapter.class");

		CLASS_LIST.add("org/springframework/transaction/annotation/ProxyTransactionManagementConfiguration.class");
		CLASS_LIST.add("org/springframework/transaction/annotation/AbstractTransactionManagementConfiguration.class");
		CLASS_LIST.add("org/springframework/transaction/annotation/TransactionManagementConfigurationSelector.class");

		CLASS_LIST.add("org/springframework/web/context/ServletContextAware.class");
		CLASS_LIST.add("org/springframework/web/servlet/config/annotation/WebMvcConfigurer.class");
		CLASS_LIST.add("org/springframework/web/servlet/config/annotation/WebMvcConfigurerAdapter.class");
		CLASS_LIST.add("org/springframework/web/servlet/config/annotation/WebMvcConfigurationSupport.class");
		CLASS_LIST.add("org/springframework/web/servlet/config/annotation/DelegatingWebMvcConfiguration.class");
	}

	@Override
	public InputStream getResourceAsStream(String path)
	{
		// A path matches if it is listed exactly or starts with a Boot or Cloud package prefix;
		// all other paths use the default parent-first lookup.
		if (CLASS_LIST.contains(path) || path.startsWith("org/springframework/boot")
				|| path.startsWith("org/springframework/cloud"))
		{
			return EnableAutoConfiguration.class.getClassLoader().getResourceAsStream(path);
		}
		return super.getResourceAsStream(path);
	}
}
