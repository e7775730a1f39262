/*
 * Maps a numeric data type code to a new value checker on each call, and FieldSDO.set then uses
 * that checker on converted values. Codes 0, -1, 8 and 10 all get the pass-through object checker.
 */
package com.seltaza.starring.datapool;

/** 
* @ClassName: EPFactory 
* @Description: 要素/变量项检查工厂类
*  
*/

public class EPFactory {
	/** 
	* @Description: 返回数据项校验类 
	* @param dataType 数据项类型
	* @return EPInterface  
	*/
	public static EPInterface getInstance(int dataType) {
		EPInterface epInterface = null;

		// A code without a case leaves the result null. FieldSDO.set uses code 10 by default for
		// compound items and nulls, which gives the pass-through checker.
		switch (dataType) {
		case 0:
		case -1:
			epInterface = new EPObjectOper();
			break;

		case 3:
			epInterface = new EPIntOper();
			break;

		case 4:
			epInterface = new EPLongOper();
			break;

		case 5:
			epInterface = new EPFloatOper();
			break;

		case 6:
			epInterface = new EPDoubleOper();
			break;

		case 1:
			epInterface = new EPStringOper();
			break;

		case 2:
			epInterface = new EPShortOper();
			break;

		case 7:
			epInterface = new EPBinaryOper();
			break;

		case 9:
			epInterface = new EPCharOper();
			break;

		case 8:
			epInterface = new EPObjectOper();
			break;

		case 10:
			epInterface = new EPObjectOper();
			break;

		case 11:
			epInterface = new EPBooleanOper();
			break;
		}
		return epInterface;
	}
}
