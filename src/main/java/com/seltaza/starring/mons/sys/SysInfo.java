package com.seltaza.starring.mons.sys;

import com.seltaza.starring.global.SysDef;

/**
 * 系统启停信息对象<br>
 * 
 * 		   属性名				|	 类型		 |			备注
 * ------------------------------------------------------------------------------------------------------------------------------
 *		   time           |  String  |发生时间
 *		   name           |  String  |名称(平台、DTA 或 ALA 名)
 *		   desc           |  String  |开关状态(启动/停止)
 *		   remarks        |  String  |类别(Starring/DTA/ALA)
 *		   platform       |  String  |平台标志(Y/N)
 *
 */
public class SysInfo {
	private String time;
	private String name;
	private String desc;
	private String remarks;
	private String platform;

	public SysInfo(String time, String name, String desc, String remarks, String platform) {
		this.time = time;
		this.name = name;
		this.desc = desc;
		this.remarks = remarks;
		this.platform = platform;
	}

	/**
	 * 输入分隔符，将信息拼接为一行字符串(SysInfoManager 不另加换行，故以换行结尾)
	 * @param separator 分隔符
	 * @return 拼接后的字符串
	 */
	public String toString(String separator) {
		StringBuffer buf = new StringBuffer();
		buf.append("").append(separator);//首项留空
		buf.append(time == null ? "" : time).append(separator);
		buf.append(name == null ? "" : name).append(separator);
		buf.append(desc == null ? "" : desc).append(separator);
		buf.append(remarks == null ? "" : remarks).append(separator);
		buf.append(platform == null ? "" : platform).append(SysDef.LINE_SP);
		return buf.toString();
	}
}
