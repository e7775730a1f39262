/*
 * Central table of constants for log file names, expression-context keys, data-field paths, queue
 * ids and status codes, plus host settings computed once when the class is initialized. The
 * computed fields call private readers in declaration order. Each reader takes an environment
 * variable or system property through EnvTool, prints what it found to standard output and falls
 * back to a default. Reading a compile-time constant such as a String literal does not initialize
 * the class. Reading any computed field, such as WORK_DIR or TENANT, runs every reader, and
 * getWorkTemp may create a directory on disk as part of that.
 */
package com.seltaza.starring.global;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 系统定义管理
 *
 */
public class SysDef {
	
	//======================================== 以下属性用于指定缺省的日志文件 ========================================
	public static final String ERRLOGNAME   = "Starring.log";
	public static final String EXPRLOGNAME  = "expr.log";
	public static final String TRANLOGNAME 	= "com.log";
	public static final String DEBUGLOGNAME = "debug.log";
	public static final String STDOUTLOG 	= "stdout";
	public static final String STDERRLOG 	= "stderr";
	public static final String DBLOGNAME 	= "database.log";
	public static final String EXTCMLOGNAME = "extcm.log";
	public static final String TRANSLOGNAME = "trans.log"; 	
	public static final String FMTLOGNAME 	= "fmt.log";
	public static final String RUTNAME   	= "rut.log";
	public static final String EXCEPTIONLOG = "estack.log";
	public static final String FILELOGNAME	= "filetsf.log";
	public static final String EPXLOGNAME 	= "epx.log";//已过期的debug log
	public static final String ACTLOGNAME 	= "act.log";//已过期的trans log
	public static final String FLOWNAME 	= "flow.log";
	
	//======================================== 以下属性为表达式的属性 ========================================
	public static final String EXPR_EPID    = "ExprEpId";
	public static final String EXPR_EPIDX   = "ExprEpIdx";
	public static final String EXPR_STACK   = "ExprStack";	
	
	
	//======================================== 以下属性定义系统特性的属性 ========================================
	
	/**
	 * 本机名称 Local Host Name
	 */
	public static final String LOCAL_HOST = "localhost";
	
	// 项目工作目录
	public static final String WORK_DIR   = getWorkDir();  
	
	// 本机名称取自环境变量JAVALOCALMCH，本机IP取自环境变量JAVALOCALMCHIP或动态获取
	public static final String LOCAL_MCH  = getLocalMch();
	/**
	 * Static fields initialize in declaration order, so this runs after WORK_DIR and LOCAL_MCH and
	 * before WORK_TEMP. Each value is fixed for the life of the class.
	 */
	public static final String LOCAL_MCHIP  = getLocalMchIP();
	
	// 项目临时文件目录
	public static final String WORK_TEMP  = getWorkTemp();
	
	// 租户
	public static final String TENANT    = getTenant();
	
	// 镜像
	public static final String IMAGE    = getImage();
	
	// 名称空间
	public static final String SYSTEM  = getSystem();
	
	//hostName
	public static final String HOSTNAME = getHostName();
	
	/*
	 * 判断是否在共享目录控制权限，注意：这个参数设置在环境变量里：ISCONTROLCHMOD
	 */
	public static final boolean ISPARENTCHMOD = getChmodParentFlag();
	/**
	 * The opposite sense to ISPARENTCHMOD: that flag is true only for "yes" in ISCONTROLCHMOD,
	 * while this one is true only for "no" in ISLOGCHMOD. With both variables unset, both flags
	 * are false.
	 */
	public static final boolean ISLOGCHMOD = getChmodFlag();
	
	public static final String FILE_DIR = "file";// 存放文件数据的根目录
	
	/**
	 * Eight nines, the largest number that fits in eight decimal digits, well inside int range.
	 */
	public static final int    MAX_SEQNO  = 99999999;	// 最大流水号
	public static final String STAT_FILE  = "Seltaza_Star_Stat";	// 统计文件名称

	/**
	 * These three come from the running JVM at class initialization and follow the platform, for
	 * example "\n" or "\r\n" as the line separator and "/" or "\" as File.separator. WORK_DIR, by
	 * contrast, always uses "/".
	 */
	public static final String LINE_SP    = System.getProperty("line.separator");
	public static final String FILE_SP    = File.separator;
	public static final String FILE_ENCODING = System.getProperty("file.encoding");
	
	public static final String DTA_RUN_INFO = "Dta_Run_Info";//信息表通道工作目录模式的表名
	public static final String TRANS_LOG    = "Trans_Log";   //日志表通道工作目录模式的表名
	
