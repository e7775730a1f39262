/*
 * Hands out consecutive integers starting at 1, one per call.
 */
package com.seltaza.starring.bpm;

public class TestExpr {

	private int num = 1;
	
	public int getNum() {
		return this.num ++;
	}
}
