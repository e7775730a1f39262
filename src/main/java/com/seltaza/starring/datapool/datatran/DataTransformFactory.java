/*
 * Maps the type codes produced by DataTransform.getObjectType to converters, creating a new
 * instance on every call. Codes with no case, such as 8, give null, which
 * DataTransform.ObjectToObject turns into an exception.
 */
package com.seltaza.starring.datapool.datatran;

public class DataTransformFactory {
	public static DataTransformInterface getInstance(int objType){
		DataTransformInterface dataTransformInterface = null;
		switch(objType){
		case 1:
			dataTransformInterface = new StringTran();
			break;
		case 2:
			dataTransformInterface = new ShortTran();
			break;
		case 3:
			dataTransformInterface = new IntTran();
			break;
		case 4:
			dataTransformInterface = new LongTran();
			break;
		case 5:
			dataTransformInterface = new FloatTran();
			break;
		case 6:
			dataTransformInterface = new DoubleTran();
			break;
		case 7:
			dataTransformInterface = new BinaryTran();
			break;
		case 9:
			dataTransformInterface = new CharTran();
			break;
		case 11:
			dataTransformInterface = new BooleanTran();
			break;
		// Code 10 covers null and unrecognised classes, and ObjectTran hands them back unchanged.
		case 10:
			dataTransformInterface = new ObjectTran();
			break;
		default:
			break;
		}
		return dataTransformInterface;
	}
}
