/*
 * Defines integer code constants, fixed file and directory names, and lookup maps that turn
 * configuration keywords such as "SYNC" or "HTTPS" into those codes. Each map is filled by a
 * static block when the class initializes. Many of those blocks read int constants declared
 * further down, which still gives the right values because each constant is a compile-time
 * constant inlined by the compiler. Many maps carry an empty-string key as a default, so a blank
 * attribute resolves to a code while an unknown or differently cased keyword resolves to null.
 * Code values repeat across families (1 stands for STRING, BUF, REQUEST and more), so a code only
 * has meaning next to the map or constant group it came from.
 */
package com.seltaza.starring.respool;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static, so values are read as SystemParameter.NAME and no instance holds any
 * state.
 */
public class SystemParameter {
	/**
	 * 数据字典域 数据类型定义
	 */	
	public static final int DNULL =-1 ;
	/**
	 * Codes run without gaps from DNULL -1 to DBOOLEAN 11. The tables below use these constants by
	 * name, so their keys follow any renumbering, but two constants given one number would collide
	 * as keys in OPER_TYPE and DATADICT_UN_DATA_TYPE, and the later put would win.
	 */
	public static final int DVOID=0 ;
	public static final int DSTRING =1 ;
	public static final int DSHORT=2 ;
	public static final int DINT=3 ;
	public static final int DLONG =4 ;
	public static final int DFLOAT =5 ;
	public static final int DDOUBLE =6 ;
	public static final int DBINARY =7 ;
	public static final int DANYVALUE =8 ;
	public static final int DCHAR =9 ;
	public static final int DPOINTER =10 ;
	public static final int DBOOLEAN=11 ;
	
	/**
	 * 资源池片段缓存域类型
	 */
	public static final int STRING =1 ;
	/**
	 * These carry the same numbers as the matching D constants (STRING 1 equals DSTRING 1, BOOLEAN
	 * 11 equals DBOOLEAN 11), so a code from either group names the same type; this group has no
	 * names for -1, 0, 8, 9 or 10.
	 */
	public static final int SHORT =2 ;
	public static final int INT =3 ;
	public static final int LONG =4 ;
	public static final int FLOAT =5 ;
	public static final int DOUBLE =6 ;
	public static final int BINARY =7 ;
	public static final int BOOLEAN =11;
	
	/**
	 * 系统公共常量
	 */
		
	/**
	 * 工程路径常量
	 */
	public static final String ETC_PATH = "etc";
	/**
	 * These are bare names with no separator characters; on a case-sensitive file system "Logic",
	 * "COMM" and "BUSI" only match folders written with exactly these capitals.
	 */
	public static final String SRC_PATH = "src";
	public static final String LIB_PATH = "lib";
	public static final String THB_PATH = "thirdlib";
	public static final String CFG_PATH = "config";
	public static final String VER_PATH = "ver";
	public static final String USR_PATH = "usr";
	public static final String TASK_PATH = "task";
	public static final String Logic_PATH = "Logic";
	public static final String COMM_PATH = "COMM";
	public static final String BUSI_PATH = "BUSI";
	public static final String DATASOURCEBEAN_PATH = "DataSourceBean";
	
	/**
	 * 工程文件
	 */
	public static final String PROJ_FILE = "Project.xml";
	/**
	 * Each file name includes its extension; PROJ_BAK_FILE shares the base name of PROJ_FILE with
	 * the extension .bak.
	 */
	public static final String USR_FILE = "usr.xml";
	public static final String Logic_FILE = "Logic.txt";
	public static final String DTAP_FILE ="DtaParm.xml"; //协议参数
	public static final String INDTA_FILE ="InDta.xml"; //内定交易
	public static final String SERV_FILE = "Service.xml"; //服务交易
	public static final String PROJ_BAK_FILE = "Project.bak";
	public static final String ESADMIN_FILE = "ESAdmin.xml";
	public static final String MANAGEINFO_FILE = "ManageInfo.xml";
	
	/**
	 * 版本文件
	 */
	public static final String VERSION_PATH = "VERSION";
	public static final String ESADMIN_PATH = "ESAdmin";
	public static final String BACKUP_PATH = "backup";
	/**
	 * "version" differs from VERSION_PATH "VERSION" only in case, so on a case-insensitive file
	 * system both constants name the same directory.
	 */
	public static final String LOWVERSION_PATH = "version";
	public static final String HISTORY_PATH = "history";
	public static final String HISTORY_FILE ="history.properties";
	public static final String RES_VERSION_FILE = "res.properties";
	public static final String PARM_VERSION_FILE = "param.properties";
	public static final String RUN_TIME_FILE = "runtime.properties";
	/**
	 * Unlike the names above, this is a key string and not a path element.
	 */
	public static final String CURR_VER_KEY = "currVersion";	
	
	/*
	 * 资源池信息
	 */
	public static final String ENUM_FILE = "Enum.xml";
	/**
	 * These resource-pool file names follow the same rule as the project files: base name plus
	 * extension, matched case-sensitively where the file system is.
	 */
	public static final String DATA_CACHE_FILE = "DataCache.xml";
	public static final String ALATASK_FILE="AlaTask.xml"; //领域Task
	public static final String ASYEXPRPOOL_FILE="AsyExprPool.xml"; //异步表达式池
	
	/**
	 * 数据字典
	 */
	public static final Map<String, Integer> DATADICT_DATA_TYPE =new  HashMap<>();
	/**
	 * A blank final, so the static block below must assign it exactly once; leaving out that
	 * assignment, or assigning it twice, is a compile error.
	 */
	public static final Map<Integer, String> DATADICT_UN_DATA_TYPE;
	static{
		// Eight type names are mapped. NULL, VOID, ANYVALUE, CHAR and POINTER have codes but no
		// name here, so get returns null for them and for any other spelling, since keys are case
		// sensitive: "INT" gives 3, "int" gives null, and unboxing that null into an int throws
		// NullPointerException.
		DATADICT_DATA_TYPE.put("STRING", SystemParameter.DSTRING);
		DATADICT_DATA_TYPE.put("SHORT", SystemParameter.DSHORT);
		DATADICT_DATA_TYPE.put("INT", SystemParameter.DINT);
		DATADICT_DATA_TYPE.put("LONG", SystemParameter.DLONG);
		DATADICT_DATA_TYPE.put("BINARY", SystemParameter.DBINARY);
		DATADICT_DATA_TYPE.put("DOUBLE", SystemParameter.DDOUBLE);
		DATADICT_DATA_TYPE.put("FLOAT", SystemParameter.DFLOAT);
		DATADICT_DATA_TYPE.put("BOOLEAN", SystemParameter.DBOOLEAN);
		// Holds the exact inverse of the eight entries above, so a round trip of name to code to
		// name returns the same name, for example "LONG" to 4 to "LONG"; any new type must be
		// added to both maps to keep that true.
		DATADICT_UN_DATA_TYPE = new HashMap<>();
		DATADICT_UN_DATA_TYPE.put(SystemParameter.DSTRING,"STRING");
		DATADICT_UN_DATA_TYPE.put(SystemParameter.DSHORT,"SHORT");
		DATADICT_UN_DATA_TYPE.put(SystemParameter.DINT,"INT");
		DATADICT_UN_DATA_TYPE.put(SystemParameter.DLONG,"LONG");
		DATADICT_UN_DATA_TYPE.put(SystemParameter.DBINARY,"BINARY");
		DATADICT_UN_DATA_TYPE.put(SystemParameter.DDOUBLE,"DOUBLE");
		DATADICT_UN_DATA_TYPE.put(SystemParameter.DFLOAT,"FLOAT");
		DATADICT_UN_DATA_TYPE.put(SystemParameter.DBOOLEAN,"BOOLEAN");
	}
	
