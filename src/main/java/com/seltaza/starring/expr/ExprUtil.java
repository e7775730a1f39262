/*
 * Evaluates the pieces of a scripted expression language over typed ExpValue objects: reading and
 * writing indexed variables in a data pool, arithmetic, comparison and logical operators,
 * truthiness, increment and decrement, and reflective function calls. The variable methods take
 * their pool id and default index from the shared GVarContainer entries "ExprEpId" and
 * "ExprEpIdx", so those must be set before any variable method runs. Binary operators go through
 * operCalc, which ranks both operand types with getTypePrio and converts the lower-ranked side
 * with chgToType. It then dispatches on the left type in calcVal to long-based or double-based
 * helpers. Most failure paths build a BaseException and return null or false instead of throwing,
 * but funCall lets some reflection errors reach its caller.
 */
package com.seltaza.starring.expr;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.SpringUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;

/**
 * 表达式工具类(变量操作、表达式运算、函数调用)
 *
 */
public class ExprUtil {

	//系统内置函数与工具类实际方法映射关系
	public static final Hashtable<String, String> FUNMAP = new Hashtable<String, String>();
	static{
		// Keys are upper-case built-in names. Each value is a fully qualified class name followed
		// by a method name, the same class.method shape that funCall splits at its last dot.
		FUNMAP.put("TRIM", "com.seltaza.starring.util.StringTool.trim"); 
		FUNMAP.put("STRCAT", "com.seltaza.starring.util.StringTool.strcat"); 
		FUNMAP.put("FIND", "com.seltaza.starring.util.StringTool.find"); 
		FUNMAP.put("SUBSTR", "com.seltaza.starring.util.StringTool.substr"); 
		FUNMAP.put("LENGTH", "com.seltaza.starring.util.StringTool.length"); 
		FUNMAP.put("LOWER", "com.seltaza.starring.util.StringTool.lower"); 		
		FUNMAP.put("UPPER", "com.seltaza.starring.util.StringTool.upper"); 
		FUNMAP.put("MID", "com.seltaza.starring.util.StringTool.mid"); 
		FUNMAP.put("RIGHT", "com.seltaza.starring.util.StringTool.right"); 
		FUNMAP.put("LEFT", "com.seltaza.starring.util.StringTool.left"); 
		FUNMAP.put("VALUE", "com.seltaza.starring.util.StringTool.value"); 
		FUNMAP.put("REPLACE", "com.seltaza.starring.util.StringTool.replace");  
		FUNMAP.put("DATE", "com.seltaza.starring.util.DateTool.getNowDateByFmt");  
		FUNMAP.put("ABS", "com.seltaza.starring.util.MathTool.abs");  
		FUNMAP.put("POWER", "com.seltaza.starring.util.MathTool.power");  
		FUNMAP.put("PI", "com.seltaza.starring.util.MathTool.PI");  
		FUNMAP.put("SUM", "com.seltaza.starring.util.MathTool.sum");  
		FUNMAP.put("AVERAGE", "com.seltaza.starring.util.MathTool.average");  
		FUNMAP.put("ROUND", "com.seltaza.starring.util.MathTool.round");  
		FUNMAP.put("ROUNDUP", "com.seltaza.starring.util.MathTool.roundUp");  
		FUNMAP.put("ROUNDDOWN", "com.seltaza.starring.util.MathTool.roundDown");  
	}
	
	/**
	 * 获取变量当前值
	 * @param elName 	节点名称
	 * @param idx 		下标值
	 * @return 当前值/null
	 */
	public static ExpValue getVariable(String elName, ExpValue idx){
		ExpValue retVal = null;
		try {
			// The pool id and default element index come from the shared container, and the index
			// is used unless idx carries a value.
			String epid = (String) GVarContainer.getVar("ExprEpId");
			int nIdx = (Integer) GVarContainer.getVar("ExprEpIdx");

			// Only char and integer-typed indices replace the default. A char contributes its
			// numeric code value and a long is truncated with intValue. Any other type, such as a
			// float index, keeps the container index.
			if ((null != idx) && (null != idx.getValue())){
				//传入参数...
				Object oIdx = idx.getValue();
				OType type = idx.getOtye();
				switch(type){
				case OCHAR:
					nIdx = ((Character)oIdx).charValue();
					break;
				case OINT:
					nIdx = (Integer)oIdx;
					break;
				case OLONG:
					nIdx = ((Long)oIdx).intValue();
					break;
				case OSHORT:
					nIdx = ((Short)oIdx).intValue();	
					break;
				case OBYTE:
					nIdx = ((Byte)oIdx).intValue();
					break;
				default:break;
				}//end switch 
			}
			
			Object val = EPOper.get(epid, elName, nIdx);
			retVal = new ExpValue(val);
		} catch (Exception e) {
			// Any failure, including a ClassCastException from the container values, is printed to
			// the expression log, and the method then returns null.
			e.printStackTrace(BaseLog.getExpOut());
			new BaseException("10000", e, new Object[]{String.format("getVariable [%s] error:%s", elName, e.getMessage())});
		} 
		
		return retVal;
	}
	