	// =================================================
	// 系统队列定义
	// =================================================
	public static final short REQUESTQUEUE  = 0x1;	//业务请求队列
	public static final short SESSIONQUEUE  = 0x2; 	//会话响应队列
	public static final short RESPONSEQUEUE = 0x3;  //同步应答队列
	
	public static final String _CONSOLE      = "_CONSOLE";
	/**
	 * __GDTA_FORMAT here is the bare key, while GDTA_FORMAT below is the same text with an opening
	 * bracket added for building indexed paths.
	 */
	public static final String __GDTA_FORMAT = "__GDTA_FORMAT";
	public static final String __GDTA_SVCNAME = "__GDTA_SVCNAME";
	public static final String __GLOBAL_SEQ = "__GLOBAL_SEQ";
	public static final String __SVC_VERSION = "__SVC_VERSION";
	public static final String __PART_ID = "__PART_ID";
	public static final String __PART_IP = "__PART_IP";
	public static final String __AGENT_ROUTE = "__AGENT_ROUTE";
	public static final String __AGENT_DYNC  = "__AGENT_DYNC";

	/**
	 * __KEY and __VALUE have the same text as __ENUM_KEY/__ENUM_VALUE and
	 * __HTTP_HEADER_KEY/__HTTP_HEADER_VALUE, so those names are interchangeable in string
	 * comparisons and map lookups.
	 */
	public static final String __KEY = "__KEY";
	public static final String __VALUE = "__VALUE";
	public static final String __GDTA_SHORT = "__GDTA_SHORT";
	public static final String __PARTINST = "__PARTINST";
	public static final String __GDTA_FILENAME = "__GDTA_FILENAME";
	
	// =================================================
	// EL表达式使用的变量
	// =================================================
	public static final String GDTA_FORMAT      = "__GDTA_FORMAT[";
	public static final String SVCNAME          = "].__GDTA_SVCNAME";
	public static final String FORMAT_LENGTH    = "].__GDTA_ITEMDATA_LENGTH";
	public static final String FORMAT_ITEMDATA  = "].__GDTA_ITEMDATA";
	public static final String MAC              = "].__GDTA_MAC";
	public static final String MACDATA          = "].__GDTA_MACDATA";
	public static final String MACDATA_LENGTH   = "].__GDTA_MACDATA_LENGTH";
	public static final String SECISENC			= "].__GDTA_SECISENC";
	public static final String SECISMAC		    = "].__GDTA_SECISMAC";
	public static final String ITEMDTA_LENGTH   = "].__ITEMDATA_LENGTH";
	public static final String ITEMDATA         = "].__ITEMDATA";
	public static final String BITMAP           = "].__GDTA_BITMAP";
	public static final String FILENAME         = "].__GDTA_FILENAME";
	public static final String ERR_RET          = "].__ERR_RET";
	public static final String ERR_MSG          = "].__ERR_MSG";
	/**
	 * ESWT_SEQ is the path suffix, while __ESWT_SEQ further down is the plain key of the same
	 * name. ERR_MSG pairs with __ERR_MSG, and ADAPTER_SHORT with __GDTA_SHORT, in the same way.
	 */
	public static final String ESWT_SEQ         = "].__ESWT_SEQ";
	public static final String ADAPTER_SHORT    = "].__GDTA_SHORT";

	public static final String SOAP_HEAD        = "].__SOAP_HEAD";
	
	// PLATFORM Format
	public static final String PLAT_SQL      = "__PLAT_SQL";
	public static final String __ELEM_POS  	   = "__ELEM_POS";
	public static final String __BEGIN_REC	   = "__BEGIN_REC";
	public static final String __MAX_REC 	   = "__MAX_REC";
	public static final String __RECORD_REC	   = "__RECORD_REC";
	public static final String __SQL_ID  	   = "__SQL_ID";
	public static final String __ELEM_FIR      = "__ELEM_FIR";
	public static final String __ELEM_SEC      = "__ELEM_SEC";
	public static final String __DBDOMAIN      = "__DBDOMAIN";	
	
	
	public static final String __CUSTOM_SQL    = "__CUSTOM_SQL";

	public static final String __CSQL_VALUE    =  "__CSQL_VALUE";

	//===============================公共sql属性
	//动态表名称参数
	public static final String __TABLE_NAME    = "__TABLE_NAME";
	//动态增删改查类型参数
	public static final String __SQL_TYPE      = "__SQL_TYPE";
	//动态条件参数
	public static final String __WHERE_STR      = "__WHERE_STR";
	public static final String __MAX_COMMIT      = "__MAX_COMMIT";