	/*
	 *复制处理中用到 
	 */
		public final static Hashtable OPER_TYPE =  new Hashtable();
		static{
			// Keys are the decimal strings of the D codes, not Integer objects. A lookup must pass
			// "3" (or Integer.toString(DINT)) to get "IntOper", and passing the Integer 3 finds
			// nothing. Every code from -1 to 11 has an entry. The table is a raw Hashtable, so get
			// returns Object and the caller must cast, and get(null) throws NullPointerException.
			OPER_TYPE.put(Integer.toString(SystemParameter.DSTRING),"StringOper");
			OPER_TYPE.put(Integer.toString(SystemParameter.DSHORT),"ShortOper");
			OPER_TYPE.put(Integer.toString(SystemParameter.DINT),"IntOper");
			OPER_TYPE.put(Integer.toString(SystemParameter.DLONG),"LongOper");
			OPER_TYPE.put(Integer.toString(SystemParameter.DFLOAT),"FloatOper");
			OPER_TYPE.put(Integer.toString(SystemParameter.DDOUBLE),"DoubleOper");
		
			OPER_TYPE.put(Integer.toString(SystemParameter.DBINARY),"BinaryOper");
			
			OPER_TYPE.put(Integer.toString(SystemParameter.DCHAR),"CharOper");
			
			//仅支持 浅度复制
			OPER_TYPE.put(Integer.toString(SystemParameter.DNULL),"ObjectOper");
			// Four codes (NULL -1, VOID 0, ANYVALUE 8, POINTER 10) share "ObjectOper"; the key for
			// DNULL is the string "-1" with its minus sign.
			OPER_TYPE.put(Integer.toString(SystemParameter.DVOID),"ObjectOper");
			OPER_TYPE.put(Integer.toString(SystemParameter.DANYVALUE),"ObjectOper");
			OPER_TYPE.put(Integer.toString(SystemParameter.DPOINTER),"ObjectOper");
			// DBOOLEAN gets its own "BooleanOper" instead of the shared "ObjectOper" of the four
			// entries above it.
			OPER_TYPE.put(Integer.toString(SystemParameter.DBOOLEAN),"BooleanOper");
		}
		
		/**
		 * 数据元
		 */
		public static final int ELEM_XML_TYPE_SYS_CONST=1 ;
		public static final int ELEM_XML_TYPE_SYS_VAR =2 ;
		public static final int ELEM_XML_TYPE_APP_CONST=3 ;
		public static final int ELEM_XML_TYPE_APP_VAR=4 ;
		/**
		 * A plain HashMap, so get(null) returns null rather than throwing.
		 */
		public static final Map<String, Integer> ELEM_XML_TYPE =new  HashMap<>();
		static{
			// Each of the four keywords maps to its own code, 1 to 4.
			ELEM_XML_TYPE.put("SYS_CONST", SystemParameter.ELEM_XML_TYPE_SYS_CONST); //系统常量
			ELEM_XML_TYPE.put("SYS_VAR", SystemParameter.ELEM_XML_TYPE_SYS_VAR); //系统变量
			ELEM_XML_TYPE.put("APP_CONST", SystemParameter.ELEM_XML_TYPE_APP_CONST); //应用常量
			ELEM_XML_TYPE.put("APP_VAR", SystemParameter.ELEM_XML_TYPE_APP_VAR); //应用变量
			ELEM_XML_TYPE.put("", SystemParameter.ELEM_XML_TYPE_APP_VAR); //默认值
			
			// YES and NO are aliases onto existing codes: "YES" resolves like "APP_CONST" to 3,
			// and "NO", like "APP_VAR" and the empty string, to 4, so no alias reaches the SYS
			// codes 1 or 2.
			ELEM_XML_TYPE.put("YES", SystemParameter.ELEM_XML_TYPE_APP_CONST);
			ELEM_XML_TYPE.put("NO", SystemParameter.ELEM_XML_TYPE_APP_VAR);
		}
		public static final int ELEM_TYPE_STRUCT = 1 ;
		public static final int ELEM_TYPE_FIELD = 2 ;
		/**
		 * A blank value falls back to STRUCT 1, while an unrecognised word such as lowercase
		 * "field" returns null.
		 */
		public static final Map<String, Integer> ELEM_DATA_TYPE =new  HashMap<>();
		static{
			ELEM_DATA_TYPE.put("STRUCT",SystemParameter.ELEM_TYPE_STRUCT );
			ELEM_DATA_TYPE.put("FIELD",SystemParameter.ELEM_TYPE_FIELD );
			ELEM_DATA_TYPE.put("",SystemParameter.ELEM_TYPE_STRUCT ); //默认值
			
		}
		public static final int ELEM_NODETYPE_NODE = 1 ;
		public static final int ELEM_NODETYPE_ATT = 2 ;
		/**
		 * This follows the same pattern: "NODE" 1, "ATT" 2, and a blank value resolves to NODE.
		 */
		public static final Map<String, Integer> ELEM_ITEM_NODETYPE =new  HashMap<>();
		static{
			ELEM_ITEM_NODETYPE.put("NODE",SystemParameter.ELEM_NODETYPE_NODE );
			ELEM_ITEM_NODETYPE.put("ATT",SystemParameter.ELEM_NODETYPE_ATT );
			ELEM_ITEM_NODETYPE.put("",SystemParameter.ELEM_NODETYPE_NODE ); //默认值
		}
		
		public static final int ELEM_ITEMTYPE_DATAELEM=1 ;
		public static final int ELEM_ITEMTYPE_DATADICT=2 ;
		public static final int ELEM_ITEMTYPE_ABSTRACT=3 ;
		public static final int ELEM_ITEMTYPE_ENUMELEM=4 ;
		/**
		 * Unlike the three maps above, this one has no empty-string entry, so a blank item type
		 * returns null instead of a default.
		 */
		public static final Map<String, Integer> ELEM_ITEM_TYPE =new  HashMap<>();
		static{
			ELEM_ITEM_TYPE.put("DATAELEM", SystemParameter.ELEM_ITEMTYPE_DATAELEM);
			ELEM_ITEM_TYPE.put("DATADICT", SystemParameter.ELEM_ITEMTYPE_DATADICT);
			ELEM_ITEM_TYPE.put("ABSTRACT", SystemParameter.ELEM_ITEMTYPE_ABSTRACT);
			ELEM_ITEM_TYPE.put("ENUMELEM", SystemParameter.ELEM_ITEMTYPE_ENUMELEM);
		}
		
