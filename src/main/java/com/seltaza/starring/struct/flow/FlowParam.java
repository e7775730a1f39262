/*
 * Holds the top-level flow of a transaction, an ordered list of Part blocks plus an optional catch
 * block, and the tables that let getInstance create the right Part subclass from a numeric type
 * code. PART_TYPE turns an upper-case type name into its code, and PART_TYPE_NAME turns a code
 * into the mixed-case stem of a class name. Both maps are filled once in the static initializer,
 * before any caller can read them. The item list and catch block are stored by reference, with no
 * checks.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 业务服务测试平台系统
 * 交易流程参数
 *
 */

public class FlowParam implements Serializable,Cloneable,IResData
{
	/**
	 * Kept fixed so that files written with ObjectOutputStream still read back after compatible
	 * changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	// 业务参数列表
	private ArrayList<Part>	 itemList;

	// 处理流程主体类型：Computation、DataBase、ExtComm、SubSvrLogic、File、Cmd、
	//                If、ElseIf、Else、Switch、Case、Default、While、RepeatUntil、Container、
	//                Catch、Throw、Exit、Event、ChkItemTab、OutItemTab 
	public static final int			 COMPUTATION			  = 1;
	/**
	 * These codes differ from the like-named constants in Part: DATABASE is 2 here but 4 there,
	 * and WHILE is 10 here but 13 there. A code passed to getInstance must come from this class's
	 * numbering.
	 */
	public static final int			 DATABASE				  = 2;
	public static final int			 EXTCOMM				  = 3;
	public static final int			 SUBSVRLOGIC			  = 4;
	public static final int			 FILE					  = 5;
	public static final int			 CMD					  = 6;
	public static final int			 IF						  = 7;
	public static final int			 ELSEIF					  = 8;
	public static final int			 ELSE					  = 9;
	public static final int			 WHILE					  = 10;
	public static final int			 REPEATUNTIL			  = 11;
	public static final int			 SWITCH					  = 12;
	public static final int			 CASE					  = 13;
	public static final int			 DEFAULT				  = 14;
	public static final int			 CONTAINER				  = 15;
	public static final int			 CATCH					  = 16;
	public static final int			 THROW					  = 17;
	public static final int			 EXIT					  = 18;
	public static final int			 EVENT					  = 19;
	public static final int			 CHKITEMTAB				  = 20;
	public static final int			 OUTITEMTAB				  = 21;

	/**
	 * 异常处理块
	 */
	public CatchPart 				 catchPart = null;
	
	public static final String BEFORE = "before";

	public static final String SUCCESS = "success";

	public static final String FAIL = "fail";
	
	/**
	 * 关键字「执行出错或退出时的返回码」
	 * EXIT_CODE
	 */
	public static final String EXIT_CODE = "EXIT_CODE";
	
	

	/**
	 * Keyed by the upper-case name, so "WHILE" gives 10. Lookups are case-sensitive, so "While"
	 * gives null.
	 */
	public static final Map<String,Integer> PART_TYPE = new HashMap<String,Integer>();
	
	/**
	 * Gives the stem of a Part class name: 19 gives "Event" and so the class EventPart. Spelling
	 * and case must match the class names exactly, because getInstance builds the class name from
	 * these values.
	 */
	public static final Map<Integer,String> PART_TYPE_NAME;
	
