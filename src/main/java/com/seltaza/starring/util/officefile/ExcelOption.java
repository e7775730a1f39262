package com.seltaza.starring.util.officefile;

import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ExcelOption extends OfficeOption implements IOfficeOption {	
	public WritableWorkbook workBook=null;//可写Excel的workBook
	public Workbook workbook=null;//可读Excel的workBook
	
	/**
	 * Assigns neither workBook nor workbook, so both stay null after this call.
	 */
	public void setWorkBook(String filePath) throws Exception{
	}
	/**
	 * Both createSheet overloads return null; check the sheet before writing cells to it.
	 */
	public WritableSheet createSheet(String SheetName,int sheet) throws Exception {
		return null;
	}
	public WritableSheet createSheet(String filePath,String SheetName,int sheet) throws Exception {
		
		return null;
	}
	
	public void toOfficeFile(){
		//无用函数，指定抽象类接口
	}
	public void toOfficeFile(String XlsFilePath){
		//无用函数，指定抽象类接口
	}
	
	public void close(){
		//本实现无用，接口实现
	}
	
	/**
	 * 解析Excel文件
	 * @param sheetNo 当前读取Sheet号
	 * @param count1 当前包含元素数量
	 * @param count2 保存当前一级交易名称中包含数量
	 * @return 解析出的Excel文件
	 */	
	public String parseExcel(int sheetNo,int count1,int count2) {
		return "";
	}
	/**
	 * The first three process overloads return -1 and the last two return 0.
	 */
	public int process(WritableSheet wsheet,String line_1,String line_2) {
		//转换元素<line_1><line_2>
		return -1;
	}
	public int process(WritableSheet wsheet,String line_1,int count1,int line_2,String sign,int count2,boolean isBold) throws Exception{
		//转换二级交易，如：<line_1 line_2=sign.count2></line_1>
		
		return -1;
	}
	/* 对转换后的文件进行格式显示
	 */
	public int process(WritableSheet wsheet,String line_1,int count1,int line_2,boolean isBold) throws Exception{
		//转换
		return -1;
	}
	public int process(WritableSheet wsheet,String line,int count1,int count2,int count3,boolean isBold) throws Exception{
		//转换
		return 0;
	}
	
	/**
	 * 退出转换一级交易事务元素如</tx>
	 * @param sheetNo 当前操作的工作簿
	 * @param count1 当前包含的二级交易的个数，用于动态判断Sheet中的行数 
	 * @param count2 交易组的数目
	 * @param isFormat 是否进行格式控制
	 */
	public int process(WritableSheet wsheet,int sheetNo,int count1,int count2,int count3,boolean isFormat) throws Exception{
		return 0;
	}	
	/** 获取Excel中的Sheet个数
	 */
	public int getSheetNum(){
		// Returns 0, as do getRowNum and getColNum, so loops bounded by these counts run no
		// iterations.
		return 0;
	}
	/** 获取指定工作簿中Excel的排数
	 * @param idx 指定的工作簿索引号（从0开始）
	 * @return int 指定工作簿中的Excel排数
	 * 
	 */
	public int getRowNum(int idx){
		return 0;
	}
	/** 获取指定工作簿中Excel的列数
	 * @param idx 指定的工作簿索引号（从0开始）
	 * @return int 指定工作簿中的Excel列数
	 * 
	 */
	public int getColNum(int idx){
		return 0;
	}
	
	/** 读取Excel中指定行的内容
	 * @param idx 指定的排（从0开始）
	 * @return String[] Excel中指定排的内容
	 * 
	 */
	public String[] readExcelRow(int idx) {
        
		// Callers get null, not an empty array, from this and readExcelColum.
		return null;
    }
	/** 读取Excel中指定列的内容
	 * @param idx 指定的列（从0开始）
	 * @return String[] Excel中指定列内容
	 * 
	 */
	public String[] readExcelColum(int idx) {
		return null;  
    }
	/** 读取Excel中指定单元格的内容
	 * @param row 指定的行（从0开始）
	 * @param col 指定的列（从0开始）
	 * @return String Excel中指定单元格内容
	 * 
	 */
	public String readExcelCell(int row,int col) {
	
        // Returns an empty string, not null, for any row and column.
        return "";
    }
}
