/*
 * Holds a single string element for one customised PED item, and that element also serves as its
 * name. print writes it to standard output, objectClone returns a field copy and toXML returns
 * null.
 */
package com.seltaza.starring.struct.service;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * Elem个数定义,即Select所需要的internal定制的PED项.<br/>
 * */
public class CompsCust implements Serializable,Cloneable,IResData
{
	private static final long serialVersionUID = 1L;
	/**
	 * 定制的PED项.<br/>
	 * */
	private String elem;
	@Override
	public String getName() 
	{
		// Name and element are the same value, so getName and getElem always agree.
		return elem;
	}

	@Override
	public void print() 
	{
		System.out.println("----CompsCust:" + getName() + "----");
		System.out.println("Elem:" + elem);
	}
    @Override
    public Object objectClone() 
    {
        CompsCust cloneed = null;
        try 
        {
            cloneed = (CompsCust) super.clone();
        } 
        catch (CloneNotSupportedException e) 
        {
            e.printStackTrace();
        }
        return cloneed;
    }
	/**
	 * @return elem 定制的PED项.<br/>
	 * */
	public String getElem()
	{
		return elem;
	}
	/**
	 * @param elem 定制的PED项.<br/>
	 * */
	public void setElem(String elem) 
	{
		this.elem = elem;
	}

	@Override
	public String toXML()
	{
		return null;
	}
}
