/*
 * Gives each thread its own set of named stacks, kept in one static table keyed by the calling
 * thread's id, so the same stack name used from two threads never shares data. push creates the
 * thread's table and the named stack on first use. pop, remove and clear only act on what the
 * current thread has built, and entries stay until that thread calls clear.
 */
package com.seltaza.starring.global;

import java.util.Hashtable;
import java.util.Stack;

/**
 * 栈封装类，提供按照栈名称添加内容数据
 *
 */
public class TStack {
	/*
	 * 主体表，主体表的键为线程ID，值则为该线程包含的栈表，栈表中，键为栈名称，值为栈的数据信息
	 */
	private final static Hashtable stackTab = new Hashtable<Long,Hashtable>();
	/**
	 * 获取栈顶元素，如果获取不到，则返回空
	 * @param stackName 栈名称
	 * @return 栈顶元素
	 */
	public static Object pop(String stackName) {
		Object obj = null;
		Thread th = Thread.currentThread();
		Hashtable tab = (Hashtable)stackTab.get(th.getId());
		if (null == tab) return null;					//线程表还没有创建
		Stack sk = (Stack)tab.get(stackName);
		// A null return can mean a missing table, a missing or empty stack, or a null that was
		// pushed.
		if (null == sk || sk.empty()) return null;		//栈尚未创建或者已经清空
		obj = sk.pop();
		return obj;
	}
	/**
	 * 将信息添加到栈中，如果栈尚未创建，则自动创建
	 * @param stackName 栈名称
	 * @param obj 需要加入的实际数据信息
	 */
	public static void push(String stackName,Object obj) {
		Thread th = Thread.currentThread();
		Hashtable tab = (Hashtable)stackTab.get(th.getId());
		Stack sk = null;
		if (null == tab) {
			tab = new Hashtable<String,Stack>();	//线程表还没有创建
		} else
			sk = (Stack)tab.get(stackName);
		// Table and stack are put back on every call, which also registers them the first time.
		if (null == sk) sk = new Stack();
		sk.push(obj);
		tab.put(stackName,sk);
		stackTab.put(th.getId(),tab);
	}
	/**
	 * 移除栈信息
	 * @param stackName 栈名称
	 */
	public static void remove(String stackName) {
		Thread th = Thread.currentThread();
		Hashtable tab = (Hashtable)stackTab.get(th.getId());
		if (null != tab)
			tab.remove(stackName);			//移除栈信息
	}
	/**
	 * 清空当前线程所有栈内容
	 */
	public static void clear() {
		Thread th = Thread.currentThread();
		Hashtable tab = (Hashtable)stackTab.get(th.getId());
		if (null != tab)
			tab.clear();
		stackTab.remove(th.getId());
	}
	public static void main(String[] args) {
		try {
			// A receives 1, 10 and "ss", and B receives 2, 20 and "aa", so the pops print "ss",
			// 10, then "aa", 20, 2, and after clear the last pop gives null.
			push("A",1);
			push("B",2);
			push("A",10);
			push("B",20);
			push("A","ss");
			push("B","aa");
			System.out.println("A pop1:" + pop("A"));
			System.out.println("A pop2:" + pop("A"));
			System.out.println("B pop1:" + pop("B"));
			System.out.println("B pop2:" + pop("B"));
			System.out.println("B pop3:" + pop("B"));
			clear();
			System.out.println("A pop3:" + pop("A"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
