/*
 * Single conversion contract: given a value, a target type code, a decimal-place count and a
 * platform value, return the converted object.
 */
package com.seltaza.starring.datapool.datatran;

public interface DataTransformInterface {
	public Object transformObject(Object obj,int dataType,int decimal,int platform);
}
