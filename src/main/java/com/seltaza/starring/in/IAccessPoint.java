/*
 * Entry point contract: process a message, name its service code, start and stop.
 */
package com.seltaza.starring.in;

import com.seltaza.starring.pubmethod.Message;

public interface IAccessPoint{
	 byte[] process(Message message);
	 String getServiceCode(Message message);
	 void init();
	 void down();
}