	/**
	 * 给变量重新赋值
	 * @param elName 变量名
	 * @param idx	 变量索引
	 * @param value  变量值
	 * @return  是/否
	 */
	public static boolean setVariable(String elName, ExpValue idx, ExpValue value){
		boolean ret = false;
		try {
			// The index is resolved as in getVariable: the container index is the default and an
			// integer-like idx replaces it.
			String epid = (String) GVarContainer.getVar("ExprEpId");
			int nIdx = (Integer) GVarContainer.getVar("ExprEpIdx");
			// A null value throws here and is caught below, so the method returns false.
			Object val = value.getValue();

			if ((null != idx) && (null != idx.getValue())){
				//传入参数...
				Object oIdx = idx.getValue();
				OType type = idx.getOtye();
				switch(type){
				case OCHAR:
					nIdx = ((Character)oIdx).charValue();
					break;
				case OINT:
					nIdx = (Integer)oIdx;
					break;
				case OLONG:
					nIdx = ((Long)oIdx).intValue();
					break;
				case OSHORT:
					nIdx = ((Short)oIdx).intValue();	
					break;
				case OBYTE:
					nIdx = ((Byte)oIdx).intValue();
					break;
				default:break;
				}//end switch 
				
				
			}
			
			// A rejected write is turned into an exception so that it takes the same catch path
			// and yields false.
			if (!EPOper.put(epid, elName, nIdx, val)){
				//写入失败
				throw new BaseException("10000", new Object[]{String.format("EP.epPut(%s) error!", elName)}) ;
			}
			
			ret = true;
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			new BaseException("10000", e, new Object[]{String.format("setVariable [%s] error:%s", elName, e.getMessage())});
		}
		
		return ret;
	}	
	
	/**
	 * 计算变量自加/减赋值(+=/-=)
	 * @param elName 变量名称
	 * @param idx 变量下标
	 * @param oper 操作符(+/-)
	 * @param value 原输入值(+n/-n)
	 * @return 变量运算后的结果值/null
	 */
	public static ExpValue operVariableVal(String elName, 
                                           ExpValue idx, 
                                           int oper, 
                                           ExpValue value){
		ExpValue retVal = null;
		// The steps run in order: read, compute, write. The stored value is the left operand, so
		// an int variable holding 5 with oper T_PLUS and value 3 gives 8, which is written back
		// and returned. A null or false from any step stops the sequence with null.
		retVal = getVariable(elName, idx);
		
		if (null == retVal){
		
			new BaseException("10209", new Object[]{"getVariable()"});
			return null;
		}
		
		retVal = operCalc(retVal, oper, value);
		if (null == retVal){
			
			new BaseException("10209", new Object[]{"operCalc()"});
			return null;
		}
		if (!setVariable(elName, idx, retVal)){
			
			new BaseException("10209", new Object[]{"setVariable()"});
			return null;
		}

		return retVal;
	}
	
	/**
	 * 判断值是否为真假
	 * @param val(boolean)
	 * @return 是/否
	 */
	public static boolean boolExpValue(ExpValue val){
		boolean ret = false;
		// A null wrapper or a null payload counts as false.
		if ((null == val) || (null == val.getValue())){
			return ret;
		}
		
		Object oVal = val.getValue();
		OType type = val.getOtye();
		switch(type){
		case OCHAR:
			if ((Character)oVal != 0){
				ret = true;
			}
			break;
		case OINT:
			if ((Integer)oVal != 0){
				ret = true;
			}
			break;			
		case OLONG:
			if ((Long)oVal != 0){
				ret = true;
			}
			break;
		case OSHORT:
			if ((Short)oVal != 0){
				ret = true;
			}
			break;
		case OBYTE:
			if ((Byte)oVal != 0){
				ret = true;
			}
			break;
		case OBOOLEAN:
			ret = (Boolean)oVal;
			break;				
		// Floating values are truncated before the test, so 0.5 and -0.9 count as false while 1.2
		// counts as true.
		case OFLOAT:
			if (((Float)oVal).intValue() != 0){
				ret = true;
			}
			break;
		case ODOUBLE:
			if (((Double)oVal).intValue() != 0){
				ret = true;
			}
			break;
		// A string is true when it is non-empty, whatever its content, so "0" and "false" are both
		// true.
		case OSTRING:
			if ((null != oVal) && (((String)oVal).length() > 0)){
				ret = true;
			}
			break;
		// Types not listed, such as object values, count as false.
		default:break;
		}
		
		return ret;
	}
	
