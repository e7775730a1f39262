package com.seltaza.starring.exception;

/**
 * 统一异常码
 * system error
 *　　　　　server　　 			10000
 *　　　　　util        					10400
 */
public class SysErr{
	
	
	/**
	 * This value is the literal text "EXIT_CODE", not a number from the ranges below, so it falls
	 * outside every group. Every constant here is a compile-time constant String, which javac
	 * copies into each class that uses it. Changing a value therefore needs those classes
	 * recompiled, or they keep the old text. Codes arriving from elsewhere are not guaranteed to
	 * be interned, so compare them with equals, not ==.
	 */
	public static final String EXIT_CODE = "EXIT_CODE";
	
	//--server
	public static final String E_MESSAGE = "10000";
	
	/**
	 * The server group uses "10000" to "10009". The codes are strings, so a leading zero or any
	 * width change makes a different code, and ordering is by text, not by number.
	 */
	public static final String E_NULLPOINT = "10001";
	
	/**
	 * Server group, next in sequence after E_NULLPOINT. Values here are unique within the group.
	 */
	public static final String E_OUTOFMEMORY = "10002";
	
	/**
	 * Server group; 10003 is followed by the config-file code 10004.
	 */
	public static final String E_WRONGINDEX = "10003";
	
	/**平台环境配置文件错误*/
	public static final String E_WRONGCONFIG = "10004";
	
	/**
	 * Server group, 10005. The group ends at E_LOAD_ERRORFILE_NULL, 10009, and the data pool group
	 * starts at 10100.
	 */
	public static final String E_THREADPOOL_FULL = "10005";
	/**加载错误信息文件错误*/
	public static final String E_LOAD_ERRORFILE_ERR = "10006";
	/**不支持该编码*/
	public static final String E_UNSUPPORTENCODING = "10007";
	/**平台处于停止状态*/
	public static final String E_PLATFORMSTOP = "10008";
	
	/**加载错误信息文件不存在*/
	public static final String E_LOAD_ERRORFILE_NULL	= "10009";
	//--数据池
	/**没有该数据元素的定义*/
	public static final String E_EP_NOELEM = "10100";
	/**数据池中不存在该子域名的定义*/
	public static final String E_EP_NULLSUBDATAPOOL = "10101";
	/**数据池中不存在该子域定义*/
	public static final String E_EP_NOSUBDATAPOOL = "10102";
	/**数据池中没有该数据类型定义*/
	public static final String E_EP_NODATAPOOLTYPE = "10103";
	/**数据池中没有空余的空间*/
	public static final String E_EP_IPDATAPOOLFULL = "10104";
	/**数据池中没有所意向的数据*/
	public static final String E_EP_NODATAINDATAPOOL = "10105";
	/**数据池中不存在该数据元素的值*/
	public static final String E_EP_NOVALUEFORELEMENT = "10106";
	/**数据池中没有该元素项的定义*/
	public static final String E_EP_NOTHISELEMENT = "10107";
	/**数据池中该元素的值为空*/
	public static final String E_EP_THISELEMENTISNULL = "10108";
	/**数据池中没有该类型的后缀定义 */
	public static final String E_EP_NOTHISSUFFIXNO = "10109";
	/**数据池中不存在该类型数据的对应数据项*/
	public static final String E_EP_NOTHISTYPEDATA = "10110";
	/**数据池的节点属性中没有指定类型的类定义*/
	public static final String E_EP_NOTHISCLASSTYPE = "10111";
	/**数据池中对应该元素的值为空*/
	public static final String E_EP_THISELEMENTVALUEISNULL = "10112";
	/**数据池中该类型数据为数组类型并提交成了单个值*/
	public static final String E_EP_THISDATATYPEISARRAYVALUE = "10113";
	/**数据池中该类型数据的数据类型不是为数组类型但提交的却是数组*/
	public static final String E_EP_THISDATATYPEISNOTARRAYVALUE = "10114";
	/**数据池中数据类型转换出错*/
	public static final String E_EP_DATATRANSFORMFAIL = "10115";
	/**数据池拷贝失败*/
	public static final String E_EP_DATAPOOLCOPYFAIL = "10116";
	/**数据池中数据量超过了池的容量*/
	public static final String E_EP_OPMAX="10117";
	/**数据池初始化失败*/
	public static final String E_EP_OPINIT="10118";
	/**数据池中元素数据类型错误*/
	public static final String E_EP_DATATYPENOTACCORD= "10119";
	/**数据池中元素数据计算的时候越界*/
	public static final String E_EP_EVALUATEEXCEEDMAXLENGTH="10120"; 
	/**数据池中元素数据数据类型不统一*/
	public static final String E_EP_DATATYPEISNOTACCORD="10121";
	/**数据池中数据类型转换失败*/
	public static final String E_EP_DATATRANFAIL="10122";
	
	/**数据池中没有指定类型的元素定义*/
	public static final String E_EP_NOTHISELEMENTTYPE="10123";
	/**子数据池中的数据元素不支持改值操作*/
	public static final String E_EP_CANNOTCHANGVALUEFORDATAELEMENT="10124";
	/**数据池中指定重复的后缀*/
	public static final String E_EP_CANNOTOVERSUFFIXNO="10125";
	/**不支持改数据池方法*/
	public static final String E_EP_NOTSUPPORTTHISTYPEDATA="10126";
	
