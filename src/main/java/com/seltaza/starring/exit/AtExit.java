package com.seltaza.starring.exit;

//退出任务
public interface AtExit {
	public void process();	//内部退出业务执行
}