	//类型优先级(同一种操作运算模式下)
	private static int getTypePrio(OType type){
		// The ranks run char 0, byte 1, short 2, int 3, long 4, float 5, double 6, string 7,
		// boolean 8, null 9, and operCalc converts the lower-ranked operand toward the higher one.
		// Any other type, such as OOBJECT, gets -1, which operCalc rejects.
		switch(type){
		case OCHAR: 	return 0;
		case OINT: 		return 3;
		case OLONG:		return 4;
		case OSHORT:	return 2;
		case OBYTE:		return 1;
		case OBOOLEAN:  return 8;
		case OFLOAT:	return 5;
		case ODOUBLE:	return 6;
		case OSTRING:	return 7;
		case ONULL:		return 9;
		default: 		return -1;
		}
	}

	/**
	 * 算术逻辑运算(+,-,*,/,%,>,<,&&,||)
	 * @param lVal 左操作数
	 * @param oper 操作符
	 * @param rVal 右操作数
	 * 	1、优先级高的变量可以赋值给优先级低的变量,反之需要显示强制转换
	 * 	2、目标类型的优先级小于原类型的优先级,则通过原类型生成目标类型对象
	 * @return 运算结果
	 */
	public static ExpValue operCalc(ExpValue lVal, int oper, ExpValue rVal){
		//优先级(同一类型)
		ExpValue ret = null;
		
		//是否可运算
		int lprio = getTypePrio(lVal.getOtye());
		// Both operand types must have a rank. A -1 on either side ends the operation with null
		// before any conversion.
		if (-1 == lprio){
			new BaseException("10203", new Object[]{lVal.getOtye()});
			return null;
		}
		
		
		int rprio = getTypePrio(rVal.getOtye());
		if (-1 == rprio){
		
			new BaseException("10203", new Object[]{rVal.getOtye()});
			return null;
		}
		
		//优先级判断
		int eflag = lprio - rprio;
		// Equal ranks, for example int with int, need no conversion.
		if (0 == eflag){
			ret = calcVal(lVal, oper, rVal);
			if (null == ret){
				new BaseException("10209", new Object[]{"calcVal()"});
			}
		}else if (eflag < 0){
			// The left operand ranks lower, so it is converted up: an Integer 2 against a Double
			// 1.5 becomes Long 2 and then Double 2.0, and calcDouble adds them to 3.5.
			ExpValue tVal = chgToType(lVal, rVal.getOtye());
			// When the right side is null and the left ranks below string, the operands are
			// swapped so that calcVal runs its null branch with the left value as its right
			// operand. There == is true only if that value is null, != is the reverse, and other
			// operators give null. A string or boolean left operand keeps its own branch.
			ret = ((OType.ONULL == rVal.getOtye()) && (lprio < getTypePrio(OType.OSTRING))) ? calcVal(rVal, oper, lVal) : calcVal(tVal, oper, rVal);
			if (null == ret){
				new BaseException("10209", new Object[]{"calcVal()"});
			}
		}else{
			//eflag > 0
			ExpValue tVal = chgToType(rVal, lVal.getOtye());
			ret = calcVal(lVal, oper, tVal);
			if (null == ret){
				new BaseException("10209", new Object[]{"calcVal()"});
			}
		}
		return ret;
	}
	