	/**will is null*/
	public static final String E_EP_BUFTOEP_ERR="10127";
	/**error*/
	public static final String E_EP_ELEMENTDATATYPE_ERR="10128";
	/**bet to datapool*/
	public static final String E_EP_BUFTOEP_ERR_ELEMENT="10129";
	/**not exist value*/
	public static final String E_EP_ELEM_NVAL="10130";
	/**not exist syffix*/
	public static final String E_EP_ELEM_HSUFFIX="10131";
	/**do not exist data element item*/
	public static final String E_EP_NOELEMITEM="10132";
	/**data element item is null*/
	public static final String E_EP_NULLELEMITEM="10133";
	/**index exceed the list size*/
	public static final String E_EP_INDEX_ERR="10134";
	/**suffix number is wrong*/
	public static final String E_EP_WRONGSUFFIXNO="10135";
	/**root name is wrong*/
	public static final String E_EP_WRONGROOTNAME="10136";
	/**xml optional attribute value is error*/
	public static final String E_EP_ATTRIBUTE_ERR="10137";
	/** xml error*/
	public static final String E_EP_NODE_ERR="10138";
	/**Subdomain can not be clone*/
	public static final String E_EP_CLONE_ERR="10139";
	/**json format error*/
	public static final String E_EP_JSONFORMATERR="10140";
	/**xml format error*/
	public static final String E_EP_XMLFORMATERR="10141";
	/**decimal element value length is exceed the max length*/
	public static final String E_EP_DECIMAL_MAXLENGTH_ERR="10142";
	
	//--表达式
	/**表达式计算出错*/
	public static final String E_EXPR_CALC = "10200";
	/**系统全局数据池无法压栈*/
	public static final String E_EXPR_PUSHGLB = "10201";
	/**系统全局数据池无栈可弹*/
	public static final String E_EXPR_POPGLB = "10202";
	/**表达式类型错误*/
	public static final String E_EXPR_ERRTYPE = "10203";
	/**字符串表达式计算错误*/
	public static final String E_EXPR_STR_CALC = "10204";	
	/** 函数名错误*/
	public static final String E_EXPR_FUNC_NAME = "10205";	
	/** 加载类错误 */
	public static final String E_EXPR_LOAD_CLASS = "10206";
	/** 查找方法失败 */
	public static final String E_EXPR_FIND_METHOD = "10207";
	/**调用方法失败*/
	public static final String E_EXPR_INVOKE_METHOD = "10208";
	/**函数体错误*/
	public static final String E_EXPR_FUNC = "10209";
	/**数据池ID为空*/
	public static final String E_EXRP_EPIDNULL = "10210";
	//--文件转换
	/**文件不存在 */
	public static final String E_FILE_NOT_FOUND = "10301";
	/**创建文件失败*/
	public static final String E_FILE_CREATE_FAIL = "10302";
	/**读取数据失败*/
	public static final String E_FILE_READ_DATA_FAIL = "10303";
	/**写入数据失败*/
	public static final String E_FILE_WRITE_DATA_FAIL = "10304";
	/**无法访问文件*/
	public static final String E_FILE_UNACCESS = "10305";
	/**读取数据超时*/
	public static final String E_FILE_READ_TIME_OUT= "10306";
	/**写入数据超时*/
	public static final String E_FILE_WRITE_TIME_OUT = "10307";
	/**读取写入数据超时*/
	public static final String E_FILE_READ_WRITE_TIME_OUT = "10308";
	/**接收对方的文件失败*/
	public static final String E_FILE_RECEIVE_FAIL = "10309";
    /**接收对方的文件失败，但是对方下次可以重传*/
	public static final String E_FILE_RECEIVE_FAIL_RESUAL = "10321";
	/**发送文件给对方失败*/
	public static final String E_FILE_SEND_FAIL = "10310";
    /**发送文件给对方失败，过段时间可以在重传*/
	public static final String E_FILE_SEND_FAIL_RESUAL = "10322";
	/**不知名或未定义的错误*/
	public static final String E_FILE_UNKNOW_OR_UNDEFINED = "10311";
	/**传过来的文件的的CRC检验失败*/
	public static final String E_FILE_CHECK_FILE_CRC_FAIL = "10312";
	/**传过来的数据包的的CRC检验失败*/
	public static final String E_FILE_CHECK_DATA_CRC_FAIL = "10313";
	/**ftp书写错误*/
	public static final String E_FILE_WRITE_ERR = "10314";
	/**ftp读取错误*/
	public static final String E_FILE_READ_ERR = "10315";
	/**服务器socket错误*/
	public static final String E_FILE_SVR_SOCKET = "10316";
	/**等待连接超时*/
	public static final String E_FILE_SOCKET_TIME_OUT = "10317";
	/**没有找到Host*/
	public static final String E_FILE_SOCKET_HOST = "10318";
	/**socket 已经关闭*/
	public static final String E_FILE_SOCKET_CLOSE = "10319";
	/**服务启动失败*/
	public static final String E_FILE_SVR_START_FAIL = "10320";
	//--工具组
	/**日期格式化失败*/
	public static final String E_UTIL_DATETOOL_FORMAT = "10400";
	/**日期转换出错*/
	public static final String E_UTIL_DATETOOL_DATEFORMAT = "10401";
	
	/**工具类数据转换错误*/
	public static final String E_UTIL_TYPECONVERSION_ERR = "10402";
	
	/**压缩数据失败*/
	public static final String E_UTIL_COMPRESS_BYTE_ERR = "10403";
	
	/**压缩文件失败*/
	public static final String E_UTIL_COMPRESS_FILE_ERR = "10404";
	
	/**解压缩字节数据失败*/
	public static final String E_UTIL_DECOMPRESS_BYTE_ERR = "10405";
	
	/**解压缩文件失败*/
	public static final String E_UTIL_DECOMPRESS_FILE_ERR = "10406";
	
	/**编码转换失败*/
	public static final String E_UTIL_ENCODE_ERR = "10407";
	
	/**编码转换失败*/
	public static final String E_UTIL_ENCODE_EBCDIC_FILE_ERR = "10408";
	
