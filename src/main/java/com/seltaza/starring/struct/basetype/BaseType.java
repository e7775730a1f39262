package com.seltaza.starring.struct.basetype;

import com.seltaza.starring.struct.IResData;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 该类代表Starring中基类型数据
 *
 */
public class BaseType implements Serializable, Cloneable, IResData {
	private static final long serialVersionUID = 2797553658324024927L; // 版本ID
	/**
	 * String fields start as "" and the two class fields as "未分类", so toXML has a value for every
	 * attribute unless a setter assigns null.
	 */
	private String name = ""; // 基类型名称
	private String desc = ""; // 基类型描述
	private String cName = ""; // 基类型C定义名称
	private int maxLen = 0; // 基类型最大长度
	private int dataType = 0; // 基类型数据类型
	private int dataDec = 0; // 数值型数据的小数点位数
	private String nodeClassName = "未分类"; // 基类型的节点分类名称
	private String nodeClassDesc = "未分类"; // 基类型的节点分类描述
	private String sourceFile = ""; // 基类型实例的来源文件

	/**
	 * @return the desc
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * @param desc
	 *            the desc to set
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * @return the cName
	 */
	public String getcName() {
		return cName;
	}

	/**
	 * @param cName
	 *            the cName to set
	 */
	public void setcName(String cName) {
		this.cName = cName;
	}

	/**
	 * @return the maxLen
	 */
	public int getMaxLen() {
		return maxLen;
	}

	/**
	 * @param maxLen
	 *            the maxLen to set
	 */
	public void setMaxLen(int maxLen) {
		this.maxLen = maxLen;
	}

	/**
	 * @return the dataType
	 */
	public int getDataType() {
		return dataType;
	}

	/**
	 * 填写DataTypeConst表里对应的值
	 * 
	 * @param dataType
	 *            the dataType to set
	 */
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	/**
	 * @return the dataDec
	 */
	public int getDataDec() {
		return dataDec;
	}

	/**
	 * @param dataDec
	 *            the dataDec to set
	 */
	public void setDataDec(int dataDec) {
		this.dataDec = dataDec;
	}

	/**
	 * @return the nodeClassName
	 */
	public String getNodeClassName() {
		return nodeClassName;
	}

	/**
	 * @param nodeClassName
	 *            the nodeClassName to set
	 */
	public void setNodeClassName(String nodeClassName) {
		this.nodeClassName = nodeClassName;
	}

	/**
	 * @return the nodeClassDesc
	 */
	public String getNodeClassDesc() {
		return nodeClassDesc;
	}

	/**
	 * @param nodeClassDesc
	 *            the nodeClassDesc to set
	 */
	public void setNodeClassDesc(String nodeClassDesc) {
		this.nodeClassDesc = nodeClassDesc;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the sourceFile
	 */
	public String getSourceFile() {
		return sourceFile;
	}

	/**
	 * @param sourceFile
	 *            the sourceFile to set
	 */
	public void setSourceFile(String sourceFile) {
		this.sourceFile = sourceFile;
	}

	/* (non-Javadoc)
	 * @see com.seltaza.starring.struct.IResData#getName()
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/* (non-Javadoc)
	 * @see com.seltaza.starring.struct.IResData#print()
	 */
	@Override
	public void print() {
	}

	/* (non-Javadoc)
	 * @see com.seltaza.starring.struct.IResData#objectClone()
	 */
	@Override
	public Object objectClone() {
		return null;
	}

	/**
	 * @return String
	 * 
	 */
	@Override
	public String toXML() {
		// 创建Document对象
		Document document = DocumentHelper.createDocument();
		// 创建根节点
		Element baseTypeTab = document.addElement("BaseTypeTab");
		// Builds a document with exactly one BaseType under BaseTypeTab; sourceFile is not written
		// to the XML.
		Element baseType = baseTypeTab.addElement("BaseType");
		baseType.addAttribute("Name", name);
		baseType.addAttribute("Desc", desc);
		baseType.addAttribute("CName", cName);
		// Numbers are written as decimal text, for example maxLen 20 becomes "20".
		baseType.addAttribute("MaxLen", (maxLen + ""));
		// DataType is written as a type name rather than a number; any code that getType does not
		// list becomes "".
		baseType.addAttribute("DataType", getType(dataType));
		baseType.addAttribute("DataDec", (dataDec + ""));
		baseType.addAttribute("NodeClassName", nodeClassName);
		baseType.addAttribute("NodeClassDesc", nodeClassDesc);

		// Pretty-print indents the elements, so the returned text spans several lines.
		OutputFormat format = OutputFormat.createPrettyPrint();
		StringWriter out = new StringWriter();
		XMLWriter output = new XMLWriter(out, format);
		try {
			// On IOException the stack trace is printed and whatever text was already written is
			// still returned.
			output.write(document);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					// Closing a StringWriter has no effect on its contents, which is why
					// out.toString() below still works after close.
					out.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return out.toString();
	}

	/**
	 * Only codes 1 to 7 and 11 have names. For example, 3 gives "int", while 8, 9, 10 and 0 all
	 * give "".
	 */
	private String getType(int type) {
		switch (type) {
		case 1:
			return "string";

		case 2:
			return "short";

		case 3:
			return "int";

		case 4:
			return "long";

		case 5:
			return "float";

		case 6:
			return "double";

		case 7:
			return "binary";

		case 11:
			return "boolean";

		default:
			return "";
		}

	}

}