		/**
		 *格式化解析器
		 */
		//格式转化模块 
		public static final Map<String, Integer> FORMAT_XML_PARSE =new  HashMap<>();
		static{
			// One map serves three attribute families whose codes overlap: "BUF", "STRING" and
			// "DYN" all give 1, and "FILE", "XML" and "STATIC" all give 2, so a result only means
			// something for the attribute the word was read from.
			FORMAT_XML_PARSE.put("BUF",SystemParameter.FORMAT_IOTYPE_BUF );
			FORMAT_XML_PARSE.put("FILE",SystemParameter.FORMAT_IOTYPE_FILE );
			
			FORMAT_XML_PARSE.put("STRING",SystemParameter.FORMAT_FMTTYPE_STRING );
			FORMAT_XML_PARSE.put("XML",SystemParameter.FORMAT_FMTTYPE_XML );
			FORMAT_XML_PARSE.put("SIGN",SystemParameter.FORMAT_FMTTYPE_SIGN );
			FORMAT_XML_PARSE.put("JSON",SystemParameter.FORMAT_FMTTYPE_JSON );
			FORMAT_XML_PARSE.put("SOAP",SystemParameter.FORMAT_FMTTYPE_SOAP );
			
			FORMAT_XML_PARSE.put("DYN",SystemParameter.FORMAT_BITMAPTYPE_DYN );
			FORMAT_XML_PARSE.put("STATIC",SystemParameter.FORMAT_BITMAPTYPE_STATIC );
			FORMAT_XML_PARSE.put("",3 );
			
			FORMAT_XML_PARSE.put("",1 );//默认值
			
		}
		/**
		 * Declared after the static block that reads them; the map still receives these numbers
		 * because each constant is inlined at compile time, and that would stop holding if an
		 * initializer became a non-constant expression such as a method call.
		 */
		public static final int FORMAT_IOTYPE_BUF=1 ;
		public static final int FORMAT_IOTYPE_FILE=2 ;
		public static final int FORMAT_FMTTYPE_STRING=1 ;
		public static final int FORMAT_FMTTYPE_XML=2 ;
		public static final int FORMAT_FMTTYPE_SIGN=3 ;
		public static final int FORMAT_FMTTYPE_JSON=4 ;
		public static final int FORMAT_FMTTYPE_SOAP=5 ;
		public static final int FORMAT_BITMAPTYPE_DYN=1 ;
		public static final int FORMAT_BITMAPTYPE_STATIC=2 ;
		public static final int FORMAT_BITMAPTYPE_EMPTY=3 ;
		
		public static final Map<String, Integer> FORMAT_ITEM_PARSE =new  HashMap<>();
		static{
			// Item kinds and alignments share this map with overlapping codes: "ITEM" and "NO"
			// both give 1, and "EXPR" and "RIGHT" both give 3. There is no empty-string default,
			// so a blank value returns null.
			FORMAT_ITEM_PARSE.put("ITEM",SystemParameter.FORMAT_ITEMTYPE_ITEM );
			FORMAT_ITEM_PARSE.put("FMT",SystemParameter.FORMAT_ITEMTYPE_FMT );
			FORMAT_ITEM_PARSE.put("EXPR",SystemParameter.FORMAT_ITEMTYPE_EXPR );
			
			FORMAT_ITEM_PARSE.put("NO",SystemParameter.FORMAT_ITEMADJ_NO );
			FORMAT_ITEM_PARSE.put("LEFT",SystemParameter.FORMAT_ITEMADJ_LEFT );
			FORMAT_ITEM_PARSE.put("RIGHT",SystemParameter.FORMAT_ITEMADJ_RIGHT );
		}
		public static final int FORMAT_ITEMTYPE_ITEM=1 ;
		public static final int FORMAT_ITEMTYPE_FMT=2 ;
		public static final int FORMAT_ITEMTYPE_EXPR=3 ;
		/**
		 * These use the same numbering as SIGN_ITEMADJ further down (NO 1, LEFT 2, RIGHT 3).
		 */
		public static final int FORMAT_ITEMADJ_NO=1 ;
		public static final int FORMAT_ITEMADJ_LEFT=2 ;
		public static final int FORMAT_ITEMADJ_RIGHT=3 ;
		
		/**
		 * 路由节点参数域
		 * DestType=DTA时，EntrName表示服务编号，EntrPath参数无效
		 * DstType=ALA时，EntrName表示领域MCI注册名，EntrPath参数无效
		 * DstType=NODE时，EntrName表示路由节点编号，EntrPath参数无效
		 * DstType=OUT时，EntrName表示网关编号，EntrPath参数有效，表示网关对应外部连接参数组
		 * DstType=LINK时，EntrName表示网关编号，表示网关对应内部LINK服务参数
		 */
		public static final Map<String, Integer> ROUTE_RULETYPE =new ConcurrentHashMap<>();
		static{
			// ConcurrentHashMap rejects null keys, so get(null) here throws NullPointerException,
			// where the HashMap tables above return null. Only the exact words REQUEST and RESPOND
			// resolve, and there is no blank default.
			ROUTE_RULETYPE.put("REQUEST",SystemParameter.ROUTE_RULE_REQUEST );
			ROUTE_RULETYPE.put("RESPOND",SystemParameter.ROUTE_RULE_RESPOND );
		}
		public static final int ROUTE_RULE_REQUEST=1 ;
		public static final int ROUTE_RULE_RESPOND=2 ;
		public static final Map<String, Integer> ROUTE_ENTR_DSTTYPE =new ConcurrentHashMap<>();
		static{
			// The five destination kinds are numbered 1 to 5 in the order the comment above lists
			// them. With no default entry, a blank or misspelled DstType returns null.
			ROUTE_ENTR_DSTTYPE.put("DTA",SystemParameter.ROUTE_ENTR_DTA );
			ROUTE_ENTR_DSTTYPE.put("ALA",SystemParameter.ROUTE_ENTR_ALA );
			ROUTE_ENTR_DSTTYPE.put("NODE",SystemParameter.ROUTE_ENTR_NODE );
			ROUTE_ENTR_DSTTYPE.put("OUT",SystemParameter.ROUTE_ENTR_OUT );
			ROUTE_ENTR_DSTTYPE.put("LINK",SystemParameter.ROUTE_ENTR_LINK );
		}
		public static final int ROUTE_ENTR_DTA=1 ;
		public static final int ROUTE_ENTR_ALA=2 ;
		public static final int ROUTE_ENTR_NODE=3 ;
		public static final int ROUTE_ENTR_OUT=4 ;
		public static final int ROUTE_ENTR_LINK=5 ;
		
