/*
 * Keeps a stack of up to 20 levels of element-operation records for each thread, in two static
 * Hashtables keyed by thread id: one holds the ElemOper array, the other the current top index.
 * allocOperRec opens a level and putOperRec appends records to it. getOperRec and getOperNum read
 * the records back, and freeOperRec clears the level and moves the top down. allocOperRec,
 * putOperRec and freeOperRec do nothing when TrcLog reports expression logging off. The two
 * readers have no such check and throw when the thread has no level.
 */
package com.seltaza.starring.log.datapool;

import com.seltaza.starring.datapool.datatran.DataTransform;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.TrcLog;

import java.util.Hashtable;

/*****************************************************************************
 * 
 * 说明：   allocOperRec 分配数据元操作记录   
 *          getOperRec  获取数据元操作记录
 *          putOperRec  设置压入栈 
 *          getOperNum  获取累计操作次数
 *          freeOperRec 释放数据元操作记录
 * 
 ******************************************************************************/
public class DEOper {

	/** 各线程下元素栈 */
	private static Hashtable ElOperTab = new Hashtable();

	/** 各线程下元素栈栈顶索引位置 */
	private static Hashtable StkIdxTab = new Hashtable();

	/** 堆栈深度 */
	private static final int MAXOPERST = 20;

	/**
	 * 数据元获取操作标志
	 */
	public static final int GET = 1;

	/**
	 * 数据元写入操作标志
	 */
	public static final int PUT = 2;

	/**
	 * 数据元删除操作标志
	 */
	public static final int DEL = 3;

	/**
	 * <UL>
	 * <LI>方法名：allocOperRec</LI>
	 * <LI>方法描述：分配数据元存取操作记录</LI>
	 * <LI>参数：无</LI>
	 * <LI>返回： boolean</LI>
	 * <LI>异常： BaseException 异常对象</LI>
	 * </UL>
	 */
	public static boolean allocOperRec() throws BaseException {
		// 如果不进行日志处理，则直接返回。
    	if (!new TrcLog().isLog(TrcLog.EXPR)) {
    		// With expression logging off no stack is created, so later puts find nothing and
    		// return early.
    		return true ;
    	}
		Thread th = Thread.currentThread();
		// Both tables are keyed by thread id, so each thread sees only its own stack and top
		// index.
		ElemOper[] operStack = (ElemOper[]) ElOperTab.get(th.getId());
		Integer StkIdx = (Integer) StkIdxTab.get(th.getId());
		int stackIdx = -1;
		if (null == operStack) {
			operStack = new ElemOper[MAXOPERST];
		} 

		if (null == StkIdx) {
			// No stored index means this is the thread's first allocation, which takes level 0.
			stackIdx = 0;
		} else {
			// After freeOperRec has popped every level the stored top is -1, so this increment
			// gives 0 again.
			stackIdx = StkIdx;
			stackIdx++;
		}
		// Levels 0 to 19 are accepted, so the 21st nested allocation without a free throws 10117.
		if (stackIdx >= MAXOPERST) {
			throw new BaseException("10117", new Object[] { MAXOPERST });
		}

		// Slots are reused: an existing ElemOper is cleared rather than replaced, so records from
		// an earlier use of this depth do not carry into the new level.
		if (null == operStack[stackIdx]) {
			operStack[stackIdx] = new ElemOper();
		} else {
			operStack[stackIdx].clearOperRec();
		}

		// Writing both entries back registers a newly created array and the new top for this
		// thread.
		ElOperTab.put(th.getId(), operStack);
		StkIdxTab.put(th.getId(), new Integer(stackIdx));
		
		return true;
	}

	/**
	 * <UL>
	 * <LI>方法名：getOperRec</LI>
	 * <LI>方法描述：获取某元素的操作记录</LI>
	 * <LI>参数：int idx 栈内某元素索引</LI>
	 * <LI>返回：OperRec 元素操作记录</LI>
	 * <LI>异常：BaseException 异常对象</LI>
	 * </UL>
	 */
	public static OperRec getOperRec(int idx) throws BaseException {
		if (idx < 0) {
			throw new BaseException("10001", new Object[] { "idx < 0" });
		}
		Thread th = Thread.currentThread();
		ElemOper[] operStack = (ElemOper[]) ElOperTab.get(th.getId());
		Integer StackIdx = (Integer) StkIdxTab.get(th.getId());
		// Unlike allocOperRec, this method does not check the logging switch, so a thread that
		// never allocated a level gets exception 10001.
		if (null == operStack || null == StackIdx) {
			throw new BaseException("10001", new Object[] { "operStack or StackIdx" });
		}

		int stkIdx = StackIdx;
		// A top of -1, left after every level has been freed, throws 10118 here.
		if (stkIdx < 0 || stkIdx >= MAXOPERST) {
			throw new BaseException("10118", new Object[] { stkIdx });
		}
		return operStack[stkIdx].getOperRec(idx);
	}

