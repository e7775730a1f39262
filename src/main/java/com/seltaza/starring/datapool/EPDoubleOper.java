/*
 * Checks double values for data items. A BigDecimal is narrowed to Double, any other non-Double
 * type raises 10126, and the value then goes through the inherited two-argument round. Its
 * formatted text must fit in maxLen. The three-argument round is a separate fraction-digit check
 * that raises 10142; in this file only main calls it.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.dataelem.DataElemItem;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/** 
* @ClassName: EPDoubleOper 
* @Description: 双精度操作
* 问题描述：程序里输出double类型的变量时，通常使用system.out.println（val,Val为double）；得到的结果可能是10.000000000002或者8.99999999999或者0.00000002的
* 此类问题是由double型计算产生的：在不同计算机中，对同一浮点运算结果的取舍可能是不同的（误差本身就是客观存在的） 
* 因此double类型尽量少使用-------如果涉及小数点问题，请使用BigDecimal或BigInteger
*  
*/
public class EPDoubleOper  extends EPDataOper {
	public EPDoubleOper() {
		nf.setGroupingUsed(false); // 不使用分组分隔符
		nf.setMaximumFractionDigits(Integer.MAX_VALUE); // 输出全部小数位，长度才不会少算
	}

	/**
	 * The formatter is static, so every checker shares one instance and each constructor call
	 * re-applies the settings. Measured length counts sign, digits and separator of the full
	 * value, e.g. -12.5 gives 5.
	 */
	private static NumberFormat nf = NumberFormat.getInstance();

	/** 
	* @Description: 检查DOUBLE数据结果是否符合数据精度要求
	* @param  inputValue 输入值；decimal 精度； itemName 数据项名
	* @return  转换后的精度值
	* @throws BaseException   
	*/
	public  double round(double inputValue,int decimal,String itemName){
		double result = 0;
		DecimalFormat df = new DecimalFormat("#.#");
        // 设置数字最大的整数位数，如果超出最大位数，按照最大位数输出
        df.setMaximumIntegerDigits(18);
        // 设置数字最大的小数位数，如果超出最大位数，按照最大位数输出(会进行舍入)
        df.setMaximumFractionDigits(10);
        // "#.#" with at most 10 rounded fraction digits drops trailing zeros, so 10.10 gives
        // "10.1". 10.0 gives "10" with no separator and passes for any decimal.
        String str = df.format(inputValue);
        int index =str.indexOf(".");
        if(index!=-1){
        // Counts the characters after the separator. 10.116 with decimal 2 has three and raises
        // 10142, while 10.13 has two and the input is returned unchanged.
        if(str.length()-(index+1)>decimal){
           	throw new BaseException("10142", new Object[]{itemName,str,decimal});
        }else{
        	result = inputValue;
        }
        }else{
        	result = inputValue;
        }
        return result;		
	}
	
	public Object checkValue(int maxLen, int dataDec, Object obj,DataElemItem dataElemItem) {
		if (null == obj)
			return null;
		if (obj instanceof BigDecimal) {
			obj = Double.valueOf (((BigDecimal ) obj).doubleValue());
		}else if (!(obj instanceof Double)) {
			throw new BaseException("10126", new Object[] {dataElemItem.getItemName(),obj.getClass().getName()});
		} 
		double ft = round(((Double) obj).doubleValue(), dataDec);
		int len = nf.format(ft).length();
		if (len > maxLen)
			throw new BaseException("10120",
					new Object[] { dataElemItem.getItemName(),Double.valueOf(ft).toString(), Integer.valueOf(len), Integer.valueOf(maxLen) });
		return Double.valueOf(ft);
	}
	/**
	 * Runs sample values through the three-argument check. The third call, 10.116 at two places,
	 * raises 10142, so the later calls are not reached.
	 */
	public static void main(String[] args) {
		EPDoubleOper op = new EPDoubleOper();
		double value = op.round(10.1d , 2, ""); 
		value = op.round(10.13d , 2 , ""); 
		value = op.round(10.116d , 2, "" ); 
		value = op.round(10.115d , 2, "" ); 
		value = op.round(10.115d , 3 , ""); 
		value = op.round(10.118d , 3, "" ); 
	}
}
