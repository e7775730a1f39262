/*
 * Holds only an empty main method that does nothing when run.
 */
package com.seltaza.starring.struct.datamap;

public class DataMapStruct {
	
	public static void main(String[] args) {
	}
	
}
