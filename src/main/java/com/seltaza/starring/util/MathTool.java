/*
 * Static overloads over `Math` and `BigDecimal` give each expression function a signature for each
 * argument type. Int and long sums accumulate in a long, while double sums and all rounding go
 * through `BigDecimal` decimal text.
 */
package com.seltaza.starring.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数学函数，对应表达式函数 ABS、POWER、PI、SUM、AVERAGE、ROUND、ROUNDUP、ROUNDDOWN(ExprUtil.FUNMAP)<br>
 * ExprUtil.funCall 按实参的基本类型(整数为 int，小数为 double)反射查找方法，类型一致的多个实参按数组
 * 查找可变参数方法，故各函数按 int/long/double 分别提供。<br>
 * 舍入按数值的十进制文本进行(BigDecimal.valueOf)：ROUND 四舍五入，ROUNDUP 远离零进位，ROUNDDOWN 向零舍去；
 * 位数为负时舍入到小数点左边，如 ROUND(1234, -2) 为 1200。
 */
public class MathTool {

	public static int abs(int a) {
		// `Math.abs(Integer.MIN_VALUE)` returns `MIN_VALUE` itself, because its positive value
		// does not fit in an int.
		return Math.abs(a);
	}

	public static long abs(long a) {
		return Math.abs(a);
	}

	public static double abs(double a) {
		return Math.abs(a);
	}

	public static double power(double a, double b) {
		return Math.pow(a, b);
	}

	/**
	 * Int arguments widen to double, so power(2, 10) returns 1024.0.
	 */
	public static double power(int a, int b) {
		return Math.pow(a, b);
	}

	public static double power(double a, int b) {
		return Math.pow(a, b);
	}

	public static double power(int a, double b) {
		return Math.pow(a, b);
	}

	public static double PI() {
		return Math.PI;
	}

	public static long sum(int... values) {
		// A long accumulator means two `Integer.MAX_VALUE` values sum to 4294967294 without
		// wrapping.
		long s = 0;
		for (int v : values) {
			s += v;
		}
		return s;
	}

	public static long sum(long... values) {
		long s = 0;
		for (long v : values) {
			s += v;
		}
		return s;
	}

	public static double sum(double... values) {
		BigDecimal s = BigDecimal.ZERO;
		for (double v : values) {
			// `valueOf` adds each double's decimal text, so sum(0.1, 0.2) gives 0.3, not
			// 0.30000000000000004.
			s = s.add(BigDecimal.valueOf(v));
		}
		return s.doubleValue();
	}

	public static double average(int... values) {
		// An empty argument list returns 0 instead of dividing by zero.
		return values.length == 0 ? 0 : (double) sum(values) / values.length;
	}

	public static double average(long... values) {
		return values.length == 0 ? 0 : (double) sum(values) / values.length;
	}

	public static double average(double... values) {
		return values.length == 0 ? 0 : sum(values) / values.length;
	}

	private static double scale(BigDecimal value, int digits, RoundingMode mode) {
		return value.setScale(digits, mode).doubleValue();
	}

	/** 四舍五入到 digits 位小数 */
	public static double round(double value, int digits) {
		// round(2.345, 2): `valueOf` keeps 2.345 exactly and HALF_UP gives 2.35, where binary
		// arithmetic would give 2.34.
		return scale(BigDecimal.valueOf(value), digits, RoundingMode.HALF_UP);
	}

	public static double round(int value, int digits) {
		return scale(BigDecimal.valueOf(value), digits, RoundingMode.HALF_UP);
	}

	/** 远离零进位到 digits 位小数 */
	public static double roundUp(double value, int digits) {
		// Away from zero: roundUp(-1.21, 1) gives -1.3.
		return scale(BigDecimal.valueOf(value), digits, RoundingMode.UP);
	}

	public static double roundUp(int value, int digits) {
		return scale(BigDecimal.valueOf(value), digits, RoundingMode.UP);
	}

	/** 向零舍去到 digits 位小数 */
	public static double roundDown(double value, int digits) {
		// Toward zero: roundDown(-1.29, 1) gives -1.2.
		return scale(BigDecimal.valueOf(value), digits, RoundingMode.DOWN);
	}

	public static double roundDown(int value, int digits) {
		return scale(BigDecimal.valueOf(value), digits, RoundingMode.DOWN);
	}
}
