/*
 * Hook contract: init, down, and process per dtaName and sessionId.
 */
package com.seltaza.starring.point;

public interface IPickOutPoint {
	public void process(String dtaName,String sessionId);
	public void init();
	public void down();
}