	/**
	 * <UL>
	 * <LI>方法名：putOperRec</LI>
	 * <LI>方法描述：设置数据元操作记录</LI>
	 * <LI>参数：String epId 数据元素所处域或根节点名称</LI>
	 * <LI>参数：String elName 数据元素名称</LI>
	 * <LI>参数：int idx 数据元素索引</LI>
	 * <LI>参数：int dataType 数据元素存取类型（有值时按值重新取得）</LI>
	 * <LI>参数：int operType 数据元素存取指令。1-获取，2-写入，3-删除。</LI>
	 * <LI>参数：Object value 数据元素存取数据。</LI>
	 * <LI>返回：boolean</LI>
	 * <LI>异常：BaseException 异常对象</LI>
	 * </UL>
	 */
	public static boolean putOperRec(String epId, String elName, int idx, int dataType, int operType, Object value) throws BaseException {
		// 如果不进行日志处理，则直接返回。
    	if (!new TrcLog().isLog(TrcLog.EXPR)) {
    		return true ;
    	}
		Thread th = Thread.currentThread();
		ElemOper[] operStack = (ElemOper[]) ElOperTab.get(th.getId());
		Integer StackIdx = (Integer) StkIdxTab.get(th.getId());
		// 如果没有分配记录空间，直接退出
		if (null == operStack || null == StackIdx) {
			// A missing stack or out-of-range top is not an error here: the record is dropped and
			// true is returned, as with logging off.
			return true;
		}

		int stkIdx = StackIdx;
		if (stkIdx < 0 || stkIdx >= MAXOPERST) {
			return true;
		}
		
		// 未设置value 记录空值操作后返回
		if (null == value) {
			// A null value is still recorded, with valNum 0 and no value array, so the operation
			// itself appears in the trace.
			OperRec oper = new OperRec();
			oper.setEpId(epId);
			oper.setElName(elName);
			oper.setIdx(idx);
			oper.setDataType(dataType);
			oper.setOperType(operType);
			oper.setValNum(0);
			oper.setElValue(null);
			operStack[stkIdx].addOperRec(oper);
			return true;
		} else {
			// String arrays are recorded as they are and other values by their string form, while
			// dataType is recomputed from the original object and overrides the argument.
			Object obj = (value instanceof String[] || value instanceof String[][]) ? value : objToObject(value);
			dataType = DataTransform.getObjectType(value);
			Class cla = obj.getClass();
			try {
				if (cla.isArray()) {
					// Only String[] and String[][] reach this array branch, because every other
					// value, arrays included, was turned into its string form above.
					if (Class.forName(String[][].class.getName()).isInstance(obj)) {
						String[][] values = (String[][]) obj;
						for (int i = 0; i < values.length; i++) {
							String[] singleValue = values[i];
							// Each row becomes its own record; a null row, or one whose first
							// entry is null, is replaced by a single empty string, so a row {null,
							// "a"} is recorded as {""} with valNum 1.
							if (singleValue == null || null == singleValue[0]) {
								singleValue = new String[1];
								singleValue[0] = "";
							}
							int valueNum = singleValue.length;
							if (0 == valueNum) {
								singleValue = new String[1];
								singleValue[0] = "";
							}
							OperRec oper = new OperRec();
							oper.setEpId(epId);
							oper.setElName(elName);
							oper.setIdx(idx);
							oper.setDataType(dataType);
							oper.setOperType(operType);
							oper.setValNum(valueNum);
							oper.setElValue(singleValue);
							operStack[stkIdx].addOperRec(oper);
						}
					} else if (Class.forName(String[].class.getName()).isInstance(obj)) {
						String[] singleValue = (String[]) obj;
						if (singleValue == null || null == singleValue[0]) {
							singleValue = new String[1];
							singleValue[0] = "";
						}
						int valueNum = singleValue.length;
						if (0 == valueNum) {
							singleValue = new String[1];
							singleValue[0] = "";
						}
						OperRec oper = new OperRec();
						oper.setEpId(epId);
						oper.setElName(elName);
						oper.setIdx(idx);
						oper.setDataType(dataType);
						oper.setOperType(operType);
						oper.setValNum(valueNum);
						oper.setElValue(singleValue);
						operStack[stkIdx].addOperRec(oper);
					}
				} else {
					// After objToObject, obj is a String here, so a value such as Integer 5 is
					// recorded as {"5"} with valNum 1.
					if (obj instanceof String) {
						String[] singleValue = new String[1];
						singleValue[0] = (String) obj;
						if (null == singleValue[0]) {
							singleValue[0] = "";
						}
						int valueNum = 1;
						OperRec oper = new OperRec();
						oper.setEpId(epId);
						oper.setElName(elName);
						oper.setIdx(idx);
						oper.setDataType(dataType);
						oper.setOperType(operType);
						oper.setValNum(valueNum);
						oper.setElValue(singleValue);
						operStack[stkIdx].addOperRec(oper);
					}
				}
			} catch (Exception ex) {
				// Any exception while building records is printed and swallowed, so the method
				// still returns true and any rows added before it stay on the level.
				ex.printStackTrace();
			}
		}

		return true;
	}

