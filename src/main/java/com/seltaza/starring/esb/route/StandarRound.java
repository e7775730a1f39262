/*
 * Declares greatest-common-divisor and weighted index-sequence operations over integer weights.
 */
package com.seltaza.starring.esb.route;

public interface StandarRound {
	public int[] standardRound(int[] oriInt, int commonDivisorInt);
	public int mathDivisor(int[] ori);
}