	/**
	 * Last code of the first util run, 10400 to 10409. The sock, bean, FTP, SFTP and sequence
	 * codes below keep the E_UTIL_ prefix and continue the numbering at 10410 to 10415, so the
	 * util group spans 10400 to 10415.
	 */
	public static final String E_UTIL_ESERVICE = "10409";
	//--sock 操作
	/**Sock 读取数据出错*/
	public static final String E_UTIL_SOCK_READ	= "10410";
	
	/**bean为空*/
	public static final String E_UTIL_BEANNULL	= "10411";
	/**FTP client create failed*/
	public static final String E_UTIL_FTPCONNERROR	= "10412";
	/**SFTP UPLOD FILE ERROR*/
	public static final String E_UTIL_SFTPUPLOADERROR	= "10413";
	/**SFTP DOWNLOAD FILE ERROR*/
	public static final String E_UTIL_SFTPDOWNLOADERROR	= "10414";
	/**id is null */
	public static final String E_UTIL_SEQ_NULL = "10415";
	//--数据格式化
	/**格式化数据失败*/
	public static final String E_FMT_PARSEFAILED = "11000";
	/**无法匹配MARK,不被识别的数据或标识*/
	public static final String E_FMT_MARK_NOTFIND = "11001";
	/**数据格式与mark规则不符*/
	public static final String E_FMT_ROW_UNEXPECT = "11002";
	/**无此类数据*/
	public static final String E_FMT_NOEXIST = "11003";
	/**无法识别的转化类型*/
	public static final String E_FMT_UNDEFINE_TRAN = "11004";
	/**格式化数据失败*/
	public static final String E_FMT_BUILDFAILED = "11005";
	/**结尾符错误*/
	public static final String E_FMT_UNEXPECTENDING = "11006";
	/**格式化解析域项错误*/
	public static final String E_FMT_PARSEITEMFAILED = "11007";
	/**未发现该域*/
	public static final String E_FMT_ITEM_NOTFIND = "11008";
	/**构造域项失败*/
	public static final String E_FMT_BUILDITEMFAILED = "11009";
	/**分离所有元素失败*/
	public static final String E_FMT_PROCBUFFERFAILED = "11010";
	/**不被识别的标识*/
	public static final String E_FMT_UNEXPECTMARK = "11011";
	/**mark的BITMPA和域项实际的个数不符*/
	public static final String E_FMT_BITMAPUNEQUALES = "11012";
	/**XML类型错误*/
	public static final String E_FMT_WRONGSOAPTYPE = "11013";
	/**不支持的报文类型*/
	public static final String E_FMT_UNSUPPORTFMT = "11014";
	/**创建mark失败*/
	public static final String E_FMT_MARK_CREATEFAILED = "11015";
	
	/**解析缓存区错误*/
	public static final String E_FMT_BUFFERERR = "11016";
	/**报文转换成对象前报文错误*/
	public static final String E_FMT_PARSE_BEFORE_ERR = "11017";
	/**解析报文到item item必须定义*/
	public static final String E_FMT_PARSE_ITEM_VALUE = "11018";
	/**建立报文到copy必须定义*/
	public static final String E_FMT_BUILD_ITEM_VALUE = "11019";
	
	/**
	 * Format group, which runs from 11000 to 11026. 11020 sits between the build-item code 11019
	 * and the two JSON codes that follow.
	 */
	public static final String E_FMT_RELATION_ERR="11020";
	
	/**
	 * Format group, 11021. It is paired with E_FMT_JSON_PARSEEND_ERR at 11022.
	 */
	public static final String E_FMT_JSON_PARSEROOT_ERR="11021";
	
	/**
	 * Format group, 11022. The next code, 11023, is the copy-fill error.
	 */
	public static final String E_FMT_JSON_PARSEEND_ERR="11022";
	
	/**维度为0的copy填充错误*/
	public static final String E_FMT_ITEMFILL_ERR="11023";

	/**创建符合目标定长报文中域拷贝长度大于定长报文中域的长度**/
	public static final String E_FMT_BUILD_ITEM_MORE_LENGTH = "11024";

	/**创建符合目标定长报文中域是数值型时对应的属性值为null**/
	public static final String E_FMT_BUILD_ITEM_IS_NULL = "11025";

	/**解析定长报文中的域是数值型时对应的属性值为null**/
	public static final String E_FMT_PARSE_ITEM_NULL = "11026";
	//--通信交换
	/**通信异常*/
	public static final String E_COMM_TRANSFER = "11100";
	/**
	 * Communication group, which starts at 11100. This is 11101, directly after the general
	 * transfer code.
	 */
	public static final String E_COMM_TRANSFER_NOHOST = "11101";
	/**接收文件出错*/
	public static final String E_COMM_FILECLIENT_RECVERR = "11102";
	/**通信处理超出规定的时间*/
	public static final String E_COMM_TRANSFER_TIMEOUT = "11103";
	/**建立链接失败*/
	public static final String E_COMM_SOCK_TIMEOUT = "11104";
	/**读取sock失败*/
	public static final String E_COMM_SOCK_READ = "11105";
	/**创建conn时超时*/
	public static final String E_COMM_CREATECONN_TIMEOUT = "11106";
	/**通信失败*/
	public static final String E_COMM_TRANSFERFAIl = "11107";
	
	/**交换异常*/
	public static final String E_COMM_TRANSFER_FAIL = "11108";
	
	/**交换超时*/
	public static final String E_COMM_TRAN_TIMEOUT = "11109";
	
	/**接收数据失败*/
	public static final String E_COMM_RECVDATA_FAIL = "11110";
	
	/**调用WebService异常*/
	public static final String E_WS_CALL_FAIL = "11111";
	
	/**已发送的电子影像文件请求失败*/
	public static final String E_WS_REQUEST_FAIL = "11112";
	