	/**
	 * Strings, objects and nulls come back as they are, as does any value whose target is ONULL.
	 * Otherwise the value moves one type at a time along the priority chain, except that a char
	 * skips byte (and short when the target is int or wider) and a long skips float on its way to
	 * double. For example, an Integer going to ODOUBLE passes through long and double.
	 */
	private static ExpValue chgToType(ExpValue val, OType type){
		ExpValue ret = val;
		Object vObj = val.getValue();
		OType vType = val.getOtye();
		
		//字符串、对象及空类型不做转换
		if ((OType.OSTRING == vType) || (OType.OOBJECT == vType) || (OType.ONULL == vType) || (OType.ONULL == type) || (OType.OBOOLEAN == type)){
			return val;
		}
		
		// Any numeric or char value becomes its toString text, so Double 3.5 becomes "3.5".
		if (OType.OSTRING == type){
			ret = new ExpValue(vObj.toString());
			return ret;
		}
		
		int tprio = getTypePrio(type);
		int vprio = getTypePrio(vType);
		
		if (vprio < tprio){
			//向上转型
			while(getTypePrio(vType) < tprio){
				switch(vType){
				case OCHAR:
					if (tprio >= getTypePrio(OType.OINT)){
						vObj = (int)((Character)vObj).charValue();
						vType = OType.OINT;
					}else if (tprio == getTypePrio(OType.OSHORT)){
						vObj = (short)((Character)vObj).charValue();
						vType = OType.OSHORT;
					}else{
						vObj = (byte)((Character)vObj).charValue();
						vType = OType.OBYTE;
					}
					break;
				case OBYTE:
					vObj = ((Byte)vObj).shortValue();
					vType = OType.OSHORT;
					break;
				case OSHORT:
					vObj = ((Short)vObj).intValue();
					vType = OType.OINT;
					break;
				case OINT:					
					vObj = ((Integer)vObj).longValue();
					vType = OType.OLONG;
					break;
				case OLONG:					
					// A long headed for double converts directly, so it is not first rounded to
					// float precision. For a float target it stops at float.
					if (tprio == getTypePrio(OType.ODOUBLE)){
						vObj = ((Long)vObj).doubleValue();
						vType = OType.ODOUBLE;
					}else{
						vObj = ((Long)vObj).floatValue();
						vType = OType.OFLOAT;
					}
					break;
				case OFLOAT:					
					vObj = ((Float)vObj).doubleValue();
					vType = OType.ODOUBLE;
					break;
				default:
					break;
				}
			}// end while
		}else if(vprio > tprio){							
			//向下转型
			while(getTypePrio(vType) > tprio){
				// Narrowing follows the chain double, float, long, int, short, byte, char, with
				// Java's truncating casts at each step. A Double 300.7 headed for byte becomes
				// float 300.7, then long 300, int 300, short 300 and finally byte 44.
				switch(vType){
				case OINT:
					vObj = ((Integer)vObj).shortValue();
					vType = OType.OSHORT;
					break;
				case OLONG:					
					vObj = ((Long)vObj).intValue();
					vType = OType.OINT;
					break;
				case OFLOAT:					
					vObj = ((Float)vObj).longValue();
					vType = OType.OLONG;
					break;
				case ODOUBLE:					
					vObj = ((Double)vObj).floatValue();
					vType = OType.OFLOAT;
					break;
				case OSHORT:
					vObj = (byte)((Short)vObj).intValue();
					vType = OType.OBYTE;
					break;
				case OBYTE:
					vObj = (char)((Byte)vObj).intValue();
					vType = OType.OCHAR;
					break;
				default:
					break;
				}
			}//end while
		}// end if
		
		ret = new ExpValue(vObj);
		
		return ret;
	}

	/*
	 *  long型数据计算
	 */
	private static Object calcLong(long lv, ExpValue lO, int oper, long rv, ExpValue rO){
		Object val;
		
		// Comparisons go to intLogicCalc and yield a Boolean. && and || ignore the numeric
		// arguments and test the original operands with boolExpValue. Every other operator is
		// treated as arithmetic and yields a Long.
		switch(oper){
		case ExpValue.T_GT:
		case ExpValue.T_LT:
		case ExpValue.T_EQEQ:
		case ExpValue.T_LTEQ:
		case ExpValue.T_GTEQ:
		case ExpValue.T_NOTEQ:
			val = intLogicCalc(lv, oper, rv); //是否逻辑运算
			break;
		case ExpValue.T_ANDAND:
			val = boolExpValue(lO) && boolExpValue(rO);
			break;
		case ExpValue.T_OROR:
			val = boolExpValue(lO) || boolExpValue(rO);
			break;
		default:
			//除法、取余时除数为0
			if ((ExpValue.T_DIV == oper) || (ExpValue.T_MOD == oper)){
				if (0 == rv){
					return null;
				}
			}
			val = intCalc(lv, oper, rv); //是否包含算术运算			
			break;
		}
		
		return val;
	}
	
	/*
	 *  double型数据计算
	 */
	private static Object calcDouble(double lv, ExpValue lO, int oper, double rv, ExpValue rO){
		Object val;
		
		switch(oper){
		case ExpValue.T_GT:
		case ExpValue.T_LT:
		case ExpValue.T_EQEQ:
		case ExpValue.T_LTEQ:
		case ExpValue.T_GTEQ:
		case ExpValue.T_NOTEQ:
			val = floatLogicCalc(lv, oper, rv); //是否逻辑运算
			break;
		case ExpValue.T_ANDAND:
			val = boolExpValue(lO) && boolExpValue(rO);
			break;
		case ExpValue.T_OROR:
			val = boolExpValue(lO) || boolExpValue(rO);
			break;
		default:
			//除法、取余时除数为0
			if ((ExpValue.T_DIV == oper) || (ExpValue.T_MOD == oper)){
				if (0 == rv){
					return null;
				}
			}
			val = floatCalc(lv, oper, rv); //是否包含算术运算			
			break;
		}
		
		return val;
	}
	
