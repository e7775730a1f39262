/*
 * Wraps a field structure: allocate it, fetch it, and put or get fields by name and index.
 */
package com.seltaza.starring.buffer;

public interface IFML
{
	public Object IOFXFMLAlloc();
	
	public Object getFMLStruct();
	
	public void IOFXFMLPut(String name, int index, Object value);
	
	public Object IOFXFMLGet(String name, int index);
	
}
