/*
 * Drives repeated operations over core subsystems. init loads the parameter and resource pools
 * from SysDef.WORK_DIR and requests two data-pool endpoint ids. Each test method then repeats one
 * operation max times and prints a completion line. The tests that pass epid rely on init having
 * run, since epid stays null until then. main runs init and then only the format test, with 10000
 * rounds.
 */
package com.seltaza.starring.test;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.esb.queue.IMessageQueue;
import com.seltaza.starring.esb.queue.support.LinkedMessageQueue;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IFormatRegister;
import com.seltaza.starring.format.support.AbstractFormatRegister;
import com.seltaza.starring.format.support.FormatParam;
import com.seltaza.starring.format.support.StandardSerialization;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.format.Format;

import java.io.UnsupportedEncodingException;

public class ModTest {
	private static String epid;
	private static String epid1;
	public static void init(){
		PoolManager poolManager = PoolManager.getInstance();
		// Each pool is preloaded before it is operated on, and the parameter pool goes first.
		poolManager.preLoadParmPool(SysDef.WORK_DIR);
		poolManager.operParmPool();
		poolManager.preLoadResPool(SysDef.WORK_DIR);
		poolManager.operResPool();
		// Both ids come from identical requests with the same name; the tests below use only epid.
		epid=DataPoolManager.requestEpId(1, "SUN_SVR_TCP");
		System.out.println("epid: "+epid);
		epid1=DataPoolManager.requestEpId(1, "SUN_SVR_TCP");
		System.out.println("epid1: "+epid1);
	}
	
	/**
	 * 数据元素池put和get操作
	 * @param max
	 */
	public static void testEPOperGetSet(int max){
		for(int i=0;i<max;i++){
			EPOper.put(epid, "__GDTA_FORMAT.__GDTA_SVCNAME", "svcid111");
			EPOper.get(epid, "__GDTA_FORMAT.__GDTA_SVCNAME");
		}
		System.out.println("执行"+max+"条数据元素put和get操作完成！！！！");
	}
	
	/**
	 * 消息队列put和get操作
	 * @param max
	 */
	public static void testLinkedMessageQueuePutItem(int max) {
		for(int i=0;i<max;i++){
			// A fresh queue is built on each pass, so every iteration covers construction plus one
			// put and one get.
			IMessageQueue<String> queue=new LinkedMessageQueue<String>(5, max);
			queue.putItem(i+"", 1, -1L, "D"+i);
			queue.getItem(1, -1L);
		}
		System.out.println("执行"+max+"条队列put和get操作完成！！！！");
	}
	
	public static void testCalc(int max) {
		for(int i=0;i<max;i++){
			    // The four arithmetic calls pass "1" as the id, while the UPPER call uses epid
			    // from init.
			    Expr.calc("111+222", "1", 0);
			    Expr.calc("2324-11234", "1", 0);
			    Expr.calc("21234*21234", "1", 0);
			    Expr.calc("424523/452", "1", 0);
			    Expr.calc("UPPER(\"hello\")", epid, 0);
		}
		
		System.out.println("执行"+max+"条表达式处理操作完成！！！！");
	}
	
	public static void testFormat(int max){
		IFormatRegister formatRegister = new AbstractFormatRegister();
		DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, "SUN_SVR_TCP");
		String buf="11111111222222111111333333333333333333334444455555555555555555555555555555555555555555555555555555555555555555555555555555555";
		try {
			byte[] bytes=buf.getBytes("UTF8");
			
			for(int i=0;i<max;i++){
				FormatParam formatParam = new FormatParam();
				formatParam.setFormatRegister(formatRegister);
				formatParam.setEpId(epid);
				
				formatParam.setFormat((Format) PoolOperate.getResData(PoolOperate.FORMAT, "FMT_PUB1_HEAD"));
				formatParam.setGroupId(0);
				formatParam.setFormatName("FMT_PUB1_HEAD");
				formatParam.setSerialization(new StandardSerialization());
				// This parses bytes into the data pool under epid, then builds a new buffer that
				// replaces bytes. From the second pass on, the input is therefore the output of
				// the previous build.
				formatRegister.getFormat(formatParam).IOFParseFmt(bytes, 0, bytes.length, formatParam);
				formatParam.setFormatName("FMT_PUB1_HEAD");
				bytes = formatRegister.getFormat(formatParam).IOFBuildFmt(formatParam);
			}
			System.out.println("执行"+max+"条报文模块解析组织处理操作完成！！！！");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] arg) {
		init();
		testFormat(10000);
	}
}
