/*
 * Serializable tree menu node with an id, display text and a leaf flag. The leaf flag defaults to
 * false and is set by the caller; it is not derived.
 */
package com.seltaza.starring.struct.bean;

import java.io.Serializable;

/**
 * 控制台树形菜单的叶子节点。
 */
public class ChildMenu implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 节点 ID
	 */
	private String id;
	/**
	 * 显示文本
	 */
	private String text;
	/**
	 * 是否叶子
	 */
	private boolean leaf;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

}
