/*
 * Produces masked text for data values from the desensitization settings of a data dictionary
 * entry. getDataDictByElName resolves a dotted element path to its dictionary entry by walking
 * data elements in the resource pool. getDSTValue then hides the value, replaces a range of it
 * with characters decoded from a hex string, or evaluates a configured expression. Strings and
 * numbers are masked as text, and byte arrays are rendered as hex with the chosen range replaced.
 */
package com.seltaza.starring.log.datapool;

import com.seltaza.starring.expr.IExpr;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.desensitization.Desensitization;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

/**
 * 脱敏细项操作类
 *
 */
public class DSTOper {

    /**
     * 脱敏类型替换字符转换为ASCII失败
     */
	private static final String REPLACECHAR_CONVERSION_FAIL = "脱敏类型[%s]替换字符[%s]转换为ASCII失败，不予替换";
    /**
     * 脱敏类型替换定制错误,替换起始位置大于实际长度
     */
    private static final String REPLACECHAR_DESIGN_FAIL = "脱敏类型[%s]替换定制错误,替换起始位置[%s]大于实际数值长度[%s]，不予替换";
	/**
	 * <UL>
	 * <LI>方法名：getDSTValue</LI>
	 * <LI>方法描述：根据数据字典对象获取脱敏处理</LI>
	 * <LI>参数：DataDict dataDict 数据字典对象</LI>
	 * <LI>参数：Object value 脱敏数值</LI>
	 * <LI>返回：String 脱敏后字符</LI>
	 * </UL>
	 */
    public static String getDSTValue(DataDict dataDict, Object value){
    	// Any type other than hidden, replace or expr yields null.
    	String type = dataDict.getDesensitization().getType();
    	if("hidden".equals(type)){
    		return "";
    	}else if("replace".equals(type)){
    		return new DSTOper().desenReplacement(dataDict, value);
    	}else if("expr".equals(type)){
    		IExpr expr = (IExpr) SpringUtil.getBean("exprBean");
    		Desensitization dst = dataDict.getDesensitization();
    		// The value argument is not used in this branch: the expression is evaluated with the
    		// tpId from DtaInfo and 0, and its result alone becomes the output.
    		Object obj = expr.calcExpr(dst.getReplaceExpr(), DtaInfo.getInstance().getTpId(), 0);
			String str = null;    
			if (obj instanceof Short || obj instanceof Integer ||  
				obj instanceof Long || obj instanceof Float ||  
				obj instanceof Double) {
				str = "" + obj;    
			}else if (obj instanceof String) {    
				str = (String)obj;    
			}else {    
				str = obj.toString();    
			}
			return str;
    	}else{
    		return null;
    	}
    	
    }
	/**
	 * <UL>
	 * <LI>方法名：getDataDictByElName</LI>
	 * <LI>方法描述：根据数据元名称获取数据字典对象</LI>
	 * <LI>参数：String elName 数据元名称</LI>
	 * <LI>返回：DataDict 数据字典对象</LI>
	 * </UL>
	 */
	public static DataDict getDataDictByElName(String elName){
		// A path such as ROOT.list[2].amt becomes {ROOT, list, amt} once bracket indexes are
		// stripped; a name without a dot gives no dictionary.
		String[] nameList = new DSTOper().splitStr(elName, "\\.");
		if(nameList == null){
			return null;
		}
		return new DSTOper().getDataDict(nameList);
	}
    
    private String[] splitStr(String elName,String seperator){
		if(elName == null){
			return null;
		}
		String[] strArray = elName.split(seperator);
		if(strArray.length < 2){
			return null;
		}
		for(int i = 0; i < strArray.length; i++){
			strArray[i] = getName(strArray[i]);
		}
		return strArray;
	}
    