	/**调用远程影像服务异常*/
	public static final String E_WS_INVOKE_REMOTE = "11113";
	
	/**
	 * Communication group, 11114. It sits between the remote image service code 11113 and the send
	 * codes from 11115.
	 */
	public static final String E_COMM_CONNECT = "11114";
	
	
	/**发送数据失败*/
	public static final String E_COMM_SOCK_SEND = "11115";
	/**
	 * Communication group, 11116, the first of three consecutive send and receive codes next to
	 * E_COMM_SOCK_SEND.
	 */
	public static final String E_COMM_SEND_FAIL = "11116";
	/**
	 * Communication group, 11117.
	 */
	public static final String E_COMM_SEND_ERR = "11117";
	/**
	 * Communication group, 11118. No constant here uses 11119; the next one, E_COMM_CRT_ERR, is
	 * 11120.
	 */
	public static final String E_COMM_RECV_ERR = "11118";
	/**创建错误*/
	public static final String E_COMM_CRT_ERR = "11120";
    /**打开队列错误*/
	public static final String E_OPEN_QUEUE_ERR = "11121";
//	--DTA
	/**DTA.startDTA的错误 SrvrCnnctrException*/
	public static final String E_DTA_START = "11200";
	/* DTA.createDTA的错误SystemException*/
	public static final String E_DTA_CREATE = "11201";
	/*DTA.changeDTA的错误SrvrCnnctrException*/
	public static final String E_DTA_CHANGE = "11202";
	/*DTA.restartDTA的错误SrvrCnnctrException*/
	public static final String E_DTA_RESTART = "11203";
	/*DTA.stopDTA的错误SrvrCnnctrException*/
	public static final String E_DTA_STOP = "11204";
	/*错误异常：DTA inst handle is null SrvrCnnctrException*/
	public static final String E_DTAINST_HANDLE = "11205";
	
	/*DTA.getDOMM的错误    FormatException*/
	public static final String E_DTA_GETDOMM = "11206";
	/*DTA.reflect的错误	DataMapException*/
	public static final String E_DTA_REFLECT = "11207";
	/*DTA.event的错误	 SystemException*/
	public static final String E_DTA_EVENT = "11208";
	/*DTA.getConn的错误	SrvrCnnctrException*/
	public static final String E_DTA_GETCONN = "11209"; 
	/*DTA.route的错误	  RouteException*/
	public static final String E_DTA_ROUTE = "11210";
	/*FALURE translation time out.	  大包接收的超时控制异常*/
	public static final String E_DTA_PFMTGROUP_TIMEOUT = "11211";
	/**Read DTA's parameters from cnf file failed.	  DTA参数读取失败*/
	public static final String E_DTA_READPARM_FAILED = "11212";
	/**571 Source agent time out.	  源代理超时*/
	public static final String E_DTA_SRC_TIMEOUT = "11213";
	/**Can't get DTA right now cause it is pluging in or deleted back.	  插件时无实例*/
	public static final String E_DTA_PLUGIN_NODTA = "11214";
	/**Startting plugin {0} at {1} is failed.	 */
	public static final String E_DTA_PLUGIN_BEGIN = "11215";
	/**Updating plugin {0} at {1} is failed.	 */
	public static final String E_DTA_PLUGIN_UPDATE = "11216";
	/**Pluging out {0} at {1} is failed.	 */
	public static final String E_DTA_PLUGIN_END = "11217";
	/**Getting DTA instance {0} is failed while plugging.	插件时无实例*/
	public static final String E_DTA_PLUGIN_DTAINST = "11218";
	/**Getting DTAInfo d:{0} is failed while plugging	 插件时无DTA信息*/
	public static final String E_DTA_PLUGIN_DTAINFO = "11219";
	/**表达式 {0}运行错误错误	 */
	public static final String E_DTA_ERROR_EXPR = "11220";
	/**进入{0}数据类型错误	进入DTA数据格式不符*/
	public static final String E_DATAMAP_FAILED = "11221";
	/**{0} at {1} plugged start.	 */
	public static final String E_DTA_PLUGIN_CREATE = "11222";
	/**进入{0}数据类型错误	获取源数据类型错误*/
	public static final String E_DATAMAP_NOTYPE = "11223";
	/**取AgentInfo {0}信息超时	AGENT获取超时异常*/
	public static final String E_DTA_TIMEOUT = "11224";
	/**进入{0}数据拷贝错误	数据复制异常*/
	public static final String E_DATAMAP_COPY ="11225";
	/**进入{0}数据放置错误	数据放置异常*/
	public static final String E_DATAMAP_PUT ="11226";
	/**Fmt group can't be retry.	  报文组不能重试*/
	public static final String E_DTA_FAULTS ="11227";
	/**Fmt group request failed.	  请求格式组请求失败*/
	public static final String E_DTA_FMTGRP_REQ_FAILED ="11228";
	/**Service {0} start listening tnxs failed.	 监听服务失败*/
	public static final String E_DTA_SERVICE_LISTEN_FAILED ="11229";
	/**Fmt group is receiving.	  格式组正通信异常*/
	public static final String E_DTA_FMTGRP_RECEVIE ="11230";
	/**Fmt group response failed.	  格式组响应失败*/
	public static final String E_DTA_FMTGRP_RSP_FAILED ="11231";
	
	/**Service {0} is stopped for sonic resa.	 */
	public static final String E_DTA_SERVICE_STOP = "11232";
	
	/**Wait for service plugged to be handled time out.	  等待待处理超时*/
	public static final String E_DTA_HANDLE_TIMEOUT = "11233";
	
	/**获取子节点异常	Node connect faile*/
	public static final String E_DTA_NODECONN_FAILED ="11234";
	
