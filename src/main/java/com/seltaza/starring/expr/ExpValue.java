/*
 * Wraps one value from expression evaluation together with an operator code and an OType tag. The
 * value-taking constructors derive the tag from the value's runtime class. The no-argument
 * constructor leaves the value null, the tag ONULL and the operator T_UNKNOWN until the setters
 * are used.
 */
package com.seltaza.starring.expr;

public class ExpValue {
	public ExpValue(){
		
	}
	public ExpValue(Object val){
		this(val,ExpValue.T_UNKNOWN);
		this.otype=this.getObjType(val);
	}
	public ExpValue(Object val, int opType){
		value = val;
		operType = opType;
		this.otype=this.getObjType(val);
	}
	/**
	 * Operator codes stored in operType; T_UNKNOWN is the default when no operator applies.
	 */
	public static final int T_PLUS = 1;
	public static final int T_MINUS = 2;
	public static final int T_MULT = 3;
	public static final int T_DIV = 4;
	public static final int T_MOD = 5;
	public static final int T_GT = 6;
	public static final int T_LT = 7;
	public static final int T_NOT = 8;
	public static final int T_EQEQ = 9;
	public static final int T_LTEQ = 10;
	public static final int T_GTEQ = 11;
	public static final int T_NOTEQ = 12;
	public static final int T_ANDAND = 13;
	public static final int T_OROR = 14;
	public static final int T_UNKNOWN = 15;
	private Object value;
	private int operType = T_UNKNOWN;
	/**
	 * The tag is set only at construction, and setValue does not update it, so a caller that
	 * replaces the value must call setOtye as well.
	 */
	private OType otype=OType.ONULL;
	
	public OType getOtye() {
		return otype;
	}
	public void setOtye(OType otype) {
		this.otype = otype;
	}
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	public int getOperType() {
		return operType;
	}
	public void setOperType(int operType) {
		this.operType = operType;
	}
	public String toString(){
		return String.valueOf(value);
	}
	/**
	 * 根据对象的type判断出对应的OType(ONULL,OBOOLEAN,OBYTE,OCHAR,OSHORT,OINT,OLONG,OFLOAT,ODOUBLE,OSTRING,OOBJECT) 
	 * @param o Object
	 * @return OType
	 */
	private OType getObjType(Object o){
		// Checks run in order and the first match wins. A null gives ONULL, and any class outside
		// the listed boxed types and String, such as a BigDecimal, gives OOBJECT.
		OType ret=OType.ONULL;
		if(null==o){
			return ret;
		}
		if(o instanceof Boolean){
			ret=OType.OBOOLEAN;
		}else if(o instanceof Integer){
			ret=OType.OINT;
		}else if(o instanceof Long){
			ret=OType.OLONG;
		}else if(o instanceof Short){
			ret=OType.OSHORT;
		}else if(o instanceof Character){
			ret=OType.OCHAR;
		}else if(o instanceof Float){
			ret=OType.OFLOAT;
		}else if(o instanceof Double){
			ret=OType.ODOUBLE;
		}else if(o instanceof Byte){
			ret=OType.OBYTE;
		}else if(o instanceof String){
			ret=OType.OSTRING;
		}else{
			ret=OType.OOBJECT;
		}
		return ret;
	}
}