    private String getName(String name){
    	if(StringTool.isNullOrEmpty(name)){
    		TransLog.getInstance().error("10001", name);
    		return null;
    	}
    	int iStart = name.indexOf("[");
		int iEnd = name.indexOf("]");
		if(iStart == -1 && iEnd == -1){
			return name;
		}else if(iStart == -1 || iEnd == -1){
			// Having only one of the two brackets is logged with code 10134, and the segment
			// becomes null.
			TransLog.getInstance().error("10134", name);
    		return null;
		}else{
			// Only the text before the first '[' is kept, so list[2] gives list.
			return name.substring(0, iStart);
		}
    }
    
    private DataDict getDataDict(String[] strs){
    	// Each step treats strs[i] as a data element and strs[i+1] as one of its items; for A.b.c,
    	// A is looked up, b is an element item so strs[1] becomes its type name T, then T is
    	// looked up and c's dictionary is returned.
    	for(int i = 0; i < strs.length - 1; i++){
			//查询结构元素
			DataElement dataElement = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, strs[i]);
			if(dataElement == null){
				return null;
			}
			// 查询结构元素项
			DataElemItem dataElemItem = dataElement.getDataElemItem(strs[i + 1]);
			if(dataElemItem == null){
				return null;
			}
			// 检查结构元素项是否为叶节点元素
			if(dataElemItem.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT && (i + 2) == strs.length){
				return dataElemItem.getDataDict();
			}else if(dataElemItem.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM){
				strs[i + 1] = dataElemItem.getTypeName();
			}else{
				break;
			}
				
		}
    	return null;
    }
    //Object类型获取脱敏处理后数值
    private String desenReplacement(DataDict dataDict, Object obj){
    	Desensitization dst = dataDict.getDesensitization();
    	if(obj instanceof Short){
    		return StringDesenReplace(dst, ((Short)obj).toString());
    	}else if(obj instanceof Integer){
    		return StringDesenReplace(dst, ((Integer)obj).toString());
    	}else if(obj instanceof Long){
    		return StringDesenReplace(dst, ((Long)obj).toString());
    	}else if(obj instanceof Float){
    		// Floats and doubles are first fixed to the dictionary's decimal places, so with 2
    		// decimals 3.14159 becomes 3.14 before masking.
    		return StringDesenReplace(dst, String.format("%."+dataDict.getDataDec()+"f", Float.valueOf(obj.toString())));
    	}else if(obj instanceof Double){
    		return StringDesenReplace(dst, String.format("%."+dataDict.getDataDec()+"f", Double.valueOf(obj.toString())));
    	}else if(obj instanceof String){
    		return StringDesenReplace(dst, obj.toString());
    	}else{
    		// Every value that is not a number or String must be a byte array here.
    		return StringDesenReplace(dst, (byte[])obj);
    	}
    }
    //byte数组类型转换为脱敏处理数值(十六进制)
    private String StringDesenReplace(Desensitization dst, byte[] value){
    	/*
    	 * 起始最大值设定：
    	 * 字节流时，起始位置大于等于最大长度时，不做替换处理
    	 * 字符串类型时，若起始位置大于等于最大长度，不做替换处理
    	 */
    	int startPos = dst.getStartPos();
    	int endPos = dst.getEndPos();
    	// Here replaceNum is an exclusive end index, not a count: bytes from startPos up to it are
    	// replaced, and an end not above the start means up to the last byte.
    	int replaceNum = endPos <= startPos ? value.length : endPos;
    	//替换字节,整数类型
    	String replaceChar = dst.getReplaceChar();
    	StringBuffer asciiStr = null;
    	try {
			asciiStr = convertHexToString(replaceChar);
		} catch (Exception e) {
			TransLog.getInstance().error(REPLACECHAR_CONVERSION_FAIL, dst.getName(),replaceChar);
			// A failed hex conversion is logged, and each masked byte is then shown as ?.
			asciiStr = new StringBuffer("?");
		}
    	StringBuffer strBuffer = new StringBuffer();	
		//每20字节换行输出
    	if(value.length > 0){
    		strBuffer.append(SysDef.LINE_SP).append('\t');
    	}
		for(int i = 0; i < value.length; i++){
			if(i != 0 && 0 == i%20){
				strBuffer.append(SysDef.LINE_SP).append('\t');
			}
			// With startPos 2, endPos 4 and replacement 2A, bytes 01 02 03 04 05 print as 01 02 *
			// * 05, on lines that break every 20 bytes.
			if(i >= startPos && i < replaceNum){
				strBuffer.append(asciiStr+" ");
			}else{
				strBuffer.append(String.format("%02X ", value[i]));
			}
		}
    	return strBuffer.toString();
    }
    
    //字符串类型转换为脱敏处理数值
    private String StringDesenReplace(Desensitization dst,String value){
    	/*
    	 * 起始最大值设定：
    	 * 字节流时，起始位置大于等于最大长度时，不做替换处理
    	 * 字符串类型时，若起始位置大于等于最大长度，不做替换处理
    	 */
    	int startPos = dst.getStartPos();
    	int endPos = dst.getEndPos();
    	// Here replaceNum is a count: endPos minus startPos, or everything from startPos to the
    	// end when endPos is not above startPos.
    	int replaceNum = endPos <= startPos ? value.length()-startPos : endPos-startPos;
    	if(replaceNum < 0 || startPos > value.length()){
    		// A start beyond the value's length, the only way the count turns negative, leaves the
    		// value unmasked.
    		TransLog.getInstance().info(REPLACECHAR_DESIGN_FAIL, dst.getName(),startPos,value.length());
    		return value;
    	}
    	
    	//替换字节
    	StringBuffer asciiStr = null;
    	String replaceChar = dst.getReplaceChar();
    	try { 
			 asciiStr = convertHexToString(replaceChar);
		} catch (Exception e) { 
			e.printStackTrace(BaseLog.getExpOut());
			TransLog.getInstance().info(REPLACECHAR_CONVERSION_FAIL, dst.getName(),replaceChar);
			// Unlike the byte version, a failed conversion returns the original value rather than
			// masking with ?.
			return value;
		}
		//替换字符为空时无法补充，不予替换
		if(asciiStr.length() == 0){
			TransLog.getInstance().info(REPLACECHAR_CONVERSION_FAIL, dst.getName(),replaceChar);
			return value;
		}
		//数据长度不足，末尾补充	length总长度
		while(asciiStr.length() <= replaceNum){
			asciiStr.append(asciiStr);
		}
		String replaceStr = asciiStr.substring(0, replaceNum);
		//创建字符对象，拼装报文
		StringBuffer strbuf = new StringBuffer();
		//替换起始
		strbuf.append(value.substring(0,startPos));
		//拼接替换字符
		strbuf.append(replaceStr);
		//末尾拼接
		if(strbuf.length() >= value.length()){
			// When endPos reaches past the value, the result is cut back to the value's length, so
			// ABCD with start 2 and end 20 gives AB**.
			return strbuf.substring(0,value.length());
		}else{
			// Otherwise the unmasked tail follows, so ABCDEFGH with start 2 and end 5 gives
			// AB***FGH.
			strbuf.append(value.substring(strbuf.length()));
		}
		return strbuf.toString();
    }
    //十六进制转换为ASCII
    private StringBuffer convertHexToString(String hex){  
    	StringBuffer strBuffer = new StringBuffer();
		// Reads two hex digits per character and ignores a trailing odd digit.
		for (int i = 0; i < hex.length()-1; i += 2) { 
			//将十六进制格式转换为字符 
			String output = hex.substring(i, (i + 2));  
			// A pair that is not hex throws NumberFormatException, which both callers catch.
			int decimal = Integer.parseInt(output, 16);  
			strBuffer.append((char)decimal);  
		}  
		return strBuffer;
	}
    
}