	/*
	 *  根据类型计算逻辑运算
	 */
	private static ExpValue calcVal(ExpValue lVal, int oper, ExpValue rVal){
		ExpValue ret = null;
		Object lObj = lVal.getValue();
		Object rObj = rVal.getValue();
		OType lType = lVal.getOtye();
		long longLv = 0, longRv = 0;
		double floatLv = 0, floatRv = 0;
		
		// Strings accept only + and the comparison and logical operators. -, *, / and % are
		// refused here, before any cast.
		if ((OType.OSTRING == lType) && 
		 ((ExpValue.T_DIV == oper) ||
		  (ExpValue.T_MINUS == oper) || 
		  (ExpValue.T_MULT == oper) ||		  
		  (ExpValue.T_MOD == oper))){
			//字符类型不支持算术逻辑运算...
			
			new BaseException("10204");
			return null;
		}
		
		// Only the left type selects the branch, so the right operand must already have the same
		// type. operCalc arranges that through chgToType.
		switch(lType){
		case OCHAR:			
			// Char arithmetic is done in long and cast back, so 'a' plus a char of value 1 gives
			// 98, which is returned as 'b'. Comparisons come back as Boolean.
			longLv = ((Character)lObj).charValue();
			longRv = ((Character)rObj).charValue();
			Object val = calcLong(longLv, lVal, oper, longRv, rVal);
			if (null == val){
				break;
			}
			if (val instanceof Boolean){				
				ret = new ExpValue(val);
				break;
			}else{
				char cVal = (char)((Long)val).intValue();
				ret = new ExpValue(Character.valueOf(cVal));
			}
			break;
		case OBYTE:			
			longLv = ((Byte)lObj).longValue();
			longRv = ((Byte)rObj).longValue();
			val = calcLong(longLv, lVal, oper, longRv, rVal);
			if (null == val){
				break;
			}
			if (val instanceof Boolean){				
				ret = new ExpValue(val);
				break;
			}else{
				// The long result is narrowed back and wraps on overflow: byte 100 + 100 gives
				// 200, which becomes -56.
				byte bVal = ((Long)val).byteValue();
				ret = new ExpValue(Byte.valueOf(bVal));
			}
			break;
		case OSHORT:		
			longLv = ((Short)lObj).longValue();
			longRv = ((Short)rObj).longValue();
			val = calcLong(longLv, lVal, oper, longRv, rVal);
			if (null == val){
				break;
			}
			if (val instanceof Boolean){				
				ret = new ExpValue(val);
				break;
			}else{
				// Short results wrap the same way, so 30000 + 10000 gives 40000, which becomes
				// -25536.
				short shortVal = ((Long)val).shortValue();
				ret = new ExpValue(Short.valueOf(shortVal));				
			}			
			break;

		case OINT:		
			longLv = ((Integer)lObj).longValue();
			longRv = ((Integer)rObj).longValue();
			val = calcLong(longLv, lVal, oper, longRv, rVal);
			if (null == val){
				break;
			}
			if (val instanceof Boolean){				
				ret = new ExpValue(val);
				break;
			}else{
				// Int results are narrowed with intValue, so 2147483647 + 1 comes back as
				// -2147483648.
				int iVal = ((Long)val).intValue();
				ret = new ExpValue(Integer.valueOf(iVal));
			}
			break;
		case OLONG:
			longLv = (Long)lObj;
			longRv = (Long)rObj;
			val = calcLong(longLv, lVal, oper, longRv, rVal);
			// Long and double results are wrapped without a null check, so a zero divisor gives an
			// ExpValue holding null rather than a null return.
			ret = new ExpValue(val);
			break;
		case OFLOAT:			
			floatLv = ((Float)lObj).doubleValue();
			floatRv = ((Float)rObj).doubleValue();
			val = calcDouble(floatLv, lVal, oper, floatRv, rVal);
			if (null == val){
				break;
			}
			if (val instanceof Boolean){				
				ret = new ExpValue(val);
				break;
			}else{
				// The double result is narrowed back to float, so it loses any precision beyond
				// float.
				float fVal = ((Double)val).floatValue();
				ret = new ExpValue(Float.valueOf(fVal));
			}
			break;
		case ODOUBLE:
			floatLv = (Double)lObj;
			floatRv = (Double)rObj;
			val = calcDouble(floatLv, lVal, oper, floatRv, rVal);
			ret = new ExpValue(val);
			break;
		// Booleans support only && and ||. Any other operator leaves ret null.
		case OBOOLEAN:
			switch (oper) {
			case ExpValue.T_ANDAND:
				val = boolExpValue(lVal) && boolExpValue(rVal);
				ret = new ExpValue(val);
				break;
			case ExpValue.T_OROR:
				val = boolExpValue(lVal) || boolExpValue(rVal);
				ret = new ExpValue(val);
				break;
			default:
				break;
			}
			break;
		case OSTRING:
			switch (oper) {
			case ExpValue.T_GT:
			case ExpValue.T_LT:
			case ExpValue.T_EQEQ:
			case ExpValue.T_LTEQ:
			case ExpValue.T_GTEQ:
			case ExpValue.T_NOTEQ:
			case ExpValue.T_ANDAND:
			case ExpValue.T_OROR:
				// A null right string makes == false and != true. The other listed operators reach
				// strLogicCalc.
				if (rObj == null && oper == ExpValue.T_EQEQ) {
					val = false;
					ret = new ExpValue(val);
				} else if (rObj == null && oper == ExpValue.T_NOTEQ) {
					val = true;
					ret = new ExpValue(val);
				} else {
					val = strLogicCalc((String) lObj, oper, (String) rObj);
					ret = new ExpValue(val);
				}
				break;
			default:
				// The default case covers + and any operator code not listed above, and it
				// concatenates the two strings.
				val = (String) lObj + (String) rObj;
				ret = new ExpValue(val);
				break;
			}
			break;
		// With a null left value, == is true only when the right value is also null, != is the
		// reverse, and every other operator yields null.
		case ONULL:
			switch (oper) {
			case ExpValue.T_EQEQ:
				if (rObj == null) {
					ret = new ExpValue(Boolean.valueOf(true));
				} else {
					ret = new ExpValue(Boolean.valueOf(false));
				}
				break;
			case ExpValue.T_NOTEQ:
				if (rObj != null) {
					ret = new ExpValue(Boolean.valueOf(true));
				} else {
					ret = new ExpValue(Boolean.valueOf(false));
				}
				break;
			default:
				break;
			}
		}
		
		return ret;
	}
	