	/**
	 * <UL>
	 * <LI>方法名：getOperNum</LI>
	 * <LI>方法描述：获取数据元操作总数</LI>
	 * <LI>参数：无</LI>
	 * <LI>返回：int 操作总数</LI>
	 * <LI>异常：BaseException 异常对象</LI>
	 * </UL>
	 */
	public static int getOperNum() throws BaseException {
		Thread th = Thread.currentThread();
		ElemOper[] operStack = (ElemOper[]) ElOperTab.get(th.getId());
		Integer StackIdx = (Integer) StkIdxTab.get(th.getId());
		if (null == operStack || null == StackIdx) {
			throw new BaseException("10001", new Object[] { "operStack or StackIdx" });
		}

		int stkIdx = StackIdx;
		if (stkIdx < 0 || stkIdx >= MAXOPERST) {
			throw new BaseException("10118", new Object[] { stkIdx });
		}
		// Counts only the records of the current top level, not a total across levels.
		return operStack[stkIdx].getNum();

	}

	/**
	 * <UL>
	 * <LI>方法名：freeOperRec</LI>
	 * <LI>方法描述：释放数据元操作记录</LI>
	 * <LI>参数：无</LI>
	 * <LI>返回：int 释放后的栈顶索引</LI>
	 * <LI>异常：BaseException 异常对象</LI>
	 * </UL>
	 */
	public static int freeOperRec() throws BaseException {
		// 如果不进行日志处理，则直接返回。
    	if (!new TrcLog().isLog(TrcLog.EXPR)) {
    		// With logging off nothing was allocated, so 0 is returned without touching the
    		// tables.
    		return 0 ;
    	}
		Thread th = Thread.currentThread();
		ElemOper[] operStack = (ElemOper[]) ElOperTab.get(th.getId());
		Integer StackIdx = (Integer) StkIdxTab.get(th.getId());

		// 如果没有分配记录空间，直接退出
		if (null == operStack || null == StackIdx) {
			return 0;
		}

		int stkIdx = StackIdx;
		if (stkIdx < 0 || stkIdx >= MAXOPERST) {
			// An out-of-range top, such as -1 after all levels are freed, is returned unchanged
			// and nothing is cleared.
			return stkIdx;
		}

		// The ElemOper stays in the array after clearing, for reuse by the next allocation at this
		// depth.
		operStack[stkIdx].clearOperRec();
		// Freeing level 0 leaves the top at -1, which the readers reject until the next
		// allocation.
		stkIdx--;
		StkIdxTab.put(th.getId(), new Integer(stkIdx));

		return stkIdx;
	}

	// 将对象转换为字符串
	public static Object objToObject(Object obj) throws BaseException {
		// String concatenation gives any object's string form; putOperRec calls this only with
		// non-null values.
		obj = "" + obj;
		return obj;
	}
}