	/**拆解发送异常数据失败	拆解发送异常数据失败*/
	public static final String E_DTA_SENDINNERRSP_FAILED ="11235";
	
	/**逻辑处理错误	逻辑处理错误*/
	public static final String E_DTA_HANDLESVCLOGIC_FAILED ="11236";
	
	/**格式化发送异常数据错误	格式化发送异常数据错误*/
	public static final String E_DTA_SENDFORMATERROR ="11237";
	
	/**STD 从xml file 获取响应报文错误	STD 从xml file 获取响应报文错误 */
	public static final String E_DTA_NORSPERROR = "11238";
	
	/** node is unavailable */
	public static final String E_DTA_NODENULL = "11239";
	
	/** 所有的Instance都处于忙碌状态  */
	public static final String E_DTA_IDLEINSTNONE = "11240";
	
	/** 解析报文错误  */
	public static final String E_DTA_FMTPARSEERR = "11241";
	
	/** 超过最大可以侦听的连接数 */
	public static final String E_DTA_CUSTMAXERR = "11242";
	
	/** 超过该类服务最大可以侦听的连接数 */
	public static final String E_DTA_SVCMAXERR = "11243";
	
	/** 超过单独机器的最大可以侦听的连接数 */
	public static final String E_DTA_MAXERR = "11244";
	
	/**非法客户*/
	public static final String E_DTA_BLACKERR = "11245";
	
	/**更新错误*/
	public static final String E_DTA_UPDATEERR = "11246";
	
	/**更新错误*/
	public static final String E_DTA_UPDATEIOERR = "11247";
	
	/**修改内存中客户最大连接错误*/
	public static final String E_DTA_UPDATECUSTMAXERR = "11248";
	
	/**修改内存中服务最大连接错误*/
	public static final String E_DTA_UPDATESVCMAXERR = "11249";
	
	/**创建MQ CHANNEL错误*/
	public static final String E_DTA_MQ_NOCHANNEL = "11250";
	
	/**从文件获取数据类报文错误*/
	public static final String E_DTA_CLIENTDTASENDINNERRSPERR = "11251";
	
	/**服务交易是站外交易*/
	public static final String E_DTA_ERROR_DEFINEURL = "11252";
	
	/**
	 * black DTA.
	 */
	public static final String E_DTA_BLACK = "11260";
	/**
	 * sesson is null 
	 */
	public static final String E_DTA_SESSIONISNULL = "11261";
	
	/**
	 * DTA group, 11262. It opens four consecutive JMS codes that run to 11265.
	 */
	public static final String E_DTA_JMS_CONFERR = "11262";
	/**
	 * DTA group, 11263.
	 */
	public static final String E_DTA_JMS_CONNERR = "11263";
	/**
	 * The character between JMS and SENDERR is a full-width low line, not an ASCII underscore.
	 * Java accepts it in an identifier, so this compiles, but any reference must use that same
	 * character or the name will not resolve.
	 */
	public static final String E_DTA_JMS＿SENDERR = "11264";
	/**
	 * DTA group, 11265, the last JMS code. The next value, 11266, is the no-service code.
	 */
	public static final String E_DTA_JMS_RECVERR = "11265";
	
	/** 找不到请求的服务 */
	public static final String E_DTA_INPUTNOSERVICE = "11266";
	/**
	 * DTA group, 11267. The other MQ code in this group, E_DTA_MQ_NOCHANNEL, is 11250.
	 */
	public static final String E_DTA_MQ_NO_MESSAGEID = "11267";
	/**
	 * DTA group, 11268.
	 */
	public static final String E_DTA_MQ_GET_MESSAGE = "11268";
	
	/** 连接还未建立DTA连接时就向DUBBO请求了*/
	public static final String E_DTA_LINK_NOSESSION_ERR = "11269";
	
	/** 未定义的链路协议 */
	public static final String E_DTA_LINK_NOPROTOCOLFMT_ERR = "11270";
	
	//取InputStream失败
	public static final String E_DTA_LINK_GETINPUTSTREAM_ERR = "11271";
	
	//Session为空
	public static final String E_DTA_LINK_SESSIONNULL_ERR = "11272";
	/** 服务逻辑未找到 */
	public static final String E_DTA_SVCLOGIC_NOTFOUND = "11273";
	/**
	 * DTA group, 11274. It comes between the service-logic-not-found code 11273 and the RPC call
	 * code 11275, which is the highest DTA value here.
	 */
	public static final String E_DTA_FLOW_ERR = "11274";
	
	/**RPC请求调用错误*/
	public static final String E_DTA_RPC_CALL_ERR = "11275";
	//--队列操作
	/**往事务消息注册组中增加事务消息节点出错*/
	public static final String E_DRQ_TRANMSGREG_ADD = "12000";
	/**从事务消息注册组中移除事务消息节点出错*/
	public static final String E_DRQ_TRANMSGREG_REM = "12001";
	/**平台内部事务消息注册组中加入并行序号时出错*/
	public static final String E_DRQ_PARAL_ADD = "12002";
	/**往上级队列服务回复消息出错*/
	public static final String E_DRQ_SENDDATA = "12003";
	/**队列服务启动错误*/
	public static final String E_DRQSERVER_START = "12004";
	/**从并行序号队列 中易出序号出错*/
	public static final String E_DRQ_PARAL_REDUCE = "12005";
	/**检查交易优先级出错*/
	public static final String E_DRQ_PARAL_PRIO_ERR= "12006";
	/**并行序号达到最大*/
	public static final String E_DRQ_PARAL_MAX_OUT = "12007";
	/**优先级超过最大值*/
	public static final String E_DRQ_PARAL_PRIO_OUT = "12008";
	
