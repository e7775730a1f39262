/*
 * Holds routing rules for one DTA in two levels: an outer key selects an inner map of RutEnt
 * entries. objectClone rebuilds both map levels so the clone can add or remove entries on its own,
 * but the RutEnt objects themselves stay shared with the original.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

public class DtaRut implements Serializable,Cloneable,IResData{
	private static final long serialVersionUID = 1L;
	private String dtaName;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, RutEnt>> rulemap = new ConcurrentHashMap<>();
	public String getDtaName() {
		return dtaName;
	}
	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}
	public ConcurrentHashMap<String, ConcurrentHashMap<String, RutEnt>> getRulemap() {
		return rulemap;
	}
	public void setRulemap(ConcurrentHashMap<String, ConcurrentHashMap<String, RutEnt>> rulemap) {
		this.rulemap = rulemap;
	}
	@Override
	public void print() {
		System.out.println("dtaName:"+dtaName);
		for(String key:rulemap.keySet()){
			ConcurrentHashMap<String, RutEnt> rutEntMap = rulemap.get(key);
			System.out.println("rulemap.Key:"+key);
			for(RutEnt rutEnt:rutEntMap.values()){
				
				rutEnt.print();
			}
		}
	}
	@Override
	public Object objectClone() {
		DtaRut dtaRut=null;
		try {
			dtaRut =(DtaRut) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		ConcurrentHashMap<String, ConcurrentHashMap<String, RutEnt>> rutEntclone=new ConcurrentHashMap<String, ConcurrentHashMap<String,RutEnt>>();
		for(String key:rulemap.keySet()){
			ConcurrentHashMap<String, RutEnt> rutEntMap = rulemap.get(key);
			ConcurrentHashMap<String, RutEnt> rutEntMapClone=new ConcurrentHashMap<String, RutEnt>();
			System.out.println("rulemap.Key:"+key);
			for(RutEnt rutEnt:rutEntMap.values()){
			
				rutEntMapClone.put(rutEnt.getName(), rutEnt);
			}
			rutEntclone.put(key, rutEntMapClone);
		}
		// dtaRut is null only if super.clone failed; the rebuilt map is then dropped and null is
		// returned.
		if (dtaRut != null) {
			dtaRut.setRulemap(rutEntclone);
		}
		return dtaRut;
	}
	@Override
	public String getName() {
		return dtaName;
	}
	@Override
	public String toXML() {
		return null;
	}

}
