/*
 * Evaluates expression text for an epId and index and returns the plain result object. Quoted
 * literals and digit-only text are answered directly. Everything else goes to ExprY.eval after
 * calc publishes epId and idx as the globals ExprEpId and ExprEpIdx and switches the thread's
 * context class loader. A nested call saves the outer pair on ExprStack and restores it
 * afterwards, and main runs an interactive console loop over calc.
 */
package com.seltaza.starring.expr;

import com.seltaza.starring.classloader.ClassLoaderManager;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.global.TStack;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.ExprLog;
import com.seltaza.starring.log.datapool.DEOper;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.struct.dta.DtaInfo;

import java.util.Scanner;

public class Expr implements IExpr
{
	
	public static final int NULL = -1;
	public static final int VOID = 0;
	public static final int STRING = 1;
	public static final int SHORT = 2;
	
	public static final int INT = 3;
	
	public static final int LONG = 4;
	public static final int FLOAT = 5;
	public static final int DOUBLE = 6;
	public static final int BINARY = 7;
	public static final int ANYVALUE = 8;
	public static final int CHAR = 9;
	public static final int POINTER = 10;
	//array list 动态数组
	public static final int ARRAYLIST = 11;
	//Hashtable 哈希表
	public static final int HASHTABLE = 12;

	//=====  Expr implements interface IExpr =====//

	public Object calcExpr( String expr ,String epId , int idx ) {
		
		return Expr.calc( expr ,epId , idx);
	}

	/**
	 * 根据表达式计算值
	 * @param expr 表达式
	 * @param epId
	 * @param idx
	 * @return result
	 * @throws BaseException
	 */
	public static Object calc( String expr , String epId , int idx ) {
		Object	retObj = null;
		ExprLog	tlog = null;
		ClassLoader saveLoader = null;
		boolean pushed = false;

		if (null==expr || expr.length()<=0) {
			return retObj;
		}

		try {
			//	输入检查
			tlog = new ExprLog( expr );//记录表达式 以便日志记录
			// The operation record allocated here is released by DEOper.freeOperRec in the finally
			// block, including on the early returns below.
			DEOper.allocOperRec();
			if (null==epId) {
				// Error 10210 starts with "1", so getRootException in the catch below skips it,
				// and it is rethrown wrapped as 10200 unless its cause chain holds a qualifying
				// BaseException.
				throw new BaseException("10210",new Object[] { expr });
			}
			if (epId.length()<=0 || idx<0) {
				return null;
			}

			//	正式执行
			//	处理带引号的字符串和纯数字--它们的执行速度较快,单独处理
			if (expr.length()>1 && expr.startsWith("\"")) {
				// The text after the opening quote must have its first quote at its last position.
				// So "abc" gives abc, while "a"b" (inner quote at 1, last index 3) falls through
				// to the full evaluator.
				if (expr.substring(1,expr.length()).indexOf("\"")==expr.substring(1,expr.length()).length()-1) {
					retObj = expr.substring(1,expr.length()-1);
					return retObj;
				}
			}
			int i = 0;
			for (i=0;i<expr.length();i++ ) {
				if (Character.isDigit(expr.charAt(i))) continue;
				else break;
			}
			// Digit-only text is parsed as an Integer. Text too large for int, such as 9999999999,
			// makes parseInt throw, and the swallowed exception lets ExprY.eval handle it. Text
			// with a sign or a decimal point never takes this path.
			if (i==expr.length()) {
				try{
					retObj = Integer.parseInt(expr);
					return retObj;
				}
				catch(Exception e) {}
			}
			//	保存上层的epId,idx后设置本次的, 便于ExprY中取参数
			Expr.pushGlbVar();
			pushed = true;
			GVarContainer.setVar("ExprEpId",epId);
			GVarContainer.setVar("ExprEpIdx",idx);
			//	计算表达式
			saveLoader = Thread.currentThread().getContextClassLoader();
			Thread.currentThread().setContextClassLoader(ClassLoaderManager.getClassLoader());
			
			ExpValue	ret = ExprY.eval( expr );
			if ( null == ret ) {
				throw new BaseException( "10209", new Object[] { "ExprY.eval()"} );//表达式计算结果为空。
			}
			retObj = ret.getValue();
			return retObj;
			
		} catch ( Exception e ) {
			e.printStackTrace(BaseLog.getExpOut());
			// BaseException is unchecked, since calc declares no throws. The first one in the
			// cause chain whose code does not start with "1" is rethrown unchanged; otherwise the
			// original exception is wrapped as 10200 with the expression text.
			Throwable th = getRootException(e);
			
			if(th!=null)
				throw (BaseException) th;
			else
				throw new BaseException( "10200", e, new Object[] { expr } );

		} 
		finally {
			BaseException.getErrRegInfo();
			// retObj is still null when evaluation failed. The nested finally restores the
			// globals, the operation record and the class loader even if logging throws.
			try{
				if (tlog != null)
					tlog.writeExprLog( retObj );
			}
			finally{
				if (pushed) {
					GVarContainer.removeVar("ExprEpId");
					GVarContainer.removeVar("ExprEpIdx");
				}
				DEOper.freeOperRec();
				
				if (saveLoader != null) 
					Thread.currentThread().setContextClassLoader(saveLoader);
				
				// Popping comes last, after the current pair was removed, so the caller's epId and
				// idx become visible again.
				if (pushed)
					Expr.popGlbVar();
			}
		}

	}
	/**
	 * 获得调用链中第一个errorcode不以1开头的BaseException<p>
	 * 说明:<p>
   *	e = null                                  -> null<p>
   *	errorcode不是以1开头的BaseException       -> e<p>
   *	其他                                      -> getRootException(e.getCause())<p>
	 * @param e Throwable
	 * @return Throwable
	 */
	private static Throwable getRootException(Throwable e){
		try{
			// A null error code makes startsWith throw. The catch then returns null, so calc falls
			// back to the 10200 wrapper.
			if(e!=null&&e instanceof BaseException&&!((BaseException)e).getErrorCode().startsWith("1")){
				return e;
			}else if(e==null){
				return null;
			}else{
				return getRootException(e.getCause());
			}
		}catch(Exception ex){
			ex.initCause(e);
			return null;
		}
	}
	/**
	 * 将epId,idx入栈
	 */
	private static void pushGlbVar() {
		String	epId = "";
		Integer	idx = -1;
		try {
			epId = (String)GVarContainer.getVar("ExprEpId");
			idx = (Integer)GVarContainer.getVar("ExprEpIdx");
		
			if (null ==epId || null == idx) {
				return;
			}
			TStack.push("ExprStack", epId);
			TStack.push("ExprStack", idx);
		}
		catch(Exception e) {
			// Any failure while reading or pushing, including a ClassCastException from a global
			// of the wrong type, is reported as 10201.
			throw new BaseException( "10201" ); //错误标识表达式引擎堆栈已满，无法压入新的堆栈。");
		}
		return;
	}
	
