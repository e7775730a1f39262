/*
 * Holds one rule as an ID and a concurrent map from entry key to RutEnt. getName returns the ID,
 * and print writes the ID before having each entry print itself. objectClone gives the copy its
 * own map filled with each entry's objectClone result.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个规则中的数据结构
 */
public class Rule implements Serializable,Cloneable,IResData{

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 规则ID
	 */
	private String ruleId;

	/**
	 * 规则内部数据结构，<key,value>_<rentId,RutEnt>
	 */
	private ConcurrentHashMap<String,RutEnt> rutentmap =  new ConcurrentHashMap<String,RutEnt>();
	
	public String getRuleId() {
		return ruleId;
	}
	
	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}
	
	public ConcurrentHashMap<String, RutEnt> getRutentmap() {
		return rutentmap;
	}

	public void setRutentmap(ConcurrentHashMap<String, RutEnt> rutentmap) {
		this.rutentmap = rutentmap;
	}

	/**
	 * 获取规则名称。也就是获取规则Id。
	 */
	@Override
	public String getName() {
		return ruleId;
	}

	@Override
	public void print() {
		System.out.println("ruleId:" + ruleId);
		// Entries print in the map's iteration order, which ConcurrentHashMap does not tie to
		// insertion order.
		for(String key:rutentmap.keySet()){
			RutEnt rutEnt = rutentmap.get(key);
			rutEnt.print();
		}
	}

	@Override
	public Object objectClone() {
		Rule rule = null;
		try{
			rule = (Rule) super.clone();
		}catch(CloneNotSupportedException e){
			e.printStackTrace();
		}
		// super.clone copies only the map reference, so a new map is built; if the clone failed,
		// it is built, then dropped, and null is returned.
		ConcurrentHashMap<String,RutEnt> rutentmapclone = new ConcurrentHashMap<String,RutEnt>();
		for(String key:rutentmap.keySet()){
			RutEnt rutEnt = rutentmap.get(key);
			RutEnt rutEntclone = (RutEnt) rutEnt.objectClone();
			rutentmapclone.put(key, rutEntclone);
		}
		if(rule!=null){
			rule.setRutentmap(rutentmapclone);
		}
		return rule;
	}

	@Override
	public String toXML() {
		return null;
	}
}