	/**路由DTA错误*/
	public static final String E_ROUTE_DTA = "12199";
	/**请求为空*/
	public static final String E_ROUTE_REQ_NULL = "12100";
	/**路由模块返回的请求格式组出错*/
	public static final String E_ROUTE_REQ = "12101";
	/**响应为空*/
	public static final String E_ROUTE_RSP_NULL = "12102";
	/**路由模块返回的响应格式组出错*/
	public static final String E_ROUTE_RSP = "12103";
	/**路由负载为空*/
	public static final String E_ROUTE_ENEA_NULL = "12104";
	/**路由模块负载获取出错*/
	public static final String E_ROUTE_ENEA = "12105";
	/**获取机器名出错*/
	public static final String E_ROUTE_MACHNAME = "12106";
	/**负载获取错误*/
	public static final String E_ROUTE_BALAN = "12107";
	/**机器加载出错*/
	public static final String E_ROUTE_MACHLANCH = "12108";
	/**子系统路由配置文件错误*/
	public static final String E_ROUTE_SUBSYS = "12109";
	/**负载获取错误*/
	public static final String E_ROUTE_DEPLOY = "12110";
	/**负载获取错误*/
	public static final String E_ROUTE_DTALANCH = "12111";
	/**负载获取错误*/
	public static final String E_ROUTE_SVCLANCH = "12112";
	
	/**负载获取错误*/
	public static final String E_ROUTE_NODE = "12113";
	
	/**限次限额超过允许的最大值*/
	public static final String E_LIMIT_ERROR = "12114";
	
	/**mach name in routecfg is null*/
	public static final String E_ROUTE_MACHNAMENULL = "12115";

	//--Datadict 字典处理
	/**字典初始化文件名为空*/
	public static final String E_POOL_XMLFILENAME			= "13300";
	/**字典初始化文件定义节点为空*/
	public static final String E_POOL_XMLNONODE				= "13301";
	/**数据元素节点必须配置一条*/
	public static final String E_POOL_XMLRECNUM				= "13304";
	/**属性init ,alias,class不可以全为空*/
	public static final String E_POOL_XMLNONENULL			= "13309";
	/**文件读取错误*/
	public static final String E_POOL_FILEXMLERR			= "13318";
	/**ver 节点没有name属性*/
	public static final String E_POOL_NONAME			= "13319";
	/**ver 节点没有version属性*/
	public static final String E_POOL_NOVERSION			= "13320";
	/**字典dataelem节点没有type属性*/
	public static final String E_POOL_DATAELEMTYPEFIELD= "13321";
	/**字典类型没有在数据字典中定义*/
	public static final String E_POOL_DATAELEMNODATADICT= "13322";
	/**重复定义属性*/
	public static final String E_POOL_XMLNODEATTRREPEAT	= "13323";
	/**资源名称为空*/
	public static final String E_POOL_RESNAMENOTNULL = "13324";
	/**在数据字典中没有该资源定义*/
	public static final String E_POOL_NORESWITHTHETYPE = "13325";
	/**资源版本号为空*/
	public static final String E_POOL_RESVERSIONNOTNULL = "13326";
	/**该版本数据元素在数据字典中找不到*/
	public static final String E_POOL_GETVALUEFROMSP = "13327";
	/**创建数据字典列表失败*/
	public static final String E_POOL_CREATEVERLIST = "13328";
	/**加载数据字典列表失败*/
	public static final String E_POOL_LOADVERLIST = "13329";
	/**未找到当前版本*/
	public static final String E_POOL_NOCURVER = "13330";
	/**数据字典版本记录状态不合法*/
	public static final String E_POOL_VER_ILLEGALITY = "13331";
	/**无法分配共享内存空间*/
	public static final String E_POOL_MAXSHMVER = "13332";
	/**数据元素编码失败*/
	public static final String E_POOL_ENCODE_ERR = "13333";
	/**重复元素不能有相同的属性*/
	public static final String E_POOL_SAME_NAME = "13334";
	/**数据元素分割符编码失败*/
	public static final String E_POOL_DLMT_ENCODE = "13335";
	
	/**记录最大版本号达到最大*/
	public static final String E_POOL_MAX_VER_ERR = "13336";
	/**无元素遍码表*/
	public static final String E_POOL_ELEMENT_VAULEDEFT = "13337";
	
	/**加载数据字典*/
	public static final String E_POOL_LOADXMLERR = "13338";
	/**解析节点异常*/
	public static final String E_POOL_PARSEXMLERR = "13339";
	/**元素别名为空*/
	public static final String E_SETNULL = "13340";
	/**字典类型节点数量不合法*/
	public static final String E_POOL_LOADXMLERR_NODE = "13341";
	
	//--android 转换
	/**百分比错误*/
	public static final String E_SIM_PERCENT = "14000";
	
	//--异步计作业类
	/**任务读取配置文件错误*/
	public static final String E_AUTO_PROCCONFERR       = "14100";
	/**提交作业时状态不正确*/
	public static final String E_AUTO_WRONGSTATUS       = "14101";
	/**同时未处理任务量超过限制*/
	public static final String E_AUTO_OUTOFSIZE         = "14102";
	/**异步类调用预警失败*/
	public static final String E_AUTO_CALLALAFAILED     = "14103";
	/**预警在预警平台未配置或未启动*/
	public static final String E_AUTO_ALAPROCFAILED     = "14104";
	/**请求参数有误*/
	public static final String E_AUTO_ILLEGALPARAM      = "14105";
	/**Reflact job failed.*/
	public static final String E_AUTO_UNSUPPORTJOB      = "14106";
	/**
	 * Asynchronous job group, which runs from 14100 to 14114. This is 14107, between the job
	 * reflection code 14106 and the cancel code 14108.
	 */
	public static final String E_AUTO_SERIAL            = "14107";
	/** Job is canceled */
	public static final String E_AUTO_CANCEL            = "14108";
	/** redis object is null */
	public static final String E_AUTO_REDIS_NULL        = "14109";
	/** redis operate error*/
	public static final String E_AUTO_REDIS_ERROR       = "14110";
	/** redis version error*/
	public static final String E_AUTO_REDIS_VERSION     = "14111";
	/** custom bean run error */
	public static final String E_AUTO_CUSTOMRUN         = "14112";
	/** machine is busy*/
	public static final String E_AUTO_TASK_MACH         = "14113";
	/** get machine to deal with the task error*/
	public static final String E_AUTO_TASK_MACH_TASK    = "14114";
	
