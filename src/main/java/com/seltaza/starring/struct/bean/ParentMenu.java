/*
 * Adds an icon, an expanded flag and a child list to the menu node. The child list is typed List<?
 * extends ChildMenu>, so it accepts lists of either node class and trees of any depth can be
 * built.
 */
package com.seltaza.starring.struct.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 控制台树形菜单的父节点：在叶子节点信息之外带图标、展开标志及子节点列表。
 * 子节点可以是 ChildMenu，也可以是下一级 ParentMenu。
 */
public class ParentMenu extends ChildMenu implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 图标
	 */
	private String icon;
	/**
	 * 是否展开
	 */
	private boolean expanded;
	/**
	 * 子节点列表
	 */
	private List<? extends ChildMenu> children;

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Null until set. Through this wildcard type, children can be read as ChildMenu but nothing
	 * can be added.
	 */
	public List<? extends ChildMenu> getChildren() {
		return children;
	}

	public void setChildren(List<? extends ChildMenu> children) {
		this.children = children;
	}

}
