/*
 * Maps a SystemParameter cycle code to its Chinese unit label: day, hour, minute, second, or a
 * count of times.
 */
package com.seltaza.starring.tool;

import com.seltaza.starring.respool.SystemParameter;

public class CycTool {
	public static String getUnit(int parameter) {
		String time = "";
		// Codes outside 0 to 4 give an empty string.
		switch (parameter) {
		case SystemParameter.CYC_DAY:
			time = "天";
			break;
		case SystemParameter.CYC_HOURS:
			time = "小时";
			break;
		case SystemParameter.CYC_MINUTE:
			time = "分钟";
			break;
		case SystemParameter.CYC_SECOND:
			time = "秒";
			break;
		// CYC_ONCE yields a count word, not a time unit.
		case SystemParameter.CYC_ONCE:
			time = "次";
			break;
		}
		return time;
	}
}