		/**
		 * 通讯参数域
		 */
		public static final Map<String, Integer> DTAPARM_CONSTYPE =new ConcurrentHashMap<>();
		static{
			// The codes are 1, 2, 4, 5 and 6. No keyword maps to 3, so these values cannot be
			// treated as a contiguous range.
			DTAPARM_CONSTYPE.put("SOURCE",SystemParameter.DTAPARM_CONSTYPE_SOUR );
			DTAPARM_CONSTYPE.put("DESTINATION",SystemParameter.DTAPARM_CONSTYPE_DES );
			DTAPARM_CONSTYPE.put("INPOINT",SystemParameter.DTAPARM_CONSTYPE_INPOINT );
			
			DTAPARM_CONSTYPE.put("OUTPOINT",SystemParameter.DTAPARM_CONSTYPE_OUTPOINT );
			DTAPARM_CONSTYPE.put("LINK",SystemParameter.DTAPARM_CONSTYPE_LINK );
		}
		public static final int DTAPARM_CONSTYPE_SOUR=1 ;
		public static final int DTAPARM_CONSTYPE_DES=2 ;
		public static final int DTAPARM_CONSTYPE_INPOINT=4 ;
		public static final int DTAPARM_CONSTYPE_OUTPOINT=5 ;
		public static final int DTAPARM_CONSTYPE_LINK = 6;
		public static final Map<String, Integer> DTAPARM_ROLETYPE =new ConcurrentHashMap<>();
		static{
			// REQUEST and RESPOND get the same 1 and 2 as ROUTE_RULETYPE, and LINK adds 3.
			DTAPARM_ROLETYPE.put("REQUEST",SystemParameter.DTAPARM_ROLETYPE_REQ );
			DTAPARM_ROLETYPE.put("RESPOND",SystemParameter.DTAPARM_ROLETYPE_RSP );
			DTAPARM_ROLETYPE.put("LINK",SystemParameter.DTAPARM_ROLETYPE_LINK );
		}
		public static final int DTAPARM_ROLETYPE_REQ=1 ;
		public static final int DTAPARM_ROLETYPE_RSP=2 ;
		public static final int DTAPARM_ROLETYPE_LINK=3 ;
		public static final Map<String, Integer> DTAPARM_CNCTTYPE =new ConcurrentHashMap<>();
		static{
			// Here "SHORT" and "LONG" are connection kinds giving 1 and 2, while
			// DATADICT_DATA_TYPE maps the same words to 2 and 4, so the map must match the
			// attribute being read.
			DTAPARM_CNCTTYPE.put("SHORT",SystemParameter.DTAPARM_CNCTTYPE_SHORT );
			DTAPARM_CNCTTYPE.put("LONG",SystemParameter.DTAPARM_CNCTTYPE_LONG );
		}
		public static final int DTAPARM_CNCTTYPE_SHORT=1 ;
		public static final int DTAPARM_CNCTTYPE_LONG=2 ;
		
		public static final Map<String, Integer> DTAPARM_COMTYPE =new ConcurrentHashMap<>();
		static{
			// Keys are single uppercase letters; a lowercase "s" returns null.
			DTAPARM_COMTYPE.put("S",SystemParameter.DTAPARM_COMTYPE_S );
			DTAPARM_COMTYPE.put("C",SystemParameter.DTAPARM_COMTYPE_C );
			DTAPARM_COMTYPE.put("L",SystemParameter.DTAPARM_COMTYPE_L );
		}
		public static final int DTAPARM_COMTYPE_S=1 ;
		public static final int DTAPARM_COMTYPE_C=2 ;
		public static final int DTAPARM_COMTYPE_L=3 ;
		public static final Map<String, Integer> DTAPARAM_PROTOCOLTYPE =new ConcurrentHashMap<>();
		public static final Map<Integer, String> DTAPARAM_UNPROTOCOLTYPE =new ConcurrentHashMap<>();
		static{
			
			// The forward map holds 21 keys: twenty protocol names plus the empty string, which
			// resolves to XML 1. Keys are case sensitive, so "Http" returns null.
			DTAPARAM_PROTOCOLTYPE.put("XML",SystemParameter.DTAPARAM_PROTOCOLTYPE_XML );
			DTAPARAM_PROTOCOLTYPE.put("JSON",SystemParameter.DTAPARAM_PROTOCOLTYPE_JSON );
			DTAPARAM_PROTOCOLTYPE.put("WEBSERVICE",SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService );			
			DTAPARAM_PROTOCOLTYPE.put("POST",SystemParameter.DTAPARAM_PROTOCOLTYPE_POST );
			DTAPARAM_PROTOCOLTYPE.put("TCP",SystemParameter.DTAPARAM_PROTOCOLTYPE_TCP );
			DTAPARAM_PROTOCOLTYPE.put("HTTP",SystemParameter.DTAPARAM_PROTOCOLTYPE_HTTP );
			DTAPARAM_PROTOCOLTYPE.put("TUXDO",SystemParameter.DTAPARAM_PROTOCOLTYPE_TUXDO );
			DTAPARAM_PROTOCOLTYPE.put("MQ",SystemParameter.DTAPARAM_PROTOCOLTYPE_MQ );
			DTAPARAM_PROTOCOLTYPE.put("HTTPS",SystemParameter.DTAPARAM_PROTOCOLTYPE_HTTPS );
			DTAPARAM_PROTOCOLTYPE.put("JMS",SystemParameter.DTAPARAM_PROTOCOLTYPE_JMS );
			DTAPARAM_PROTOCOLTYPE.put("RABBITMQ",SystemParameter.DTAPARAM_PROTOCOLTYPE_RABBITMQ );
			DTAPARAM_PROTOCOLTYPE.put("DUBBOX",SystemParameter.DTAPARAM_PROTCOLTYPE_DUBBOX );
			DTAPARAM_PROTOCOLTYPE.put("CSE",SystemParameter.DTAPARAM_PROTCOLTYPE_CSE );
			DTAPARAM_PROTOCOLTYPE.put("LINK",SystemParameter.DTAPARAM_PROTCOLTYPE_LINK );	
			DTAPARAM_PROTOCOLTYPE.put("HTTPGET",SystemParameter.DTAPARAM_PROTCOLTYPE_HTTPGET );	
			DTAPARAM_PROTOCOLTYPE.put("HTTPSGET",SystemParameter.DTAPARAM_PROTCOLTYPE_HTTPSGET );	
			DTAPARAM_PROTOCOLTYPE.put("GET",SystemParameter.DTAPARAM_PROTCOLTYPE_GET );	
			DTAPARAM_PROTOCOLTYPE.put("RPC",SystemParameter.DTAPARAM_PROTOCOLTYPE_RPC );
			DTAPARAM_PROTOCOLTYPE.put("TLQ",SystemParameter.DTAPARAM_PROTOCOLTYPE_TLQ );
			DTAPARAM_PROTOCOLTYPE.put("",SystemParameter.DTAPARAM_PROTOCOLTYPE_XML );
			DTAPARAM_PROTOCOLTYPE.put("SPRINGCLOUD",SystemParameter.DTAPARAM_PROTOCOLTYPE_SPRINGCLOUD );
			
			// This uses literal numbers rather than the constants below, so renumbering a constant
			// leaves this table as it is, and the two maps would then disagree. As written, each
			// of the twenty names survives a round trip, for example "HTTPGET" to 14 to "HTTPGET".
			DTAPARAM_UNPROTOCOLTYPE.put(1,"XML");
			DTAPARAM_UNPROTOCOLTYPE.put(2,"JSON");
			DTAPARAM_UNPROTOCOLTYPE.put(3,"WEBSERVICE");			
			DTAPARAM_UNPROTOCOLTYPE.put(4,"POST");
			DTAPARAM_UNPROTOCOLTYPE.put(5,"TCP");
			DTAPARAM_UNPROTOCOLTYPE.put(6,"HTTP");
			DTAPARAM_UNPROTOCOLTYPE.put(7,"TUXDO");
			DTAPARAM_UNPROTOCOLTYPE.put(8,"MQ");
			DTAPARAM_UNPROTOCOLTYPE.put(9,"HTTPS");
			DTAPARAM_UNPROTOCOLTYPE.put(10,"JMS");
			DTAPARAM_UNPROTOCOLTYPE.put(11,"RABBITMQ");
			DTAPARAM_UNPROTOCOLTYPE.put(12,"DUBBOX");
			DTAPARAM_UNPROTOCOLTYPE.put(13,"CSE");
			DTAPARAM_UNPROTOCOLTYPE.put(14,"HTTPGET");	
			DTAPARAM_UNPROTOCOLTYPE.put(15,"HTTPSGET");	
			DTAPARAM_UNPROTOCOLTYPE.put(16,"GET");	
			DTAPARAM_UNPROTOCOLTYPE.put(17,"LINK");
			DTAPARAM_UNPROTOCOLTYPE.put(18,"RPC");
			DTAPARAM_UNPROTOCOLTYPE.put(19,"TLQ");
			DTAPARAM_UNPROTOCOLTYPE.put(20,"SPRINGCLOUD");
			// Code 0 maps back to the empty string, while the forward map sends "" to 1. So "" to
			// 1 gives "XML", not "". The forward map never yields 0.
			DTAPARAM_UNPROTOCOLTYPE.put(0,"");			
		}
		
