/*
 * IFML over a TypedFML32 that maps item names to field ids through a DynamicFMLTag table. The
 * structure comes from the constructor or from IOFXFMLAlloc, and setFt must be called before
 * IOFXFMLPut or IOFXFMLGet, since both dereference ft.
 */
package com.seltaza.starring.buffer.support;

import com.seltaza.starring.buffer.IFML;
import com.seltaza.starring.exception.BaseException;

import weblogic.wtc.jatmi.Ferror;
import weblogic.wtc.jatmi.TypedFML32;

public class FML32Struct implements IFML
{
	private TypedFML32 fmlStruct;
	
	private DynamicFMLTag ft;
	
	public FML32Struct()
	{
		super();
	}
	
	/**
	 * Uses the given structure as is; IOFXFMLAlloc would replace it.
	 */
	public FML32Struct(TypedFML32 fmlStruct)
	{
		this.fmlStruct = fmlStruct;
	}
	
	public Object IOFXFMLAlloc()
	{
		this.fmlStruct = new TypedFML32();
		return fmlStruct;
	}
	
	public void IOFXFMLPut(String itemName, int grpId, Object value)
	{
		try
		{
			// Fchg changes, or adds, the occurrence grpId of the field; an Ferror is rethrown as
			// BaseException carrying the item name.
			fmlStruct.Fchg(ft.name_to_Fldid(itemName), grpId, value);
		}
		catch (Ferror e)
		{
			 throw new BaseException("11009",e,new Object[] { itemName });
		}
	}
	
	public Object IOFXFMLGet(String itemName, int grpId)
	{
		Object value = null;
		try
		{
			// An Ferror, for example on a name or occurrence that cannot be resolved, is rethrown
			// as BaseException carrying the item name.
			value = fmlStruct.Fget(ft.name_to_Fldid(itemName), grpId);
		}
		catch (Ferror e)
		{
			 throw new BaseException("11007",e,new Object[] { itemName });
		}
		return value;
	}
	
	public Object getFMLStruct()
	{
		return this.fmlStruct;
	}

	public void setFt(DynamicFMLTag ft)
	{
		this.ft = ft;
	}
	
}
