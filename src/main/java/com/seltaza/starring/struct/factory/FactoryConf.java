/*
 * Pairs a name with a factory class name as a cloneable, serializable record; print writes both to
 * standard output and objectClone returns a shallow copy.
 */
package com.seltaza.starring.struct.factory;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class FactoryConf implements Serializable,Cloneable,IResData{
	private static final long serialVersionUID = 1L;
    private String name = null;
    private String factoryClass = null;
	public String getName() {
		return name;
	}
	@Override
	public void print() {		
		// For name "a" and factoryClass "b" this prints "----FactoryConf:a----" on one line and
		// "FactoryClass:b" on the next, the break coming from the embedded \n.
		System.out.println("----FactoryConf:" + this.getName() + "----\n" +
				"FactoryClass:" + factoryClass);
	}
	@Override
	public Object objectClone() {
		Object cloned = null;
		try {
			// Both fields are Strings, so the shallow copy from super.clone keeps the two objects
			// independent.
			cloned = super.clone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cloned;
	}
	public String getFactoryClass() {
		return factoryClass;
	}
	public void setFactoryClass(String factoryClass) {
		this.factoryClass = factoryClass;
	}
	public void setName(String name) {
		this.name = name;
	}
	@Override
	public String toXML() {		
		return null;
	}
}