		/**
		 * Codes 1 to 20 with no gaps, matching the reverse table's literals one for one.
		 */
		public static final int DTAPARAM_PROTOCOLTYPE_XML=1 ;
		public static final int DTAPARAM_PROTOCOLTYPE_JSON=2 ;
		public static final int DTAPARAM_PROTOCOLTYPE_WebService=3 ;		
		public static final int DTAPARAM_PROTOCOLTYPE_POST=4 ;
		public static final int DTAPARAM_PROTOCOLTYPE_TCP=5 ;
		public static final int DTAPARAM_PROTOCOLTYPE_HTTP=6 ;
		public static final int DTAPARAM_PROTOCOLTYPE_TUXDO=7 ;	
		public static final int DTAPARAM_PROTOCOLTYPE_MQ=8 ;	
		public static final int DTAPARAM_PROTOCOLTYPE_HTTPS=9 ;
		public static final int DTAPARAM_PROTOCOLTYPE_JMS=10 ;
		public static final int DTAPARAM_PROTOCOLTYPE_RABBITMQ=11 ;
		public static final int DTAPARAM_PROTCOLTYPE_DUBBOX=12 ;
		public static final int DTAPARAM_PROTCOLTYPE_CSE=13 ;
		public static final int DTAPARAM_PROTCOLTYPE_HTTPGET=14 ;
		public static final int DTAPARAM_PROTCOLTYPE_HTTPSGET=15 ;
		public static final int DTAPARAM_PROTCOLTYPE_GET=16 ;	
		public static final int DTAPARAM_PROTCOLTYPE_LINK=17 ;
		public static final int DTAPARAM_PROTOCOLTYPE_RPC=18 ;
		public static final int DTAPARAM_PROTOCOLTYPE_TLQ=19 ;
		public static final int DTAPARAM_PROTOCOLTYPE_SPRINGCLOUD=20 ;
		
		public static final Map<String, Integer> DTAPARM_SA_FLAG =new ConcurrentHashMap<>();
		static{
			// ASYNC is 0 and SYNC is 1, and a blank flag resolves to SYNC. A test like flag == 0
			// therefore picks out ASYNC, not an unset value.
			DTAPARM_SA_FLAG.put("SYNC", SystemParameter.DTA_SYNC);
			DTAPARM_SA_FLAG.put("ASYNC", SystemParameter.DTA_ASYNC);
			DTAPARM_SA_FLAG.put("", SystemParameter.DTA_SYNC); //默认值
		}
		public static final int DTA_ASYNC=0 ;
		public static final int DTA_SYNC=1 ;	
		
		public static final Map<String, Integer> DTAPARM_ERRCODE =new ConcurrentHashMap<>();
		static{
			// Keys are the constant names themselves, so "SYSERR_OK" gives 0. Success is 0 and the
			// other four codes are nonzero, 1 to 4.
			DTAPARM_ERRCODE.put("SYSERR_OK",SystemParameter.SYSERR_OK);
			DTAPARM_ERRCODE.put("SYSERR_APP",SystemParameter.SYSERR_APP );
			DTAPARM_ERRCODE.put("SYSERR_REQ",SystemParameter.SYSERR_REQ );
			DTAPARM_ERRCODE.put("SYSERR_ACK",SystemParameter.SYSERR_ACK );
			DTAPARM_ERRCODE.put("SYSERR_BUS",SystemParameter.SYSERR_BUS );
		}
		public static final int SYSERR_OK =0;	/*执行成功*/
		public static final int SYSERR_APP =1 ;
		public static final int SYSERR_REQ =2;	/*需回组服务*/
		public static final int SYSERR_ACK =3;	/*路由未回组服务*/
		public static final int SYSERR_BUS=4;	/*冲正消息*/
		
		public static final Map<String, Integer> SIGNTYPE =new ConcurrentHashMap<>();
		static{
			// Keys carry the "SIGN_" prefix, so a bare "HTTP" returns null. There is no blank
			// default.
			SIGNTYPE.put("SIGN_8583", SystemParameter.SIGNTYPE_8583 );
			SIGNTYPE.put("SIGN_XFML", SystemParameter.SIGNTYPE_XFML );
			SIGNTYPE.put("SIGN_XHTTP", SystemParameter.SIGNTYPE_XHTTP );
			SIGNTYPE.put("SIGN_HTTP", SystemParameter.SIGNTYPE_HTTP );
		}
		public static final int SIGNTYPE_8583=1 ;
		public static final int SIGNTYPE_XFML=2 ;
		public static final int SIGNTYPE_XHTTP=3 ;
		public static final int SIGNTYPE_HTTP=4 ;
		
		public static final Map<String, Integer> SIGN_CTRLTYPE =new ConcurrentHashMap<>();
		static{
			// Keys carry the "CTRLTYPE_" prefix, which a bare "TAG" lacks, and such a lookup
			// returns null.
			SIGN_CTRLTYPE.put("CTRLTYPE_TAG", SystemParameter.SIGN_CTRLTYPE_TAG );
			SIGN_CTRLTYPE.put("CTRLTYPE_LENTAG", SystemParameter.SIGN_CTRLTYPE_LENTAG );
			SIGN_CTRLTYPE.put("CTRLTYPE_TAGLEN", SystemParameter.SIGN_CTRLTYPE_TAGLEN );
		}
		public static final int SIGN_CTRLTYPE_TAG=1 ;
		public static final int SIGN_CTRLTYPE_LENTAG=2 ;
		public static final int SIGN_CTRLTYPE_TAGLEN=3 ;
		
