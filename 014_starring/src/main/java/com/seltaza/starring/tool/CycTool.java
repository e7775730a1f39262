package com.seltaza.starring.tool;

public class CycTool {
	public static String getUnit(int parameter) {
		String time = "";
		// Codes outside 0 to 4 give an empty string.
		switch (parameter) {
		case 0:
			time = "天";
			break;
		case 1:
			time = "小时";
			break;
		case 2:
			time = "分钟";
			break;
		case 3:
			time = "秒";
			break;
		case 4:
			time = "次";
			break;
		}
		return time;
	}
}