	// PLATFORM Format End
	public static final String PLAT_FLOW     = "__PLAT_FLOW";
	public static final String __ALA_NAME     = "__ALA_NAME";
	public static final String __SVC_NAME     = "__SVC_NAME";
	public static final String __FLOW_SEQ     = "__FLOW_SEQ";
	public static final String __ERR_CODE 	  = "__ERR_CODE";
	public static final String __ERR_MSG 	  = "__ERR_MSG";
	public static final String __FLOW_POS	  = "__FLOW_POS";
	public static final String __DDTA_NAME    = "__DDTA_NAME";
	public static final String __DSVC_NAME    = "__DSVC_NAME";
	public static final String __DDTA_TYPE    = "__DDTA_TYPE";

	/**
	 * Each dotted form equals PLAT_FLOW + "." + the matching plain key, e.g. "__PLAT_FLOW" + "." +
	 * "__DDTA_NAME". They are separate literals, so they must be kept in step by hand if either
	 * part changes.
	 */
	public static final String PLAT_FLOW__DDTA_NAME = "__PLAT_FLOW.__DDTA_NAME";
	public static final String PLAT_FLOW__DSVC_NAME = "__PLAT_FLOW.__DSVC_NAME";
	public static final String PLAT_FLOW__DDTA_TYPE = "__PLAT_FLOW.__DDTA_TYPE";
	//Platform Enum AND Dynamic
	public static final String __ENUM_DATA   = "__ENUM_DATA";
	public static final String __ENUM_KEY    = "__KEY";
	public static final String __ENUM_VALUE  = "__VALUE";
	public static final String __DYNAMIC_DATA= "__DYNAMIC_DATA";
	public static final String __TYPE        = "__TYPE";
	public static final String __BUF         = "__BUF";


	/**
	 * Same text as __ENUM_DATA and __DYNAMIC_DATA above, so either name matches wherever the other
	 * is compared.
	 */
	public static final String PLATFORM_ENUM_ELEMENT  = "__ENUM_DATA";
	public static final String PLATFORM_BUF_ELEMENT   = "__DYNAMIC_DATA";

	// 时间间隔单位
	public static final String DAY    = "天";
	/**
	 * The interval units are Chinese words, so text compared against them must use these exact
	 * characters; an English word such as "hours" will not equal HOURS.
	 */
	public static final String HOURS    = "小时";
	public static final String MINUTE    = "分钟";
	public static final String SECOND    = "秒";
	public static final String ONCE    = "次";
	//=================================================
	//系统产生的变量
	//=================================================
	public static final String MONS_TRAN = "__MONS_TRAN";
	public static final String __REQ_NO  = "__REQ_NO";
	public static final String __AMT     = "__AMT";
	public static final String __RETURN_CODE  = "__RETURN_CODE";
	public static final String __RETURN_DESC  = "__RETURN_DESC";
	public static final String __CUST_NO  = "__CUST_NO";
	public static final String __BRCH_NO = "__BRCH_NO";
	public static final String __TELL_NO = "__TELL_NO";
	public static final String __PROD_NO = "__PROD_NO";
	public static final String __USER_NO = "__USER_NO";
	public static final String __PROT_NO = "__PROT_NO";
	public static final String __LOCTN_NO = "__LOCTN_NO";
	public static final String __ORDER_NO = "__ORDER_NO";
	//大区域编码
	public static final String __AREA_NO = "__AREA_NO";
	//设备ID
	public static final String __DEV_NO = "__DEV_NO";
	//经纬度
	public static final String __POINT = "__POINT";
	
	public static final String __CHNL_NO    = "__CHNL_NO";
	public static final String __CHNL_FUN   = "__CHNL_FUN";
	public static final String __SVC_TYPE   = "__SVC_TYPE";
	public static final String __THIRD_IP   = "__THIRD_IP";
	public static final String __THIRD_PORT = "__THIRD_PORT";
	
	public static final String __REMARKS    = "__REMARKS";
	
	//多租户
	
	public static final String  __TENANTRY	 = "__TENANTRY";
	public static final String  __DOMAIN	 = "__DOMAIN";
	public static final String  __IMAGE	= "__IMAGE";
	
	
	public static final String __REQ_SEQ    = "__REQ_SEQ";
	public static final String __LOCAL_SEQ    = "__LOCAL_SEQ";