		public static final Map<String, Integer> SIGN_ITEMADJ =new ConcurrentHashMap<>();
		static{
			SIGN_ITEMADJ.put("NO", SystemParameter.SIGN_ITEMADJ_NO);
			SIGN_ITEMADJ.put("LEFT", SystemParameter.SIGN_ITEMADJ_LEFT);
			SIGN_ITEMADJ.put("RIGHT", SystemParameter.SIGN_ITEMADJ_RIGHT);
			SIGN_ITEMADJ.put("", SystemParameter.SIGN_ITEMADJ_NO);// 默认值
		}
		/**
		 * Declared in reverse order but numbered NO 1, LEFT 2, RIGHT 3, the same values as
		 * FORMAT_ITEMADJ. Only this map of the two gives a blank value a default.
		 */
		public static final int SIGN_ITEMADJ_RIGHT=3 ;
		public static final int SIGN_ITEMADJ_LEFT=2 ;
		public static final int SIGN_ITEMADJ_NO=1 ;
		
		/**
		 * 公共服务参数域
		 */
		public static final Map<String, Integer> SRV_TRANS =new ConcurrentHashMap<>();
		static{
			// Numbered NO 1, LOCAL 2, YES 3, while TRANSACTION further down maps the same words to
			// 0, 1 and 4. A code from one map must not be compared with the other's constants.
			SRV_TRANS.put("NO", SystemParameter.SRV_TRANS_NO);
			SRV_TRANS.put("LOCAL", SystemParameter.SRV_TRANS_LOCAL);
			SRV_TRANS.put("YES", SystemParameter.SRV_TRANS_YES);
			SRV_TRANS.put("", SystemParameter.SRV_TRANS_NO); //默认值
		}
		public static final int SRV_TRANS_NO=1 ;
		public static final int SRV_TRANS_LOCAL=2 ;
		public static final int SRV_TRANS_YES=3 ;
		public static final Map<String, Integer> SRV_REVSSEQ =new ConcurrentHashMap<>();
		static{
			// These are the same numbers as REVSSEQ (ASC 1, DESC 2, RANDOM 3), though the two
			// groups are separate constants.
			SRV_REVSSEQ.put("ASC",SystemParameter.SRV_REVSSEQ_ASC );
			SRV_REVSSEQ.put("DESC",SystemParameter.SRV_REVSSEQ_DESC );
			SRV_REVSSEQ.put("RANDOM",SystemParameter.SRV_REVSSEQ_RANDOM );
		}		
		public static final int SRV_REVSSEQ_ASC=1;
		public static final int SRV_REVSSEQ_DESC=2;
		public static final int SRV_REVSSEQ_RANDOM=3;
		
		/**
		 * 内部交易参数域
		 */
		public static final Map<String, Integer> DTA_STARTTYPE =new ConcurrentHashMap<>();
		static{
			// The key "PLATFORM" maps to DTA_STARTTYPE_PLAT. There is no blank default.
			DTA_STARTTYPE.put("PLATFORM", SystemParameter.DTA_STARTTYPE_PLAT);
			DTA_STARTTYPE.put("TRIGGER", SystemParameter.DTA_STARTTYPE_TRIGGER);
			DTA_STARTTYPE.put("USER", SystemParameter.DTA_STARTTYPE_USER);
		}
		public static final int DTA_STARTTYPE_PLAT=1 ;
		public static final int DTA_STARTTYPE_TRIGGER=2 ;
		public static final int DTA_STARTTYPE_USER=3 ;
		
		/**
		 * 点表参数域
		 */
		public static final Map<String, Integer> POINT_URLTYPE =new ConcurrentHashMap<>();
		static{
			// A blank URL type resolves to C 1.
			POINT_URLTYPE.put("C",SystemParameter.POINT_URL_C);
			POINT_URLTYPE.put("E",SystemParameter.POINT_URL_E);
			POINT_URLTYPE.put("", SystemParameter.POINT_URL_C); //默认值
		}
		public static final int POINT_URL_C=1;
		public static final int POINT_URL_E=2;

		/**
		 *日志参数域 
		 */
		public static final Map<String, Integer> LOGPRIO =new HashMap<>();
		static{
			// A HashMap, unlike the ConcurrentHashMap tables around it, so get(null) returns null
			// instead of throwing.
			LOGPRIO.put("INFO", SystemParameter.INFO);
			LOGPRIO.put("ERROR", SystemParameter.ERROR);
			LOGPRIO.put("WARN", SystemParameter.WARN);
			LOGPRIO.put("DEBUG", SystemParameter.DEBUG);
			LOGPRIO.put("TRACE", SystemParameter.TRACE);
			LOGPRIO.put("", SystemParameter.INFO); //默认值
		}
		/**
		 * Levels rise from ERROR 1 to TRACE 5, so comparing the numbers orders the levels.
		 */
		public static final int ERROR =1;
		public static final int WARN =2;
		public static final int INFO =3;
		public static final int DEBUG =4;
		public static final int TRACE =5;
		
		public static final Map<String, Integer> TRANSLOG =new ConcurrentHashMap<>();
		static{
			// These are the same codes as LOGPRIO but without TRACE: "TRACE" returns null here
			// while LOGPRIO gives 5.
			TRANSLOG.put("INFO",SystemParameter.INFO );
			TRANSLOG.put("ERROR",SystemParameter.ERROR );
			TRANSLOG.put("WARN",SystemParameter.WARN );
			TRANSLOG.put("DEBUG",SystemParameter.DEBUG );
			TRANSLOG.put("", SystemParameter.INFO);
		}
		
		/**
		 * 节点参数域
		 */
		public static final Map<String, Integer> SHMFULLACT =new ConcurrentHashMap<>();
		static{
			// Only the exact words FORCE and FAIL resolve, and a blank value returns null.
			SHMFULLACT.put("FORCE",SystemParameter.SHMFULLACT_FORCE );
			SHMFULLACT.put("FAIL",SystemParameter.SHMFULLACT_FAIL );
		}
		public static final int SHMFULLACT_FORCE=1 ;
		public static final int SHMFULLACT_FAIL=2 ;
		
		/**
		 * 传输参数域
		 */
		public static final Map<String, Integer> DATAMAP_SRCTYPE =new ConcurrentHashMap<>();
		public static final Map<String, Integer> DATAMAP_DSTTYPE =new ConcurrentHashMap<>();
		static{
			// The source and destination maps hold identical entries, DTA 1 and ALA 2. The IN, OUT
			// and P codes 3 to 5 below continue the same numbering, but no keyword in these two
			// maps reaches them.
			DATAMAP_SRCTYPE.put("DTA",SystemParameter.DATAMAP_DTA );
			DATAMAP_SRCTYPE.put("ALA",SystemParameter.DATAMAP_ALA );
			
			DATAMAP_DSTTYPE.put("DTA",SystemParameter.DATAMAP_DTA );
			DATAMAP_DSTTYPE.put("ALA",SystemParameter.DATAMAP_ALA );
		}
		public static final int DATAMAP_DTA=1 ;
		public static final int DATAMAP_ALA=2 ;
		public static final int DATAMAP_IN=3 ;
		public static final int DATAMAP_OUT=4 ;
		public static final int DATAMAP_P=5 ;

		public static final Map<String, Integer> DATAMAP_IOTYPE =new ConcurrentHashMap<>();
		static{
			// Single letters give I 1 and O 2, and there is no blank default.
			DATAMAP_IOTYPE.put("I",SystemParameter.DATAMAP_IOTYPE_I );
			DATAMAP_IOTYPE.put("O",SystemParameter.DATAMAP_IOTYPE_O );
		}
		
