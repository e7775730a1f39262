/*
 * Fetches a named bean through SpringUtil and casts it to IALA.
 */
package com.seltaza.starring.bpm;

import com.seltaza.starring.util.SpringUtil;

public class ALAFactoryBean {

	public static IALA getInstance(String name) {
		return (IALA) SpringUtil.getBean(name);
	}

}
