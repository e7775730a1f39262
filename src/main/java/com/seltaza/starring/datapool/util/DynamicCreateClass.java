/*
 * Generates, compiles and registers one Java class per data element in the resource pool, so pool
 * data can be turned into plain objects. startCreateClass keeps only element names that are legal
 * identifiers and writes one source file per name with buildSource. It then compiles all the files
 * in one javac run into WORK_DIR/src and registers the class files with ClassLoaderManager. Field
 * types come from getFieldType, which shares getTypeClass with setTypeValue, so a reflective
 * setter call uses the same parameter type the generated class declares.
 */
package com.seltaza.starring.datapool.util;

import com.seltaza.starring.classloader.ClassInfo;
import com.seltaza.starring.classloader.ClassLoaderManager;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.lang.model.SourceVersion;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * 根据资源池中的数据元素动态生成类(包com.java.clazz,类名为数据元素名称),
 * 供EPOper.epToObject把公共数据区的数据转为对象。
 * <p>
 * 每个数据元素项生成一个同名的public字段和方法"set"+元素项名称;
 * 源文件与类文件生成在WORK_DIR/src下,由ClassLoaderManager的类加载器加载。
 * 字段类型:
 * <ul>
 * <li>数据字典项:数组为List,否则按数据类型 1 String、2 Short、3 Integer、4 Long、5 Float、
 * 6 String(浮点转为国际格式的字符串)、7 byte[]、9 char[]、11 Boolean,其他为Object</li>
 * <li>数据元素项:数组为List,抽象项为Object,否则为对应数据元素生成的类</li>
 * </ul>
 * 启动时配置项isCreateClass为true时调用startCreateClass。
 */
public class DynamicCreateClass {

	/** 生成类的包名,与EPOper.epToObject一致 */
	public static final String PACKAGE_NAME = "com.java.clazz";

	/**
	 * 调用对象的方法设置值
	 * @param object 对象
	 * @param methodName 方法名称
	 * @param value 值
	 * @param paramType 方法的参数类型
	 * @throws BaseException 方法不存在或调用失败
	 */
	public static void setValue(Object object, String methodName, Object value, Class<?> paramType) {
		try {
			// getMethod finds only public methods whose parameter type exactly matches paramType,
			// so a set method declared with any other type is reported as missing.
			Method method = object.getClass().getMethod(methodName, paramType);
			method.invoke(object, value);
		} catch (Exception e) {
			// Any lookup or invocation failure is logged and rethrown as BaseException 10000
			// naming the class, the method and the parameter type.
			e.printStackTrace(BaseLog.getExpOut());
			throw new BaseException("10000", e, new Object[] {
					String.format("%s.%s(%s) error:%s", object.getClass().getName(), methodName,
							paramType.getName(), e.getMessage()) });
		}
	}

	/**
	 * 按数据字典的数据类型调用对象的方法设置值
	 * @param object 对象
	 * @param methodName 方法名称
	 * @param value 值(数组时为List)
	 * @param dataType 数据类型
	 * @param isArray 是否数组
	 */
	public static void setTypeValue(Object object, String methodName, Object value, int dataType, boolean isArray) {
		// Arrays always use List, matching the java.util.List field written for array items; for
		// example, dataType 3 on a non-array item looks up a set method that takes Integer.
		setValue(object, methodName, value, isArray ? List.class : getTypeClass(dataType));
	}

	/**
	 * 数据字典数据类型对应的字段类型
	 */
	private static Class<?> getTypeClass(int dataType) {
		// Codes not listed, such as 8 or 10, fall to Object, the same type that is written into
		// the generated field.
		switch (dataType) {
		case 1:
			return String.class;
		case 2:
			return Short.class;
		case 3:
			return Integer.class;
		case 4:
			return Long.class;
		case 5:
			return Float.class;
		case 6:
			// 浮点数在设置前转为国际格式的字符串
			return String.class;
		case 7:
			return byte[].class;
		case 9:
			return char[].class;
		case 11:
			return Boolean.class;
		default:
			return Object.class;
		}
	}