	// 初始化交易服务类型名称映射Map KEY - VALUE
	static
	{
		// Both maps cover the same 21 codes, 1 through 21, so every name found in PART_TYPE has an
		// entry in PART_TYPE_NAME.
		PART_TYPE.put ("COMPUTATION",COMPUTATION);
		PART_TYPE.put ("DATABASE",DATABASE);
		PART_TYPE.put ("EXTCOMM",EXTCOMM);
		PART_TYPE.put ("SUBSVRLOGIC",SUBSVRLOGIC);
		PART_TYPE.put ("FILE",FILE);
		PART_TYPE.put ("CMD",CMD);
		PART_TYPE.put ("IF",IF);
		PART_TYPE.put ("ELSEIF",ELSEIF);
		PART_TYPE.put ("ELSE",ELSE);
		PART_TYPE.put ("WHILE",WHILE);
		PART_TYPE.put ("REPEATUNTIL",REPEATUNTIL);
		PART_TYPE.put ("SWITCH",SWITCH);
		PART_TYPE.put ("CASE",CASE);
		PART_TYPE.put ("DEFAULT",DEFAULT);
		PART_TYPE.put ("CONTAINER",CONTAINER);
		PART_TYPE.put ("CATCH",CATCH);
		PART_TYPE.put ("THROW",THROW);
		PART_TYPE.put ("EXIT",EXIT);
		PART_TYPE.put ("EVENT",EVENT);
		PART_TYPE.put ("CHKITEMTAB",CHKITEMTAB);
		PART_TYPE.put ("OUTITEMTAB",OUTITEMTAB);
		
		PART_TYPE_NAME = new HashMap<Integer, String>();

		PART_TYPE_NAME.put (CASE,"Case");
		PART_TYPE_NAME.put (CATCH,"Catch");
		PART_TYPE_NAME.put (CMD,"Cmd");
		PART_TYPE_NAME.put (COMPUTATION,"Computation");
		PART_TYPE_NAME.put (CONTAINER,"Container");
		PART_TYPE_NAME.put (DATABASE,"DataBase");
		PART_TYPE_NAME.put (DEFAULT,"Default");
		PART_TYPE_NAME.put (ELSEIF,"ElseIf");
		PART_TYPE_NAME.put (ELSE,"Else");
		PART_TYPE_NAME.put (EXTCOMM,"ExtComm");
		PART_TYPE_NAME.put (FILE,"File");
		PART_TYPE_NAME.put (IF,"If");
		PART_TYPE_NAME.put (REPEATUNTIL,"RepeatUntil");
		PART_TYPE_NAME.put (SUBSVRLOGIC,"SubSvrLogic");
		PART_TYPE_NAME.put (SWITCH,"Switch");
		PART_TYPE_NAME.put (THROW,"Throw");
		PART_TYPE_NAME.put (WHILE,"While");
		PART_TYPE_NAME.put (EXIT,"Exit");
		PART_TYPE_NAME.put (EVENT,"Event");
		PART_TYPE_NAME.put (CHKITEMTAB,"ChkItemTab");
		PART_TYPE_NAME.put (OUTITEMTAB,"OutItemTab");
	}


	
	/**
	 * Returns the stored list itself, so changes made through it alter this flow. It is null until
	 * setItemList is called.
	 */
	public ArrayList<Part> getItemList()
	{
		return this.itemList;
	}
	
	public void setItemList(ArrayList<Part> itemList)
	{
		this.itemList=itemList;
	}
	
	
	public CatchPart getCatchPart()
	{
		return this.catchPart;
	}
	
	/**
	 * Writes the same public field that other code may also assign directly.
	 */
	public void setCatchPart(CatchPart catchPart)
	{
		this.catchPart=catchPart;
	}
	



	@Override
	public void print ()
	{

	}

	@Override
	public String getName ()
	{
		return null;
	}

	@Override
	public Object objectClone ()
	{
		return null;
	}

	@Override
	public String toXML ()
	{
		return null;
	}


	/**
	 * 根据Part类型获取子处理块操作类
	 */
	public static Part getInstance(int type)
	{
		String typeName = null;
		Part part = null;
		String className =null;
	
		// An unmapped code such as 0 or 22 gives null here, and the class name then ends in
		// "nullPart". That lookup normally fails, and the method returns null.
		typeName = PART_TYPE_NAME.get (type);

		// Example: type 7 maps to "If" and loads com.seltaza.starring.struct.flow.IfPart. Each
		// mapped class must sit in this package and have an accessible no-argument constructor.
		className = "com.seltaza.starring.struct.flow."+typeName+"Part";

		try
		{
			Class class01 =Class.forName(className);
			// The cast is not checked at compile time. A loaded class that is not a Part subclass
			// throws ClassCastException, which is not caught here.
			part = (Part)class01.newInstance ();
		}
		catch (ClassNotFoundException cnfex)
		{
			// Each of the three failures is only printed, so callers must check the result for
			// null.
			cnfex.printStackTrace ();
		}
		catch (InstantiationException iex)
		{
			iex.printStackTrace ();
		}
		catch (IllegalAccessException iaex)
		{
			iaex.printStackTrace ();
		}

		// Nothing here calls setType, so callers set the type on the new part themselves if they
		// need it.
		return part;
	}
	
	
}