		public static final int DATAMAP_IOTYPE_I=1 ;
		public static final int DATAMAP_IOTYPE_O=2 ;
		/**
		 * POINT_SVCELEM_I and POINT_SVCELEM_O are 0 and 1, one lower than DATAMAP_IOTYPE_I and
		 * DATAMAP_IOTYPE_O, so a value from one pair does not equal the matching constant of the
		 * other.
		 */
		public static final int POINT_SVCELEM_I=0 ;
		public static final int POINT_SVCELEM_O=1 ;
		public static final int POINT_OUT_SERV_IN=3;
		public static final int POINT_OUT_SERV_OUT=4;
		
	
		
		public static final Map<String, Integer> DATAMAP_MAPTYPE =new ConcurrentHashMap<>();
		static{
			// The codes are 0, 1, 2 and 4, with no 3. D is 0, which is also the default value of
			// an unassigned int field.
			DATAMAP_MAPTYPE.put("D",SystemParameter.DATAMAP_MAPTYPE_D );
			DATAMAP_MAPTYPE.put("E",SystemParameter.DATAMAP_MAPTYPE_E );
			DATAMAP_MAPTYPE.put("X",SystemParameter.DATAMAP_MAPTYPE_X );
			DATAMAP_MAPTYPE.put("A",SystemParameter.DATAMAP_MAPTYPE_A );
		}
		
		public static final int DATAMAP_MAPTYPE_D=0 ;
		public static final int DATAMAP_MAPTYPE_E=1 ;
		public static final int DATAMAP_MAPTYPE_X=2 ;
		public static final int DATAMAP_MAPTYPE_A=4 ;

		public static final Map<String, Integer> USER_TYPE =new ConcurrentHashMap<>();
		public static final Map<String, Integer> USER_STATE =new ConcurrentHashMap<>();
		static{
			// Keys are digit strings mapped to the same number, so "2" gives 2 (USER_TYPE_U).
			// Anything else, including " 2" with a space, returns null. USER_STATE accepts only
			// "0" to "2".
			USER_TYPE.put("0", 0);
			USER_TYPE.put("1", 1);
			USER_TYPE.put("2", 2);
			USER_TYPE.put("3", 3);
			USER_STATE.put("0", 0);
			USER_STATE.put("1", 1);
			USER_STATE.put("2", 2);
		}
		
		public static final int USER_TYPE_R=0 ;
		public static final int USER_TYPE_A=1 ;
		public static final int USER_TYPE_U=2 ;
		public static final int USER_TYPE_V=3 ;
		public static final int USER_STATE_NOLOG=0 ;
		public static final int USER_STATE_LOG=1;
		public static final int USER_STATE_LOGOUT=2;
		
		public static final Map<String, Integer> ADDRESS =new ConcurrentHashMap<>();
		static{
			// N gives 0 and Y gives 1. Lowercase letters and blanks return null.
			ADDRESS.put("N", SystemParameter.ADDRESS_N);
			ADDRESS.put("Y", SystemParameter.ADDRESS_Y);
		}
		
		public static final int ADDRESS_N=0 ;
		public static final int ADDRESS_Y=1 ;

		public static final Map<String, Integer> TRANSACTION =new ConcurrentHashMap<>();
		static{
			// A blank value resolves to NO, which is 0 here but 1 in SRV_TRANS.
			TRANSACTION.put("NO", SystemParameter.NO);
			TRANSACTION.put("LOCAL", SystemParameter.LOCAL);
			TRANSACTION.put("XA", SystemParameter.XA);
			TRANSACTION.put("EXTENDS", SystemParameter.EXTENDS);
			TRANSACTION.put("YES", SystemParameter.YES);
			TRANSACTION.put("", SystemParameter.NO); //默认值
		}
		
		public static final int NO=0 ;
		public static final int LOCAL=1 ;
		public static final int XA=2 ;
		public static final int EXTENDS=3 ;
		public static final int YES=4 ;
		
		
		public static final Map<String, Integer> REVSSEQ =new ConcurrentHashMap<>();
		static{
			// These share numbers with SRV_REVSSEQ, so a code from either map compares equal to
			// the matching constant of the other.
			REVSSEQ.put("ASC",SystemParameter.ASC );
			REVSSEQ.put("DESC",SystemParameter.DESC );
			REVSSEQ.put("RANDOM",SystemParameter.RANDOM );
		}
		
		public static final int ASC=1;
		public static final int DESC=2;
		public static final int RANDOM=3;

		
		public static final Map<String, Integer> FILEFMTTYPE =new ConcurrentHashMap<>();
		static{
			// FILEFMT is 0 and SUBFMT is 1, and neither map has a blank default.
			FILEFMTTYPE.put("FILEFMT", SystemParameter.FILEFMT);
			FILEFMTTYPE.put("SUBFMT", SystemParameter.SUBFMT);
		}
		
		public static final int FILEFMT = 0;
		public static final int SUBFMT = 1;
		

		public static final Map<String, Integer> XMLTYPE =new ConcurrentHashMap<>();
		static{
			// STANDARD is 0 and SIMPLE is 1.
			XMLTYPE.put("STANDARD", SystemParameter.STANDARD);
			XMLTYPE.put("SIMPLE", SystemParameter.SIMPLE);
		}
		
		public static final int STANDARD = 0;
		public static final int SIMPLE = 1;
		
		public static final Map<String, Integer> DBGTYP =new ConcurrentHashMap<>();
		static{
			// The codes run 1 to 3, with no blank default.
			DBGTYP.put("NO",SystemParameter.DBGTYP_NO );
			DBGTYP.put("YES",SystemParameter.DBGTYP_YES );
			DBGTYP.put("DELAY",SystemParameter.DBGTYP_DELAY );
		}
		public static final int DBGTYP_NO=1 ;
		public static final int DBGTYP_YES=2 ;
		public static final int DBGTYP_DELAY=3 ;
		
		public static final Map<String, Integer> LOGICTYPE =new ConcurrentHashMap<>();
		static{
			LOGICTYPE.put("SVCLOGIC",SystemParameter.SVC_LOGIC ); //服务逻辑
			LOGICTYPE.put("TASKLOGIC",SystemParameter.TASK_LOGIC ); //定时批量方式
		}
		public static final int SVC_LOGIC=0 ;
		public static final int TASK_LOGIC=1 ;

		public static final Map<String, Integer> TASK_CYC =new ConcurrentHashMap<>();
		static{
			// DAY 0 through ONCE 4. "HOURS" is plural while "MINUTE" and "SECOND" are singular,
			// and keys must match exactly.
			TASK_CYC.put("DAY",SystemParameter.CYC_DAY );
			TASK_CYC.put("HOURS",SystemParameter.CYC_HOURS );
			TASK_CYC.put("MINUTE",SystemParameter.CYC_MINUTE );
			TASK_CYC.put("SECOND",SystemParameter.CYC_SECOND );
			TASK_CYC.put("ONCE",SystemParameter.CYC_ONCE );
		}
		public static final int CYC_DAY=0 ;
		public static final int CYC_HOURS=1 ;
		public static final int CYC_MINUTE=2 ;
		public static final int CYC_SECOND=3 ;
		public static final int CYC_ONCE=4 ;
		