	//整型逻辑运算
	private static boolean intLogicCalc(long lv, int oper, long rv){
		// Unknown operator codes give false.
		switch (oper) {
		case ExpValue.T_GT: // >
			return (lv > rv);
		case ExpValue.T_LT: // <
			return (lv < rv);
		case ExpValue.T_EQEQ: // ==
			return (lv == rv);
		case ExpValue.T_LTEQ: // <=
			return (lv <= rv);
		case ExpValue.T_GTEQ: // >=
			return (lv >= rv);
		case ExpValue.T_NOTEQ: // !=
			return (lv != rv);
		default:
			break;
		}
		
		return false;
	}

	//浮点逻辑运算
	private static boolean floatLogicCalc(double lv, int oper, double rv){
		switch (oper) {
		case ExpValue.T_GT:
			return (lv > rv);
		case ExpValue.T_LT:
			return (lv < rv);
		case ExpValue.T_EQEQ:
			return (lv == rv);
		case ExpValue.T_LTEQ:
			return (lv <= rv);
		case ExpValue.T_GTEQ:
			return (lv >= rv);
		case ExpValue.T_NOTEQ:
			return (lv != rv);
		default:
			break;
		}
		
		return false;
	}
	
	//对整形数进行算术计算
	private static long intCalc(long lv, int oper, long rv){
		// Division and remainder truncate toward zero as in Java, so 7 / 2 is 3 and -7 % 3 is -1.
		// Callers have already turned a zero divisor into null. Unknown operator codes give 0.
		switch (oper) {
		case ExpValue.T_PLUS: // +
			return (lv + rv);
		case ExpValue.T_MINUS: // -
			return (lv - rv);
		case ExpValue.T_MULT: // *
			return (lv * rv);
		case ExpValue.T_DIV: // /
			return (lv / rv);
		case ExpValue.T_MOD: // %
			return (lv % rv);
		default:
			break;
		}
		
		return 0;
	}
	
	//对浮点型进行算术运算
	private static double floatCalc(double lv, int oper, double rv){
		// % is the floating remainder, so 7.5 % 2 is 1.5. Unknown operator codes give 0.0.
		switch (oper) {
		case ExpValue.T_PLUS:
			return (lv + rv);
		case ExpValue.T_MINUS:
			return (lv - rv);
		case ExpValue.T_MULT:
			return (lv * rv);
		case ExpValue.T_DIV:
			return (lv / rv);
		case ExpValue.T_MOD:
			return (lv % rv);
		default:
			break;
		}
		
		return 0.0f;
	}
	