	/**
	 * 为资源池中所有数据元素生成类并编译,编译出的类登记到ClassLoaderManager
	 */
	@SuppressWarnings("unchecked")
	public static void startCreateClass() {
		Map<String, DataElement> elemMap = (Map<String, DataElement>) PoolOperate.getResPool(PoolOperate.DATAELEM);
		String srcDir = SysDef.WORK_DIR + "/src";
		File pkgDir = new File(srcDir, PACKAGE_NAME.replace('.', File.separatorChar));
		// An existing directory is reused, and only the files for names generated in this run are
		// overwritten; a directory that cannot be created raises BaseException 10302.
		if (!pkgDir.exists() && !pkgDir.mkdirs()) {
			throw new BaseException("10302", new Object[] { pkgDir.getPath() });
		}

		// 可生成的类名(名称须为合法的Java标识符)
		Set<String> names = new LinkedHashSet<String>();
		for (DataElement elem : elemMap.values()) {
			// SourceVersion.isName rejects keywords and non-identifiers such as "class" or "a-b".
			// The LinkedHashSet keeps the pool's iteration order and drops duplicate names.
			if (SourceVersion.isName(elem.getName())) {
				names.add(elem.getName());
			} else {
				TransLog.getInstance().warn("DynamicCreateClass: 数据元素名称[%s]不是合法的类名,不生成类", elem.getName());
			}
		}

		List<File> srcFiles = new ArrayList<File>();
		for (String name : names) {
			File file = new File(pkgDir, name + ".java");
			// The full name set is passed along, so an item typed by another element gets that
			// element's class only if that element is also being generated.
			writeSource(file, buildSource(elemMap.get(name), names));
			srcFiles.add(file);
		}
		// With no valid names, nothing is compiled or registered.
		if (srcFiles.isEmpty()) {
			return;
		}

		// getSystemJavaCompiler returns null when the runtime has no compiler, and that case is
		// reported as BaseException 10000.
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (null == compiler) {
			throw new BaseException("10000", new Object[] { "DynamicCreateClass: 运行环境没有Java编译器(需要JDK)" });
		}
		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		StandardJavaFileManager fileManager = compiler.getStandardFileManager(diagnostics, null, null);
		boolean ok;
		try {
			Iterable<? extends JavaFileObject> units = fileManager.getJavaFileObjectsFromFiles(srcFiles);
			// -d writes class files under srcDir in the package path beside the sources,
			// -proc:none skips annotation processing and -nowarn suppresses warnings.
			List<String> options = Arrays.asList("-d", srcDir, "-encoding", "UTF-8", "-nowarn", "-proc:none");
			// All sources are compiled in one task, so classes that refer to each other are
			// resolved together.
			ok = compiler.getTask(null, fileManager, diagnostics, options, null, units).call();
		} finally {
			try {
				fileManager.close();
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
		// Only ERROR diagnostics are joined into the message, and on failure nothing is
		// registered.
		if (!ok) {
			StringBuilder sb = new StringBuilder();
			for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
				if (Diagnostic.Kind.ERROR == d.getKind()) {
					sb.append(d.toString()).append(SysDef.LINE_SP);
				}
			}
			throw new BaseException("10000", new Object[] { "DynamicCreateClass: 编译失败" + SysDef.LINE_SP + sb });
		}

		registerClass(srcDir, pkgDir, names);
		TransLog.getInstance().info("DynamicCreateClass: 生成数据元素类%d个", names.size());
	}

	/**
	 * 生成一个数据元素的类源码
	 */
	private static String buildSource(DataElement elem, Set<String> names) {
		StringBuilder sb = new StringBuilder();
		String ls = SysDef.LINE_SP;
		sb.append("package ").append(PACKAGE_NAME).append(";").append(ls).append(ls);
		sb.append("/** 数据元素").append(elem.getName()).append("(由DynamicCreateClass生成) */").append(ls);
		sb.append("public class ").append(elem.getName()).append(" implements java.io.Serializable {").append(ls);
		sb.append("\tprivate static final long serialVersionUID = 1L;").append(ls);
		Iterator<DataElemItem> it = elem.getItemList().values().iterator();
		while (it.hasNext()) {
			DataElemItem item = it.next();
			String field = item.getItemName();
			// An item with an illegal name is skipped with a warning, so the class has no field or
			// setter for it, and a setValue call for that item then fails with BaseException.
			if (!SourceVersion.isName(field)) {
				TransLog.getInstance().warn("DynamicCreateClass: 数据元素项名称[%s.%s]不是合法的字段名,不生成字段", elem.getName(), field);
				continue;
			}
			String type = getFieldType(item, names);
			sb.append(ls);
			// Each item becomes a public field plus a set method named "set" followed by the item
			// name unchanged; for example, item amt gives setamt(type value).
			sb.append("\tpublic ").append(type).append(" ").append(field).append(";").append(ls);
			sb.append("\tpublic void set").append(field).append("(").append(type).append(" value) {").append(ls);
			sb.append("\t\tthis.").append(field).append(" = value;").append(ls);
			sb.append("\t}").append(ls);
		}
		sb.append("}").append(ls);
		return sb.toString();
	}

	/**
	 * 元素项的字段类型,与setValue/setTypeValue的参数类型一致
	 */
	private static String getFieldType(DataElemItem item, Set<String> names) {
		// The array check comes first, so an array of any item type is java.util.List.
		if (item.isArray()) {
			return "java.util.List";
		}
		if (SystemParameter.ELEM_ITEMTYPE_DATADICT == item.getItemType()) {
			// getCanonicalName gives source-form names such as java.lang.Integer or byte[], which
			// can be used directly in the generated code.
			Class<?> cls = getTypeClass(item.getDataDict().getDataType());
			return cls.getCanonicalName();
		}
		// An item that refers to an element outside the generated set falls back to Object, which
		// keeps the source compilable.
		if (SystemParameter.ELEM_ITEMTYPE_ABSTRACT == item.getItemType() || !names.contains(item.getTypeName())) {
			return "java.lang.Object";
		}
		return PACKAGE_NAME + "." + item.getTypeName();
	}

	private static void writeSource(File file, String source) {
		Writer writer = null;
		try {
			// UTF-8 matches the -encoding option passed to the compiler.
			writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			writer.write(source);
		} catch (Exception e) {
			// A write failure is rethrown as BaseException 10304 carrying the file path.
			throw new BaseException("10304", e, new Object[] { file.getPath() });
		} finally {
			try {
				if (null != writer)
					writer.close();
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
	}

	/**
	 * 把编译出的类登记到ClassLoaderManager的类表中,其类加载器即可加载;
	 * 类表尚未建立时建立(扫描WORK_DIR/src)
	 */
	private static void registerClass(String srcDir, File pkgDir, Set<String> names) {
		// A null class table means ClassLoaderManager has not been built yet; getInstance with
		// srcDir builds it, and returning right after relies on that build to include the new
		// classes.
		Hashtable<String, ClassInfo> classTab = ClassLoaderManager.classTab;
		if (null == classTab) {
			ClassLoaderManager.getInstance(srcDir + "/");
			return;
		}
		for (String name : names) {
			File classFile = new File(pkgDir, name + ".class");
			// Names whose class file does not exist are skipped.
			if (!classFile.exists()) {
				continue;
			}
			ClassInfo cInfo = new ClassInfo();
			cInfo.setClassName(PACKAGE_NAME + "." + name);
			// Each entry records the compiled file's path and modification time and marks it as
			// not coming from a jar; an existing entry with the same class name is replaced.
			cInfo.setLastModified(classFile.lastModified());
			cInfo.setClassPath(classFile.getPath());
			cInfo.setIsJar(false);
			classTab.put(cInfo.getClassName(), cInfo);
		}
	}
}