	public static final String __BUSI_NO    = "__BUSI_NO";
	public static final String __ENTR_NO    = "__ENTR_NO";
	public static final String __LEGA_NO    = "__LEGA_NO";
	public static final String __USER_NAME  = "__USER_NAME";
	public static final String __USER_ACCT  = "__USER_ACCT";
	
	public static final String __FILE_NAME  = "__FILE_NAME";
	public static final String __TRAN_DATE  = "__TRAN_DATE";
	
	public static final String __ESWT_SEQ    = "__ESWT_SEQ";
	public static final String __THIRD_DATE  = "__THIRD_DATE";
	public static final String __THIRD_SEQ 	 = "__THIRD_SEQ";  
	public static final String __CORE_DATE   = "__CORE_DATE";
	public static final String __CORE_SEQ    = "__CORE_SEQ";
	
	public static final String __SND_REQ_SEQ = "__SND_REQ_SEQ";   //此变量用于代管交易中，原交易变量值存放转换
	// 交易MQID
	public static final String __MQ_MESSAGEID = "].__MQ_MESSAGEID";   

	
	public static final String __PLAT_FORMAT = "__PLAT_FORMAT";
	public static final String __DEC = "__DEC";
	public static final String __DATEFORMAT   = "__DATEFORMAT";
	
	// HTTP Header
	public static final String __HTTP_HEADER = "__HTTP_HEADER";
	public static final String __HTTP_HEADER_KEY = "__KEY";
	public static final String __HTTP_HEADER_VALUE = "__VALUE";
	
	
	public static final String FLOW_SUCCESS   = "SUCCESS";
	
	//=================================================
	//单点登录perm
	//=================================================
	public static final String ICOMM         = "icomm";
	
	//=================================================
	//平台根据配置控制运行时候的Log长度，默认全部打印，不做缩减
	//=================================================
	public static final int ROWSIZETOLOG = getRowSizeToLog();
	
	//=================================================
	//外部系统处理应答返回值定义
	// 0-成功， 1-应用处理失败 ， 2-请求报文非法， 3-应答报文非法， 4-收到了不认识的业务回执
	//=================================================
	public static final int SYSERR_OK  = 0;	// 成功
	public static final int SYSERR_APP = 1;	//应用处理失败
	public static final int SYSERR_REQ = 2;	//请求报文非法
	public static final int SYSERR_ACK = 3;	//应答报文非法
	public static final int SYSERR_BUS = 4;	//收到了不认识的业务回执
	
	public static final int TYTE_DTA = 1;	// 服务
	public static final int TYTE_ALA = 2;	// 告警
	public static final int TYTE_AUTOTASK = 3; 	//定时任务task
	public static final int TYTE_POINT_OUT = 4; 	//指标计算延迟时间数据


	public static final int SIGN_DATATASK = 1; //-- dta_tsk_def
	public static final int SIGN_AUTOTASK = 2; //-- sys_flw_def

	//============================================
	//参数数据表名集
	//============================================
	public static final String PARAM_DATATASK    = "DATATASK";
	public static final String PARAM_AUTOTASK    = "AUTOTASK";
	public static final String PARAM_AUTOREVS    = "AUTOREVS";
	public static final String PARAM_BATTASK     = "BATTASK";
	public static final String PARAM_CORETEST    = "CORETEST";
	public static final String PARAM_DBSERV      = "DBSERV";
	public static final String DBSERV_NAME       = "DBSERV_NAME"; 
	public static final String HTTP_TYPE_NAME    = "HttpServer";
	public static final String WEBSERVICE_TYPE_NAME    = "WebService";
	public static final String PARAM_EXPRSVC      = "EXPR_SERV";
	public static final String EXPRSVC_NAME       = "EXPR_SNAME";
	public static final String EXPRSVC_THREAD_PREFIX = "expr_serv-thread-";
	//============================================
	//通道信息队列优先级定义
	//============================================
	public static final int TRAN_PRIO1 = 1;
	public static final int TRAN_PRIO5 = 5;
	
	//============================================
	//流程跳转返回值定义
	//============================================
	public static final int E_OK = 0;	//正常返回
	public static final int E_ERROR = 1;	//异常返回
	
	//============================================
	//字节操作方向定义
	//============================================
	public static final int BYTES_OPER_OUT = 0;
	public static final int BYTES_OPER_IN = 1;
	
	// 黑名单容忍次数
	public static final int BLACKLIST_TOLERANCE = 3;
	