	//字符串类型组合
	private static boolean strLogicCalc(String lv, int oper, String rv){
		boolean lbool = false;
		boolean rbool = false;

		// The emptiness flags are used only by && and ||, where a string is true when it is
		// non-empty.
		if ((null != lv) && (lv.length() > 0)){
			lbool = true;
		}
		
		if ((null != rv) && (rv.length() > 0)){
			rbool = true;
		}
		
		switch (oper) {
		case ExpValue.T_GT:
			// Ordering uses String.compareTo, which compares UTF-16 code units in order, so "10"
			// sorts before "9" and "B" before "a".
			if (lv.compareTo(rv) > 0) {
				return true;
			} else {
				return false;
			}
		case ExpValue.T_LT:
			if (lv.compareTo(rv) < 0) {
				return true;
			} else {
				return false;
			}
		case ExpValue.T_EQEQ:
			return lv.equals(rv);
		case ExpValue.T_LTEQ:
			if (lv.compareTo(rv) <= 0) {
				return true;
			} else {
				return false;
			}
		case ExpValue.T_GTEQ:
			if (lv.compareTo(rv) >= 0) {
				return true;
			} else {
				return false;
			}
		case ExpValue.T_NOTEQ:
			return !lv.equals(rv);
		case ExpValue.T_ANDAND:			
			return lbool && rbool;
		case ExpValue.T_OROR:
			return lbool || rbool;
		default:
			break;
		}
		
		return false;
	}
	

	/**
	 * 函数调用
	 * @param funName 函数名称
	 * @param args 实参列表
	 * 
	 * @return	各类型返回值
	 * @throws BaseException
	 * @throws Exception 
	 */
	
	public static ExpValue funCall(String funName, List<ExpValue> args) throws Exception{
		ExpValue ret = null;
		Class cls = null;
		
		// Everything before the last dot is the class part and everything after it is the method
		// name.
		int index = funName.lastIndexOf('.');
		if (index == -1){
			//错误,函名称必须包含 xxx.xxx 形式
			new BaseException("10205", new Object[]{funName});
			return null;
		}
		
		//部分方法字段作特殊处理
		if ("DtaInfo.getTpId".equals(funName)){
			// This one name is answered directly, without reflection.
			return new ExpValue(DtaInfo.getInstance().getTpId());
		}
		
		Object beanObj = null;
		String clsName = funName.substring(0, index);
		// A class part starting with "SpringUtil." names a bean by the text between the first and
		// last double quote of the whole name. For SpringUtil.getBean("svc").run the bean is
		// "svc", and run is invoked on that bean instance.
		if (clsName.indexOf("SpringUtil.") == 0){
			int bIndex = funName.indexOf('"') + 1;
			int eIndex = funName.lastIndexOf('"');
			String beanName = funName.substring(bIndex, eIndex);
			beanObj = SpringUtil.getBean(beanName);
			cls = beanObj.getClass();
		}else{
			//部分兼容性处理
			if ("EPOper".equals(clsName)){
				// The short names EPOper and DtaInfo are expanded to fully qualified names, and
				// any other class part is passed to Class.forName as it stands.
				clsName = "com.seltaza.starring.datapool.EPOper";
			}else if ("DtaInfo".equals(clsName)){
				clsName = "com.seltaza.starring.struct.dta.DtaInfo";
			}
			
			try {
				// The context class loader is used and the class is initialized. A class that
				// cannot be loaded yields null.
				cls = Class.forName(clsName, true, Thread.currentThread().getContextClassLoader());
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
				new BaseException("10206", e, new Object[]{clsName});
				return null;
			}
		}
		
		String mthdName = funName.substring(index + 1);
		// Parameter types come from each argument's OType. Numeric, char and boolean values map to
		// primitive classes, a null value maps to String, and any other value maps to its runtime
		// class.
		Object[] argvs = new Object[args.size()];
		Class[] argcs = new Class[args.size()];
		for (int i= 0; i < args.size(); i++){
			Object o = args.get(i).getValue();
			OType type = args.get(i).getOtye();
			argvs[i] = o;
			
			switch(type){
			case OCHAR:
				argcs[i] = char.class;
				break;
			case OINT:
				argcs[i] = int.class;
				break;
			case OLONG:
				argcs[i] = long.class;
				break;
			case OSHORT:
				argcs[i] = short.class;
				break;
			case OBYTE:
				argcs[i] = byte.class;
				break;	
			case OBOOLEAN:
				argcs[i] = boolean.class;
				break;					
			case OFLOAT:
				argcs[i] = float.class;
				break;
			case ODOUBLE:
				argcs[i] = double.class;
				break;
				
			default:
				//其他类型,空值按string类型处理
				if (null != o){
					argcs[i] = o.getClass();	
				}else{
					argcs[i] = String.class;
				}
				
				break;
			}
		}
		
		//寻找对应参数的方法
		Method method = null;
		
		try {
			// getMethod needs an exact parameter-type match with no widening, so an int argument
			// does not find a long or Integer parameter.
			method = cls.getMethod(mthdName, argcs);
		} catch (NoSuchMethodException eNo) {
			// With no arguments there is no fallback, and the NoSuchMethodException is rethrown.
			if (null == argcs || argcs.length <= 0) {
				eNo.printStackTrace(BaseLog.getExpOut());
				throw eNo;
			} else {
				//参数类型一致时按可变参数方法查找
				Object arrayObj = Array.newInstance(argcs[0], argcs.length);

				// For a varargs call, if every argument has the same class they are packed into
				// one array of that component type, and a method taking that array is looked up.
				// SUM(1, 2, 3) with int arguments becomes int[]{1, 2, 3}, with Array.set unboxing
				// each value. Mixed classes rethrow the original exception.
				for (int i = 0; i < argcs.length; i++) {
					if (i != 0 && argcs[i] != argcs[i - 1]) {
						throw eNo;
					} else {
						Array.set(arrayObj, i, argvs[i]);
					}
				}

				method = cls.getMethod(
						mthdName,
						Array.newInstance(argcs[0], 0).getClass());
				// Exceptions raised inside this fallback, including those from the second
				// getMethod and from invoke, are not covered by the sibling catch below and reach
				// the caller.
				Object obj = method.invoke(beanObj, arrayObj);
				ret = new ExpValue(obj);
				return ret;
			}
		} catch (Exception e) {
			// Any other lookup failure, such as a SecurityException, is printed and yields null.
			e.printStackTrace(BaseLog.getExpOut());
			new BaseException("10207", e, new Object[]{clsName, mthdName});
			return null;
		}
		
		try {
			// 区分静态方法与对象方法
			Object obj = method.invoke(beanObj, argvs);
			ret = new ExpValue(obj);
		} catch (BaseException e1) {
			throw e1;
		} catch (Exception e2) {
			throw e2;
		}
		return ret;
	}
	