	private static void popGlbVar() {
		String	epId = "";
		Integer	idx = -1;
		try {
			// idx was pushed last by pushGlbVar, so it is popped first.
			idx = (Integer)TStack.pop("ExprStack");
			epId = (String)TStack.pop("ExprStack");
			if (null != idx) {
				GVarContainer.setVar("ExprEpIdx", idx);
			}
			if (null != epId) {
				GVarContainer.setVar("ExprEpId", epId);
			}
		}
		catch(Exception e) {
			throw new BaseException( "10202" ); //错误标识表达式引擎堆栈已空，无法弹出。");
		}
		return;
	}

	
	/**
	 * Loads the parameter and business resource pools from SysDef.WORK_DIR when they are empty,
	 * exiting with -1 on failure. It then reads a DTA name, obtains an epId for it and evaluates
	 * each entered line with index 0 until quit.
	 */
	public static void main( String[] argv ) {
			
			String	epid = null;
			
			ErrLog elog = new ErrLog();
			
			Scanner sc = new Scanner(System.in);
			sc.useDelimiter(SysDef.LINE_SP);
			PoolManager poolManager = PoolManager.getInstance();
			
			try{			
				if(poolManager.getParmPoolCount() == 0){
					poolManager.preLoadParmPool(SysDef.WORK_DIR);   
					poolManager.operParmPool();
				}
			}catch (Exception e) {
				System.out.println(SysDef.LINE_SP+"-------------------- 加载参数资源池失败 --------------------");
				e.printStackTrace();
				System.exit(-1);
			}			
			
			try{
				if(poolManager.getResPoolCount() == 0){
					poolManager.preLoadResPool(SysDef.WORK_DIR);  
					poolManager.operResPool();
				}
			}catch (Exception e) {
				System.out.println(SysDef.LINE_SP+"-------------------- 加载业务资源池失败 --------------------");
				e.printStackTrace();
				System.exit(-1);
			}
			
			String dtaName=null;
			System.out.print("DTAName> ");
			sc.useDelimiter(SysDef.LINE_SP);
			dtaName=sc.next();
		
			DtaInfo	dtaInfo = DtaInfo.getInstance();
			dtaInfo.setDtaName(dtaName);
			epid = DataPoolManager.requestEpId(1,dtaName);

			dtaInfo.setTpId(epid);					
			
			System.out.println("epid: " + epid );

			System.out.print("Expr> ");
			String strExpr = sc.next();
			while( ! strExpr.equals("quit") ) {
					try {
							Object obj = Expr.calc( strExpr, epid, 0);
							System.out.println("Expr> Result:" + obj );
					}catch(Exception e) {
						// A failing expression is logged, and the loop carries on with the next
						// line.
						e.printStackTrace(ErrLog.getExpOut());
					    elog.errlog("10000",new Object[] {"Expr.calc() error"});
					}
					System.out.print("Expr> ");
					strExpr = sc.next();
			}
			
	}	
}
