package com.seltaza.starring.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Checks MathTool's rounding and its variadic SUM and AVERAGE.
 */
public class MathToolTest {

	/** ROUND 四舍五入、ROUNDUP 远离零、ROUNDDOWN 向零，按十进制文本舍入，位数可为负 */
	@Test
	public void roundingRules() {
		// The double 2.675 lies slightly below 2.675, so getting 2.68 shows the rounding works on
		// decimal text. -2.45 becoming -2.5 shows halves go away from zero, and 1249 at -2 digits
		// gives 1200.
		assertEquals(2.68, MathTool.round(2.675, 2), 0);
		assertEquals(-2.5, MathTool.round(-2.45, 1), 0);
		assertEquals(1200.0, MathTool.round(1250 - 1, -2), 0);
		assertEquals(1.3, MathTool.roundUp(1.21, 1), 0);
		assertEquals(-1.3, MathTool.roundUp(-1.21, 1), 0);
		assertEquals(-1.2, MathTool.roundDown(-1.29, 1), 0);
		assertEquals(3.0, MathTool.roundDown(3.999, 0), 0);
	}

	/** SUM/AVERAGE 为可变参数(ExprUtil 按同类型实参数组调用) */
	@Test
	public void sumAndAverage() throws Exception {
		// Called by reflection with an int[] argument, and the boxed result is the Long 6L.
		assertEquals(6L, MathTool.class.getMethod("sum", int[].class).invoke(null, (Object) new int[] { 1, 2, 3 }));
		// With a delta of 0, 0.1 + 0.2 must come out as exactly 0.3, not the double sum
		// 0.30000000000000004. The average of 2 and 3 is 2.5, so no integer division takes place.
		assertEquals(0.3, MathTool.sum(0.1, 0.2), 0);
		assertEquals(2.5, MathTool.average(2, 3), 0);
	}
}