	/**
	 * 计算表达式自操作(++/--)
	 * @param val 表达式值对象
	 * @param oper 操作符(1为自增,否则自减)
	 * @return 返回运算后的值对象
	 */
	public static ExpValue variableSelfOper(String varName, ExpValue val, ExpValue idx, int oper){
		ExpValue ret = new ExpValue();
		ExpValue value = val;
		
		// A supplied val is used as the current value with no read. Otherwise the variable is read
		// through getVariable with the same index.
		if (null == val){
			value = getVariable(varName, idx);
		}
		
		if ((null == value) || (null == value.getValue())){
			new BaseException("10000", new Object[]{"getVariable value error"});
			return null;
		}
		
		Object obj = value.getValue();
		OType type = value.getOtye();
		switch (type) {
		// Narrow types are computed in int arithmetic and cast back, so they wrap: byte 127
		// incremented becomes -128, and char 0 decremented becomes 65535.
		case OCHAR:
			char v = (char) (((Character) obj).charValue() + ((1 == oper) ? 1	: -1));
			ret.setValue(v);
			break;
		case OINT:
			int v1 = ((Integer) obj).intValue() + ((1 == oper) ? 1 : -1);
			ret.setValue(v1);
			break;
		case OLONG:
			long v2 = ((Long) obj).longValue() + ((1 == oper) ? 1 : -1);
			ret.setValue(v2);
			break;
		case OSHORT:
			short v3 = (short) (((Short) obj).shortValue() + ((1 == oper) ? 1	: -1));
			ret.setValue(v3);
			break;
		case OBYTE:
			byte v4 = (byte) (((Byte) obj).byteValue() + ((1 == oper) ? 1 : -1));
			ret.setValue(v4);
			break;
		case OFLOAT:
			float v5 = ((Float) obj).floatValue() + ((1 == oper) ? 1 : -1);
			ret.setValue(v5);
			break;
		case ODOUBLE:
			double v6 = ((Double) obj).doubleValue() + ((1 == oper) ? 1 : -1);
			ret.setValue(v6);
			break;
		default:
			// Strings, booleans and other types are written back unchanged.
			ret.setValue(obj);
			break;
		}
		
		// The new value is stored and then returned, so the result reflects the change. A failed
		// write returns null.
		if (!setVariable(varName, idx, ret)){
			//设置失败
			return null;
		}
		
		return ret;
	}
	
}