	//--BPM 业务流程管理平台
	
	/**数据源字段为空*/
	public static final String E_BPM_DSNAMENULL 			= "15000";
	/**局部事务管理器为空*/
	public static final String E_BPM_TXMBEANNULL 			= "15001";
	/**数据对象还原失败*/
	public static final String E_BPM_DPRESTOREERR 			= "15002";
	/**远程服务调用失败*/
	public static final String E_BPM_NOREMOTECALL 			= "15003";
	/**本地服务调用失败*/
	public static final String E_BPM_NOLOCALCALL 			= "15004";
	/**Bpm.flow transcation error . */
	public static final String E_BPM_FLOWERR 				= "15005";
	/**无空闲实例 */
	public static final String E_BPM_IDLEINSTNONE 			= "15006";
	/**ALA 实例未启动 */
	public static final String E_BPM_ALANOTSTART 			= "15007";
	/**服务实例未启动 */
	public static final String E_BPM_SVCNOTSTART 			= "15008";
	/**外部DB出错*/
	public static final String E_BPM_FLOWDBMSQL 			= "15009";
	/**外部服务调用出错*/
	public static final String E_BPM_FLOWEXTSVC 			= "15010";
	/**tool manage start failed*/
	public static final String E_BPM_MANAGESTSRTERR 		= "15011";
	/**tool manage stop failed*/
	public static final String E_BPM_MANAGESTOPERR 			= "15012";
	/**服务调用EXT出错*/
	public static final String E_BPM_EXTCALLERR             = "15013";
	/**Bpm.flow transcation error . */
	public static final String E_BPM_FLOWCOMERR             = "15014";
	/**合并分支错误*/
	public static final String E_BPM_MERGED                 = "15015";
	/**嵌套调用错误*/
	public static final String E_BPM_NESTEDCALLS            = "15016";
	
	/**module is wrong please check it	 */
	public static final String E_BPM_MODULEERR               = "15017";
	/**This module is none. */
	public static final String E_BPM_NONEMODULE              = "15018";
			
	/**ServiceLogic out element is null*/
	public static final String E_BPM_SVCLOGICOUTELEISNULL    = "15019";

	/**COME FROM tool datasource error*/
	public static final String E_BPM_DATASOURCENULL 		= "15020";
	/**COME FROM PACKAGE ;HEADER OR BODY CONVERED POJO ERROR !*/
	public static final String E_BPM_SDOTOPOJOERR 			= "15021";
	/**COME FROM PACKAGE ;HEADER OR BODY CONVERED POJO ERROR !*/
	public static final String E_BPM_POJOTOSDOERR 			= "15021";
	/**ROUTEKEY IN HEADER IS NONE*/
	public static final String E_BPM_NONEROUTEKEY 			= "15022";
	/**package outItemValue is never define*/
	public static final String E_BPM_ITEMISNULL 			= "15023";
	/**DateFormat is not wrong*/
	public static final String E_BPM_ITEMDATEFORMAT 		= "15024";
	/**Enum parameter not wrong.Check out enum type*/
	public static final String E_BPM_ITEMENUM 				= "15025";
	/**Enum parameter not defined.Check corresponding config*/
	public static final String E_BPM_ITEMENUMCION 			= "15026";
	
	/**Enum transfer wrong!!!Check Config!!!Please*/
	public static final String E_BPM_ITEMENUMTRANSFER 		= "15030";
	
	/**Expression parameter value is wrong.*/
	public static final String E_BPM_EXPR 					= "15031";
	
	/**requert dtaCode is null*/
	public static final String E_BPM_NONEDTANAME 			= "15027";
	
	/**requert service is none.*/
	public static final String E_BPM_NONESVCNAME 			= "15028";
	
	/**request service process declare type error!*/
	public static final String E_BPM_DDTATYPEERR 			= "15029";
	
	/**unkown BPM.*/
	public static final String E_BPM_UNKNOWNERR 			= "15030";

	
	/**
	 * Data access block, 15501 to 15510. It sits inside the 15xxx range but starts at 15501, above
	 * the BPM codes, which go no higher than 15031.
	 */
	public static final String E_DATA_LOADMAPPERERR = "15501";
	/**
	 * Data access block, 15502.
	 */
	public static final String E_DATA_LOADNODATASRC = "15502";
	/**
	 * Data access block, 15503. The insert, update, delete and select codes are consecutive, 15503
	 * to 15506.
	 */
	public static final String E_DATA_INSERTERR 	= "15503";
	/**
	 * Data access block, 15504.
	 */
	public static final String E_DATA_UPDATEERR 	= "15504";
	/**
	 * Data access block, 15505.
	 */
	public static final String E_DATA_DELETEERR 	= "15505";
	/**
	 * Data access block, 15506.
	 */
	public static final String E_DATA_SELECTERR 	= "15506";
	/**
	 * Data access block, 15507.
	 */
	public static final String E_DATA_STATEMENTNULL = "15507";
	/**
	 * Data access block, 15508.
	 */
	public static final String E_DATA_GETDATASOURCEERR = "15508";
	/**
	 * Data access block, 15509.
	 */
	public static final String E_DATA_BATCHERR		= "15509";
	/**
	 * Data access block, 15510, the last value in the block.
	 */
	public static final String E_DATA_JDBCERR 		= "15510";
	