	// 表达式异常标志队列名称
	public static final String EXCEPTION_FLAG = "EXCEPTION_FLAG";
	
	// 日志名称集合队列名称
	public static final String LOG_LIST = "LOG_LIST";
	
	// 规定定时更新任务中服务节点名的长度
	public static final int NODE_LEN = 10;
	
	// 定时任务
	public static final String AUTO_TASK_LOCK = "AUTO_TASK_LOCK"; // 锁的名称
	public static final String AUTO_TASK_INFO = "AUTO_TASK_INFO"; // 定时任务全部信息
	
	// 缓存数据
	public static final String DATA_CACHE_TASK_LOCK = "DATA_CACHE_TASK_LOCK"; // 锁的名称
	/**
	 * AUTO_TASK_LOCK and DATA_CACHE_TASK_LOCK are different strings, so anything keyed by these
	 * names keeps the scheduled-task lock and the data-cache lock apart.
	 */
	public static final String DATA_CACHE_TASK_INFO = "DATA_CACHE_TASK_INFO"; // 定时任务全部信息
	public static final String DATA_CACHE_TASK_VERSION = "DATA_CACHE_TASK_VERSION"; // 即将更新的字段版本
	public static final String DATA_CACHE_TASK_DATA = "DATA_CACHE_TASK_DATA"; // 字典表缓存数据
	// 定义两个固定的版本号 A和B
	public static final String VERSION_A = "A";
	public static final String VERSION_B = "B";
	
	
	/*
	 * 获取工作路径
	 * @return 工作路径
	 */
	private static String getWorkDir() {
		// Prints the raw value before any fallback, so nothing after the colon in the output means
		// JAVAWORKDIR was unset or empty.
		String ebankworkdir = EnvTool.getenv("JAVAWORKDIR");
		System.out.println("环境变量[JAVAWORKDIR]："+ebankworkdir);
		// 如果没有指定环境变量,先获取linux的HOME环境变量
		if(ebankworkdir == null || ebankworkdir.equals("")) {
			// An empty result from EnvTool triggers each fallback in turn, first HOME and then
			// ".".
			ebankworkdir = EnvTool.getenv("HOME");
		}
		if(ebankworkdir == null || ebankworkdir.equals("")) {
			ebankworkdir = ".";
		}
		// Normalizes to forward slashes and a trailing slash so callers can append names directly:
		// "C:\app" becomes "C:/app/", "/opt/app/" stays as is, and "." becomes "./".
		ebankworkdir = ebankworkdir.replace("\\", "/");
		if(!ebankworkdir.endsWith("/")) {
			ebankworkdir = ebankworkdir + "/";
		}
		System.out.println("工作路径："+ebankworkdir);
		return ebankworkdir;
	}
	
	
	/*
	 * 获取环境变量是否在父目录下自动授权
	 * @return 是否自动授权
	 */
	private static boolean getChmodParentFlag() {
		String isControlChmod = EnvTool.getenv("ISCONTROLCHMOD");		
		// True only when ISCONTROLCHMOD equals "yes" in any letter case, such as "YES" or "Yes".
		// Any other text, including "true" or "1", and an unset variable all give false.
		if(isControlChmod != null && !isControlChmod.equals("")) {
			if(isControlChmod.equalsIgnoreCase("yes")) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	
	/*
	 * 获取环境变量ISLOGCHMOD的日志授权标志，仅当其值为no时返回true
	 * @return 日志授权标志
	 */
	private static boolean getChmodFlag() {
		String isLogChmod = EnvTool.getenv("ISLOGCHMOD");		
		if(isLogChmod != null && !isLogChmod.equals("")) {
			// Examples: "No" or "NO" gives true, "yes" gives false, and any other text or an unset
			// variable also gives false.
			if(isLogChmod.equalsIgnoreCase("yes"))
				return false;
			else if(isLogChmod.equalsIgnoreCase("no"))
				return true;
			else
				return  false;
		}
		else {
			return false;
		}
	}

	// 本机主机名获取
    private static String getLocalMch() {
		String localMch = EnvTool.getenv("JAVALOCALMCH");
		System.out.println("环境变量[JAVALOCALMCH]："+localMch);
		// When JAVALOCALMCH is empty, the fallback is the loopback address text, so LOCAL_MCH can
		// hold an address rather than a host name.
		if(null==localMch || "".equals(localMch)) {
			localMch = "127.0.0.1";
		}
		return localMch;
	}
	
    
	// 本机IP获取：优先采用环境变量JAVALOCALMCHIP，未设置时取第一个IPv4地址
    private static String getLocalMchIP() {
		String localMchIp = EnvTool.getenv("JAVALOCALMCHIP");
		System.out.println("环境变量[JAVALOCALMCHIP]："+localMchIp);
		// The interfaces are scanned only when JAVALOCALMCHIP is empty. A value from the
		// environment or a system property is returned as given, without any format check.
		if(null==localMchIp || "".equals(localMchIp)) {
			//获取服务器IP；
           try {
				Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
		        
		        InetAddress ip = null;
		        while (allNetInterfaces.hasMoreElements())
		        {
		            boolean isBreak = false;
		            NetworkInterface netInterface = allNetInterfaces.nextElement();
		            Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
		            while (addresses.hasMoreElements())
		            { 
		                ip = addresses.nextElement();
		                if (ip != null && ip instanceof Inet4Address)
		                {
			                localMchIp = ip.getHostAddress();
			                // isBreak carries the inner break out to the outer loop. Without it,
			                // the scan would move on to the next interface and could overwrite
			                // localMchIp with a later address.
			                isBreak = true;
		                    break;
		                }
		            }
		            if(isBreak){
		            	break;
		            }
		        }
           } catch (SocketException e) {
        	   localMchIp = "127.0.0.1";
        	   e.printStackTrace();
           }
		}
		// If no interface has an IPv4 address, the loops leave localMchIp unchanged, so the result
		// is the empty string returned by EnvTool.
		System.out.println("变量[LocalMchIp]："+localMchIp);
		return localMchIp;
	}
	
	/*
	 * 获取临时文件目录
	 * @return 临时文件目录
	 */
	private static String getWorkTemp() {
		// Calls getWorkDir again, so the JAVAWORKDIR lines are printed a second time. Because the
		// work directory already ends in "/", the returned string has a doubled slash, e.g.
		// "/opt/app/" gives "/opt/app//temp".
		String tempDir = getWorkDir() + "/temp";
		File file = new File(tempDir);
		// 如果temp目录不存在新建一个
		if(!file.exists() && !file.isDirectory()) {
			// mkdir creates only the temp directory itself, so the work directory must already
			// exist, and its boolean result is ignored. An existing plain file named temp makes
			// exists() true, so nothing is created. In every case the path string is returned.
			file.mkdir();
		}
		return tempDir;
	}
	
	/*
	 * 获取租户信息
	 * @return 租户
	 */
	private static String getTenant() {
		// Unlike the work directory, these readers keep an empty value. An unset JAVALOCALTENANT
		// leaves TENANT as the empty string, and the same holds for IMAGE, SYSTEM and HOSTNAME.
		String tenant = EnvTool.getenv("JAVALOCALTENANT");
		if(tenant == null) {
			tenant = "";
		}
		System.out.println("环境变量[JAVALOCALTENANT]："+tenant);
		return tenant;
	}
	
	/*
	 * 获取镜像信息
	 * @return 镜像
	 */
	private static String getImage() {
		String image = EnvTool.getenv("JAVALOCALIMAGE");
		if(image == null) {
			image = "";
		}
		System.out.println("环境变量[JAVALOCALIMAGE]："+image);
		return image;
	}
	
	/*
	 * 获取名称空间信息
	 * @return 名称空间
	 */
	private static String getSystem() {
		String system = EnvTool.getenv("JAVALOCALSYSTEM");
		if(system == null) {
			system = "";
		}
		System.out.println("环境变量[JAVALOCALSYSTEM]："+system);
		return system;
	}
	
	/*
	 * 获取HostName信息
	 * @return HostName
	 */
	private static String getHostName() {
		// Taken only from an environment variable or system property named HOSTNAME, with no name
		// lookup on the network, so the field is empty when neither is set.
		String hostName = EnvTool.getenv("HOSTNAME");
		if(hostName == null) {
			hostName = "";
		}
		System.out.println("环境变量[HOSTNAME]："+hostName);
		return hostName;
	}

	// 读取环境变量ROWSIZETOLOG，未设置或非数字时返回-1
	private static int getRowSizeToLog() {
		String rowSize = EnvTool.getenv("ROWSIZETOLOG");
		if(rowSize == null) {
			rowSize = "";
		}
		try {
			// parseInt accepts an optional sign and digits only. So "200" gives 200 and "-5" gives
			// -5, while " 200" with a space, "2.5", the empty string and anything beyond int range
			// all end in the catch and give -1.
			return Integer.parseInt(rowSize);
		} catch (Exception e) {
			return -1;
		}
	}

}
