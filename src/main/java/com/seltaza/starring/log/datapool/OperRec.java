package com.seltaza.starring.log.datapool;

/*****************************************************************************
 * 
 * 说明：数据元栈中元素操作记录
 * 
 * getEpId      获取数据元素所处域或根节点名称
 * getElName    获取数据元素名称
 * getIdx       获取数据元素索引
 * getDataType  获取数据类型
 * getOperType  获取操作类型（1-获取 2-设置 3-删除）
 * getValNum    获取存取值个数
 * getElValue   获取存取数据元素值
 * 
 * setEpId      设置数据元素所处域或根节点名称
 * setElName    设置数据元素名称
 * setIdx       设置数据元素索引
 * setDataType  设置数据类型
 * setOperType  设置操作类型
 * setValNum    设置存取值个数
 * setElValue   设置存取数值
 * 
 ******************************************************************************/
public class OperRec {
	/** 数据元素所处域或根节点名称 */
	private  String epId = "";

	/** 数据元素名称 */
	private  String elName = "";

	/** 数据元素索引 */
	private  int idx = 0;
	
	/** 数据元素存取类型 */
	private  int dataType = 0;

	/**
	 * 数据元素存取指令。
	 * 1-获取
	 * 2-写入
	 * 3-删除
	 */
	private  int operType = 1;

 	/** 存取值个数 */
	private  int valNum = 0;

	/** 数据元数值 */
	private  String[] value = null;

	/**
	 * <UL>
	 * <LI>方法名：getEpId</LI>
	 * <LI>方法描述：获取数据存取来源</LI>
	 * <LI>参数：无</LI>
	 * <LI>返回：String epId 数据元素所处域或根节点名称</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public String getEpId() {
		// Defaults to "" but putOperRec stores whatever it is given, including null.
		return epId;
	}

	/**
	 * <UL>
	 * <LI>方法名：getElName</LI>
	 * <LI>方法描述：获取数据元名称</LI>
	 * <LI>参数：无</LI>
	 * <LI>返回：String elName 数据元名称</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public String getElName() {
		return elName;
	}

	/**
	 * <UL>
	 * <LI>方法名：getIdx</LI>
	 * <LI>方法描述：获取数据元素索引</LI>
	 * <LI>参数：无</LI>
	 * <LI>返回：int idx</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public int getIdx() {
		return idx;
	}

	/**
	 * <UL>
	 * <LI>方法名：getDataType</LI>
	 * <LI>方法描述：获取数据元素存取类型</LI>
	 * <LI>参数：无</LI>
	 * <LI>返回：int dataType 数据元素存取类型</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public int getDataType() {
		// When putOperRec records a non-null value, this holds DataTransform.getObjectType of that
		// value rather than the caller's type.
		return dataType;
	}

	/**
	 * <UL>
	 * <LI>方法名：getOperType</LI>
	 * <LI>方法描述：获取操作类型</LI>
	 * <LI>参数：无</LI>
	 * <LI>返回：int operType</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public int getOperType() {
		// 1, 2 and 3 match DEOper.GET, PUT and DEL; a new record defaults to 1.
		return operType;
	}

	/**
	 * <UL>
	 * <LI>方法名：getValNum</LI>
	 * <LI>方法描述：获取存取数值个数</LI>
	 * <LI>参数：无</LI>
	 * <LI>返回：int valNum 存取数值个数</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public int getValNum() {
		// 0 when the recorded value was null, otherwise the number of strings in the value array.
		return valNum;
	}

	/**
	 * <UL>
	 * <LI>方法名：getElValue</LI>
	 * <LI>方法描述：获取数据元存取数值</LI>
	 * <LI>参数：无</LI>
	 * <LI>返回：String[] value 数据元存取数值</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public String[] getElValue() {
		// Returns the stored array itself, so changes made through it alter the record.
		return value;
	}

	/**
	 * <UL>
	 * <LI>方法名：setEpId</LI>
	 * <LI>方法描述：设置数据元素所处域或根节点名称</LI>
	 * <LI>参数：String _epId 数据元素所处域或根节点名称</LI>
	 * <LI>返回：String epId </LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public String setEpId(String _epId) {
		this.epId = _epId;
		return this.epId;
	}

	/**
	 * <UL>
	 * <LI>方法名：setElName</LI>
	 * <LI>方法描述：设置数据元名称</LI>
	 * <LI>参数：String _elName 数据元名称</LI>
	 * <LI>返回：String elName</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public String setElName(String _elName) {
		this.elName = _elName;
		return this.elName;
	}

	/**
	 * <UL>
	 * <LI>方法名：setIdx</LI>
	 * <LI>方法描述：设置数据元素索引</LI>
	 * <LI>参数：int _idx 数据元索引</LI>
	 * <LI>返回：int idx</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public int setIdx(int _idx) {
		// idx is the element index given to putOperRec, not this record's position in ElemOper's
		// list.
		this.idx = _idx;
		return this.idx;
	}

	/**
	 * <UL>
	 * <LI>方法名：setDataType</LI>
	 * <LI>方法描述：设置数据元素存取类型</LI>
	 * <LI>参数：int _dataType 数据元类型</LI>
	 * <LI>返回：int dataType</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public int setDataType(int _dataType) {
		this.dataType = _dataType;
		return this.dataType;
	}

	/**
	 * <UL>
	 * <LI>方法名：setOperType</LI>
	 * <LI>方法描述：设置操作类型</LI>
	 * <LI>参数：int _operType 操作类型</LI>
	 * <LI>返回：int operType</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public int setOperType(int _operType) {
		this.operType = _operType;
		return this.operType;
	}

	/**
	 * <UL>
	 * <LI>方法名：setValNum</LI>
	 * <LI>方法描述：设置数据元存取数值个数</LI>
	 * <LI>参数：int _valNum 数据元存取数值个数</LI>
	 * <LI>返回：int valNum</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public int setValNum(int _valNum) {
		this.valNum = _valNum;
		return this.valNum;
	}

	/**
	 * <UL>
	 * <LI>方法名：setElValue</LI>
	 * <LI>方法描述：设置数据元存取数值</LI>
	 * <LI>参数：String[] _value 数据元存取数值</LI>
	 * <LI>返回：String[] value</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public String[]  setElValue( String[] _value) {
		// Keeps the caller's array reference without copying it.
		this.value = _value;
		return this.value;
	}

}