	// --协议过模块
	/**协议处理过程中断言处理错误*/
	public static final String E_OUTPOINT_ASSIGNHANDL              = "16000";
	/**复杂处理超时*/
	public static final String E_INPOINT_COMPLICATINGHANDLER       = "16001";
	/**交易失败*/
	public static final String E_POINT_FAULTHANDLER				   = "16002";
	/**对应协议组件不存在*/
	public static final String E_POINT_PLUGINHANDLER 			   = "16003";
	/**组件协议格式化错误*/
	public static final String E_POINT_PROTOCOLFORAMTHANDLER       = "16004";
	/**
	 * Protocol point group, 16005. It sits between the protocol format code 16004 and the service
	 * code parse code 16006.
	 */
	public static final String E_POINT_RESPCODEHANDLER			   = "16005";
	/**服务码解析错误*/
	public static final String E_POINT_SERVICECODEHANDLER		   = "16006";
	/**服务码未发现错误*/
	public static final String E_POINT_SERVICECODENOFIND           = "16007";
	/**数据和组件转换错误*/
	public static final String E_POINT_TRANFORMATHANDLER		   = "16008";
	/**未找到协议元素定义的数据错误*/
	public static final String E_POINT_NOELEMENTDEFFOUNDERROR      = "16009";
	/**冲正错误*/
	public static final String E_POINT_REVERSALHANDLER             = "16010";
	/**获取服务码错误*/
	public static final String E_POINT_GETSERVICECODERROR          = "16011";
	/**入口报文长度错误*/
	public static final String E_POINT_INPOINFMTLENGTHERROR        = "16013";
	/**入口名称为空错误*/
	public static final String E_POINT_INPOINTNAMENULL             = "16012";
	/**异常处理错误*/
	public static final String E_POINT_EXCEPTIONHANDLEERROR        = "16014";
	/**链接失败错误*/
	public static final String E_POINT_CONNERROR			       = "16015"; 
	/**POST格式化解析错误*/
	public static final String E_POINT_PARSEPOSTFORMATERROR        = "16016";
	/**入口停止错误*/                                    
	public static final String E_POINT_STOP                        = "16017";
	/** OUTPOINT.outputStack：发送数据失败！*/
	public static final String E_OUTPOINT_OUTPUTSTACKERROR        = "16018";
	/** 出口URl配置错误*/
	public static final String E_OUTPOINT_OUTPUTURL               = "16019";
	
	/** 解析报文项错误*/
	public static final String E_POINT_PASEITEMERROR               = "16020";
	/** JSON格式转换错误*/
	public static final String E_POINT_JSONFORMATERROR             = "16021";
	/** JAVA构造函数名为空或该类不存在*/
	public static final String E_INPOINT_ALANAMEISNULLERROR        = "16022";
	/** 链接失败*/
	public static final String E_OUTPOINT_CONNERROR                = "16023";
	/** 流程处理失败*/
	public static final String E_OUTPOINT_FLOWERROR                = "16024";
	
	/**数据组件转换错误*/
	public static final String E_POINT_DATA_ERR					   = "16025";
	
	/** POST请求时结构错误或出错*/
	public static final String E_POINT_POST_ERR					   = "16026";
	/** 创建Java访问其他java的bean类失败*/
	public static final String E_POINT_CREATEJAVABEAN_ERR		   = "16027";
	/** 创建Java访问dubbox接口失败*/
	public static final String E_POINT_CREATEDUBBOX_CONF_ERR	   = "16028";
	/** 创建Java访问CSE接口失败*/
	public static final String E_POINT_CREATECSE_CONF_ERR		   = "16029";
	/** 报文为空*/
	public static final String E_POINT_FORMATNULL				   = "16030";
	/** 动态部署错误*/
	public static final String E_POINT_DEPLOYHANDLER               = "16031";
	
	/** 没有所在的节点，该信息未配置,扭转服务启动出错*/
	public static final String E_CONSOLE_NO_NODE_ID_ERR               = "16500";
	/** 转换路径文件错误*/
	public static final String E_CONSOLE_FS_CONFIG_ERR               = "16501";
	
	/**
	 * Agent group, starting at 17001. No constant here uses 17000.
	 */
	public static final String E_AGENT_ERROR = "17001";
	/**
	 * Agent group, 17002.
	 */
	public static final String E_AGENT_SIZEERROR = "17002";
	/**
	 * Agent group, 17003.
	 */
	public static final String E_AGENT_GETIDERROR = "17003";
	/**
	 * Agent group, 17004. E_AGENT_SVCNOREG below holds the same string.
	 */
	public static final String E_AGENT_SVCNORUN = "17004";
	/**
	 * Agent group, 17005. E_AGENT_DTANOREG below holds the same string.
	 */
	public static final String E_AGENT_DTANORUN = "17005";
	
	/**
	 * Same string as E_AGENT_SVCNORUN, "17004". A caller that sees only the code cannot tell which
	 * of the two constants produced it, and both match the same equals test or switch case.
	 */
	public static final String E_AGENT_SVCNOREG = "17004";
	/**
	 * Same string as E_AGENT_DTANORUN, "17005". The two names compare equal by value, so handling
	 * keyed on the code treats them as one.
	 */
	public static final String E_AGENT_DTANOREG = "17005";
	/**
	 * Agent group, 17006, the highest agent value.
	 */
	public static final String E_AGENT_GETMAPNUL = "17006";
	/**
	 * The only code in the 18000 range, and the highest value in the class.
	 */
	public static final String E_APP_ERR = "18000";
	
	
	
}
