/*
 * Holds the ordered list of bean names from DtaParm. The list starts empty, and getBeanList
 * returns it live, so callers add to it directly.
 */
package com.seltaza.starring.struct.dta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 流程 Bean 列表：DtaParm 中按文档顺序列出的 bean 名称。
 */
public class FlowBean implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * bean 名称列表
	 */
	private List<String> beanList = new ArrayList<String>();

	public List<String> getBeanList() {
		return beanList;
	}

	public void setBeanList(List<String> beanList) {
		this.beanList = beanList;
	}

}
