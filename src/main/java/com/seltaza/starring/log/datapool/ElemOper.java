package com.seltaza.starring.log.datapool;

import com.seltaza.starring.exception.BaseException;

import java.util.ArrayList;

/*****************************************************************************
 * 
 * 说明：数据元操作记录
 * 
 * getNum        获取记录条数    
 * getOperRecList获取数据元操作记录栈
 * setNum        设置记录条数
 * setOperRecList设置数据元操作记录栈
 * addOperRec    添加元素操作记录
 * getOperRec    获取栈中某位置元素操作记录
 * clearOperRec  清空记录
 * 
 ******************************************************************************/
public class ElemOper {

	/** 数据元操作次数 */
	private int num = 0;

	/** 数据元操作记录栈 */
	private ArrayList<OperRec> operRec = new ArrayList<OperRec>();

	/**
	 * <UL>
	 * <LI>方法名：getNum</LI>
	 * <LI>方法描述：获取操作次数</LI>
	 * <LI>参数：无</LI>
	 * <LI>返回：int 操作次数</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public int getNum() {
		return num;
	}

	/**
	 * <UL>
	 * <LI>方法名：getOperRecList</LI>
	 * <LI>方法描述：获取数据元操作栈</LI>
	 * <LI>参数：无</LI>
	 * <LI>返回：ArrayList 数据元操作栈</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public ArrayList getOperRecList() {
		// Returns the live list; changes made through it do not update num.
		return operRec;
	}

	/**
	 * <UL>
	 * <LI>方法名：setNum</LI>
	 * <LI>方法描述：设置操作次数</LI>
	 * <LI>参数：int _num 操作次数</LI>
	 * <LI>返回：int </LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public int setNum(int _num) {
		// num stays in step with the list only through addOperRec and clearOperRec; setting it by
		// hand changes which indexes getOperRec accepts.
		this.num = _num;
		return this.num;
	}

	/**
	 * <UL>
	 * <LI>方法名：setOperRecList</LI>
	 * <LI>方法描述：设置数据元操作栈</LI>
	 * <LI>参数：ArrayList _oper 数据元操作栈</LI>
	 * <LI>返回：ArrayList 数据元操作栈</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public ArrayList setOperRecList(ArrayList _oper) {
		this.operRec = _oper;
		return this.operRec;
	}

	/**
	 * <UL>
	 * <LI>方法名：addOperRec</LI>
	 * <LI>方法描述：添加元素操作记录</LI>
	 * <LI>参数：OperRec oper 操作记录</LI>
	 * <LI>返回：int 操作次数</LI>
	 * <LI>异常：BaseException</LI>
	 * </UL>
	 */
	public int addOperRec(OperRec oper) throws BaseException {
		if (null == oper) {
			throw new BaseException("10001", new Object[] { "oper" });
		}

		// Recreated if setOperRecList stored null.
		if (null == operRec) {
			operRec = new ArrayList<OperRec>();
		}

		operRec.add(oper);
		num++;
		return num;
	}

	/**
	 * <UL>
	 * <LI>方法名：getOperRec</LI>
	 * <LI>方法描述：获取某元素操作记录</LI>
	 * <LI>参数：int idx</LI>
	 * <LI>返回：OperRec 元素操作记录</LI>
	 * <LI>异常：BaseException 元素索引不合法</LI>
	 * </UL>
	 */
	public OperRec getOperRec(int idx) throws BaseException {
		// Bounds come from num, not from the list size.
		if (idx < 0 || idx >= num) {
			String msg = "idx=[" + idx + "],num=[" + num + "] idx<0 || idx >= num";
			throw new BaseException("10001", new Object[] { msg });
		}

		return operRec.get(idx);
	}

	/**
	 * <UL>
	 * <LI>方法名：clearOperRec</LI>
	 * <LI>方法描述：清空数据元操作记录</LI>
	 * <LI>参数：无</LI>
	 * <LI>返回：无</LI>
	 * <LI>异常：无</LI>
	 * </UL>
	 */
	public void clearOperRec() {
		if (null != operRec && !operRec.isEmpty()) {
			operRec.clear();
		}
		// num is reset even when the list is null or already empty.
		num = 0;
	}
}
