/*
 * Holds one statement definition read from an SQL file and turns it back into XML. Fields are
 * filled through the setters, getName reports the id, and objectClone makes a field-by-field copy.
 * toXML rebuilds the file form: the numeric type is mapped back to its keyword through TYPE_MAP,
 * the table type and page flag become text codes, and the statement goes into a CDATA child.
 * TYPE_MAP and TYPE_NAME_MAP are read-only lookups shared by every instance.
 */
package com.seltaza.starring.struct.data;

import com.seltaza.starring.struct.IResData;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * SQL 定义：SQL 文件中一条语句的 ID、操作类型、输入输出元素、分页标志、表信息及语句。
 * 操作类型 type：1-selectOne; 2-update; 3-insert; 4-delete; 5-selectList; 6-call; 7-count; 8-execute
 * 表类型 tabType：1 表 2 视图 3 存储过程。
 */
public class Sql implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * SQL ID
	 */
	private String id;
	/**
	 * 操作类型
	 */
	private int type;
	/**
	 * 输入元素名
	 */
	private String inParm;
	/**
	 * 输出元素名
	 */
	private String outParm;
	/**
	 * 是否分页
	 */
	private boolean page;
	/**
	 * 表类型 1:表 2:视图 3:存储过程
	 */
	private int tabType;
	/**
	 * 表名
	 */
	private String tabName;
	/**
	 * SQL 语句
	 */
	private String sqlExpr;
	/**
	 * 来源文件
	 */
	private String sourceFile;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getInParm() {
		return inParm;
	}

	public void setInParm(String inParm) {
		this.inParm = inParm;
	}

	public String getOutParm() {
		return outParm;
	}

	public void setOutParm(String outParm) {
		this.outParm = outParm;
	}

	public boolean isPage() {
		return page;
	}

	public void setPage(boolean page) {
		this.page = page;
	}

	public int getTabType() {
		return tabType;
	}

	public void setTabType(int tabType) {
		this.tabType = tabType;
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public String getSqlExpr() {
		return sqlExpr;
	}

	public void setSqlExpr(String sqlExpr) {
		this.sqlExpr = sqlExpr;
	}

	public String getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	/**
	 * Returns the id, so the id is what names this statement through IResData.
	 */
	@Override
	public String getName() {
		return id;
	}

	@Override
	public void print() {
		System.out.println("----Sql:" + getName() + "----");
		System.out.println("Id:" + id);
		System.out.println("Type:" + type);
		System.out.println("InParm:" + inParm);
		System.out.println("OutParm:" + outParm);
		System.out.println("Page:" + page);
		System.out.println("TabType:" + tabType);
		System.out.println("TabName:" + tabName);
		System.out.println("SqlExpr:" + sqlExpr);
		System.out.println("SourceFile:" + sourceFile);
	}

	@Override
	public Object objectClone() {
		// Object.clone copies every field as is. All fields are strings, ints or a boolean, so the
		// copy shares no mutable state. The class implements Cloneable, so the catch is not
		// reached and a non-null copy is returned.
		Sql clone = null;
		try {
			clone = (Sql) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	/**
	 * SQL 文件 Type 属性值到操作类型的映射。
	 */
	public static final Map<String, Integer> TYPE_MAP;
	/**
	 * 操作类型到中文名称的映射，用于日志。
	 */
	public static final Map<Integer, String> TYPE_NAME_MAP;

	static {
		// Keys are the Type attribute keywords of the SQL file, and the numbers match the type
		// codes in the class comment, e.g. "selectList" gives 5.
		Map<String, Integer> typeMap = new HashMap<String, Integer>();
		typeMap.put("selectOne", 1);
		typeMap.put("update", 2);
		typeMap.put("insert", 3);
		typeMap.put("delete", 4);
		typeMap.put("selectList", 5);
		typeMap.put("call", 6);
		typeMap.put("count", 7);
		typeMap.put("execute", 8);
		// The map is wrapped read-only, so a put on TYPE_MAP throws UnsupportedOperationException
		// instead of changing the shared table.
		TYPE_MAP = Collections.unmodifiableMap(typeMap);

		// Keyed by the same codes 1 to 8 that TYPE_MAP holds as values, so any code read through
		// TYPE_MAP has a display name here.
		Map<Integer, String> typeNameMap = new HashMap<Integer, String>();
		typeNameMap.put(1, "单条查询");
		typeNameMap.put(2, "更新");
		typeNameMap.put(3, "插入");
		typeNameMap.put(4, "删除");
		typeNameMap.put(5, "多条查询");
		typeNameMap.put(6, "存储过程");
		typeNameMap.put(7, "记录数");
		typeNameMap.put(8, "直接执行");
		TYPE_NAME_MAP = Collections.unmodifiableMap(typeNameMap);
	}

	/**
	 * 生成 SqlTab 根节点下的一个 Sql 节点，属性与 SQL 文件相同，语句写入 SQLExpr 子节点。
	 */
	@Override
	public String toXML() {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("SqlTab");
		Element sql = root.addElement("Sql");
		sql.addAttribute("ID", this.id);
		// Reverse lookup over TYPE_MAP: the entry whose value equals type gives the keyword, e.g.
		// type 3 gives "insert". The Integer is unboxed before ==, so this compares values, not
		// references. A type outside 1 to 8 leaves typeName null.
		String typeName = null;
		for (Map.Entry<String, Integer> entry : TYPE_MAP.entrySet()) {
			if (entry.getValue() == this.type) {
				typeName = entry.getKey();
			}
		}
		sql.addAttribute("Type", typeName);
		sql.addAttribute("InParm", this.inParm);
		sql.addAttribute("OutParm", this.outParm);
		sql.addAttribute("Page", this.page ? "YES" : "NO");
		// 2 gives VIEW and 3 gives POC. Every other value, including 1 and an unset 0, gives TAB.
		sql.addAttribute("TabType", this.tabType == 2 ? "VIEW" : (this.tabType == 3 ? "POC" : "TAB"));
		sql.addAttribute("TabName", this.tabName);
		// The child is written only when a statement is present. CDATA keeps characters such as <
		// and & in the SQL from being escaped.
		if (this.sqlExpr != null) {
			sql.addElement("SQLExpr").addCDATA(this.sqlExpr);
		}
		/* 格式化输出*/
		OutputFormat format = OutputFormat.createPrettyPrint();
		// Pretty-printed output goes to an in-memory writer, so the returned string is the whole
		// indented document.
		StringWriter writer = new StringWriter();
		XMLWriter xmlwriter = new XMLWriter(writer, format);
		try {
			xmlwriter.write(document);
			return writer.toString();
		} catch (IOException e) {
			// On a write failure the stack trace is printed and the method falls through to return
			// null.
			e.printStackTrace();
		} finally {
			try {
				writer.close();
				xmlwriter.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