		public static final Map<String, Integer> TASK_DAYTYPE =new ConcurrentHashMap<>();
		static{
			// WEEK 1 and MONTH 2.
			TASK_DAYTYPE.put("WEEK",SystemParameter.TASK_DAYTYPE_WEEK );
			TASK_DAYTYPE.put("MONTH",SystemParameter.TASK_DAYTYPE_MONTH );
		}
		public static final int TASK_DAYTYPE_WEEK=1 ;
		public static final int TASK_DAYTYPE_MONTH=2 ;
		
		public static final Map<String, Integer> TASK_WEEKTYPE =new ConcurrentHashMap<>();
		static{
			TASK_WEEKTYPE.put("LAST",SystemParameter.TASK_WEEKTYPE_LAST );
			TASK_WEEKTYPE.put("EVERY",SystemParameter.TASK_WEEKTYPE_EVERY );
		}
		public static final int TASK_WEEKTYPE_LAST=1 ;
		public static final int TASK_WEEKTYPE_EVERY=2 ;
		
		public static final Map<String, Integer> TASK_MONTHTYPE =new ConcurrentHashMap<>();
		static{
			// "DAY" here gives 1, while TASK_CYC maps the same word to 0, so the two maps cannot
			// share a lookup.
			TASK_MONTHTYPE.put("DAY",SystemParameter.TASK_MONTHTYPE_DAY );
			TASK_MONTHTYPE.put("EXCEPT",SystemParameter.TASK_MONTHTYPE_EXCEPT );
			TASK_MONTHTYPE.put("DAYAREA",SystemParameter.TASK_MONTHTYPE_DAYAREA );
		}
		public static final int TASK_MONTHTYPE_DAY=1 ;
		public static final int TASK_MONTHTYPE_EXCEPT=2 ;
		public static final int TASK_MONTHTYPE_DAYAREA=3 ;

		public static final String SOAPBINDING_RPC="R";
		
		public static final Map<String, Integer> CHKITEMMODULE_TYPE =new ConcurrentHashMap<>();
		static{
			// Keys are mixed case ("DateFormat", "EnumTransfer"), unlike the uppercase keys
			// elsewhere, and lookups are case sensitive.
			CHKITEMMODULE_TYPE.put("Null",SystemParameter.CHKITEMMODULE_TYPE_NULL );
			CHKITEMMODULE_TYPE.put("DateFormat",SystemParameter.CHKITEMMODULE_TYPE_DATEFORMAT );
			CHKITEMMODULE_TYPE.put("Enum",SystemParameter.CHKITEMMODULE_TYPE_ENUM );
			CHKITEMMODULE_TYPE.put("EnumCion",SystemParameter.CHKITEMMODULE_TYPE_ENUMCION );
			CHKITEMMODULE_TYPE.put("Expr",SystemParameter.CHKITEMMODULE_TYPE_EXPR );
			CHKITEMMODULE_TYPE.put("EnumTransfer",SystemParameter.CHKITEMMODULE_TYPE_ENUMTRANSFER );
		}
		public static final int CHKITEMMODULE_TYPE_NULL=1 ;
		public static final int CHKITEMMODULE_TYPE_DATEFORMAT=2 ;
		public static final int CHKITEMMODULE_TYPE_ENUM=3 ;
		public static final int CHKITEMMODULE_TYPE_ENUMCION=4 ;
		public static final int CHKITEMMODULE_TYPE_EXPR=5 ;
		public static final int CHKITEMMODULE_TYPE_ENUMTRANSFER=6 ;
		
		public static final Map<String, Integer> DYNAMIC_DATA_TYPE =new ConcurrentHashMap<>();
		static{
			// XML is 1 and JSON is 0, while DTAPARAM_PROTOCOLTYPE gives JSON 2. The two numberings
			// are not interchangeable.
			DYNAMIC_DATA_TYPE.put("XML", SystemParameter.DYNAMIC_DATA_TYPE_XML);
			DYNAMIC_DATA_TYPE.put("JSON", SystemParameter.DYNAMIC_DATA_TYPE_JSON); 
		}
		public static final int DYNAMIC_DATA_TYPE_XML=1;
		public static final int DYNAMIC_DATA_TYPE_JSON=0;
		
		public static final Map<String, Integer> LINK_WORKMODE = new ConcurrentHashMap<>();
		static{
			// A blank mode resolves to DUPLEXING 1.
			LINK_WORKMODE.put("SIMPLEX",SystemParameter.LINK_SIMPLEX);
			LINK_WORKMODE.put("DUPLEXING",SystemParameter.LINK_DUPLEXING);
			LINK_WORKMODE.put("",SystemParameter.LINK_DUPLEXING);
		}
		public static final int LINK_SIMPLEX = 0;
		public static final int LINK_DUPLEXING = 1;	
		
		public static final Map<String, Integer> LINK_SRMODE = new ConcurrentHashMap<>();
		static{
			// A blank value resolves to S, which is LINK_SEND 0.
			LINK_SRMODE.put("S",SystemParameter.LINK_SEND);
			LINK_SRMODE.put("R",SystemParameter.LINK_RECV);
			LINK_SRMODE.put("",SystemParameter.LINK_SEND);
		}
		public static final int LINK_SEND = 0;
		public static final int LINK_RECV = 1;	
		
		public static final Map<String, Integer> LINK_RETURNMODE = new ConcurrentHashMap<>();
		static{
			// A blank value resolves to SAME 0.
			LINK_RETURNMODE.put("SAME",SystemParameter.LINK_SAME);
			LINK_RETURNMODE.put("SPECIFIC",SystemParameter.LINK_SPECIFIC);
			LINK_RETURNMODE.put("RANDOM",SystemParameter.LINK_RANDOM);
			LINK_RETURNMODE.put("",SystemParameter.LINK_SAME);
		}
		public static final int LINK_SAME = 0;
		public static final int LINK_SPECIFIC = 1;	
		public static final int LINK_RANDOM = 2;	
		
		public static final Map<String, Integer> LINK_TYPE = new ConcurrentHashMap<>();
		static{
			// There is no blank default, so only SERVER 0 and CLIENT 1 resolve.
			LINK_TYPE.put("SERVER",SystemParameter.LINK_SERVER);
			LINK_TYPE.put("CLIENT",SystemParameter.LINK_CLIENT);
		}
		public static final int LINK_SERVER = 0;
		public static final int LINK_CLIENT = 1;	
		
		public static final Map<String, Integer> LINK_CONTROLMODE = new ConcurrentHashMap<>();
		static{
			// A blank value resolves to CLOSEOLD 0.
			LINK_CONTROLMODE.put("CLOSEOLD",SystemParameter.LINK_CLOSEOLD);
			LINK_CONTROLMODE.put("REJECTION",SystemParameter.LINK_REJECTION);
			LINK_CONTROLMODE.put("",SystemParameter.LINK_CLOSEOLD);
		}
		public static final int LINK_CLOSEOLD = 0;
		public static final int LINK_REJECTION = 1;	
}
