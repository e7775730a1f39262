/*
 * Turns integer weights into a sequence of array indexes for weighted rotation. mathDivisor finds
 * the common divisor of the weights. standardRound then repeatedly emits the index of the current
 * largest weight and lowers that weight by the divisor, so each index appears about weight/divisor
 * times.
 */
package com.seltaza.starring.esb.route;

import java.util.ArrayList;
import java.util.Arrays;

public class StandardRoundImp implements StandarRound {
	
	public StandardRoundImp(){
	}
	 
	/**
	 * 求int型数组的最大公约数.
	 * 
	 * @param ori 原始数据组，
	 * @return 最大公约数
	 * **/
	@Override
	public int mathDivisor(int[] ori) {
		// Counts down from the smallest weight; the first value dividing every weight is returned,
		// e.g. {20,5,10} tries 5 first and returns 5. The loop ends only through the break at zero
		// or on a hit, and a smallest weight of 0 returns 1.
		int[] newInt = ori.clone();
		Arrays.sort(newInt);
	    int result = 1;
	    boolean flag = false;
	    for(int i = newInt[0] ; i < newInt[0]+1; i--){
	    	if(0 == i){
	    		break;
	    	}
	    	flag = true;
    	    for(int j = 0; j < newInt.length; j++){
    	    	if((newInt[j] % i) != 0){
    	    		flag =false;
    	    	}
    	    }
    	    if(true == flag){
    	    	result = i;
    	    	break;
    	    }
	    }
	    return result;
	 }
	
	/**
	 * 标准路录取
	 * @param oriInt 原始数据组，
	 * @param commonDivisorInt 公约数
	 * 依次取当前最大值所在的下标作为结果，每取一次该值减去公约数，
	 * 直到所有值都不大于0；输入中为0的值按1处理
	 * **/
	@Override
	public int[] standardRound(int[] oriInt,int commonDivisorInt) {
		// Zero weights are raised to 1 in the caller's array so each index appears at least once;
		// the array is also decremented in place afterwards.
		for(int i =0 ;i<oriInt.length;i++){
			if(oriInt[i]==0){
				oriInt[i]=1;
			}
		}

		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList = this.standardRound(oriInt, arrayList,commonDivisorInt);
		
		int[] result = new int[0];
		String[] resultStr = arrayList.toArray(new String[0]);
		result = new int[resultStr.length];
		for(int i = 0;i < resultStr.length;i++){
			result[i] = Integer.parseInt(resultStr[i]);
		}
		
		return result;	
	}
	
	public ArrayList<String> standardRound(int[] oriInt,ArrayList<String> arrayList,int commonDivisorInt){
		if(null ==oriInt ||oriInt.length ==0 ){
			return arrayList;
		}
		int maxNumber = this.getMaxNumber(oriInt);
		if(0 >= maxNumber){
			return arrayList;
		}
		int maxNumPos = this.findMaxNumber(oriInt, maxNumber);
		if(-1 == maxNumPos){
			return arrayList;
		}
		// Each call adds one index and recurses, so recursion depth equals the result length. With
		// {20,5,10} and divisor 5, the result is 0,0,0,2,0,1,2.
		arrayList.add(Integer.toString(maxNumPos));
		oriInt[maxNumPos] -= commonDivisorInt;
		this.standardRound(oriInt, arrayList,commonDivisorInt);
		return arrayList;
	}
	
	/**
	 * Sorting a clone keeps the caller's index order intact for the position search.
	 */
	public int getMaxNumber(int[] oriInt){
		int[] newInt = oriInt.clone();
		Arrays.sort(newInt);
		return newInt[newInt.length-1];
	}
	
	/**
	 * Returns the lowest matching index, so ties go to the earlier entry.
	 */
	public int findMaxNumber(int[] oriInt,int maxNumber){
		for(int i =0; i< oriInt.length ;i++){
			if(oriInt[i] == maxNumber){
				return i;
			}
		}
		return -1;
	}
	/**
	 * Prints the machine names in the weighted order computed for {20,5,10}.
	 */
	public static void main(String[] args) {
		int[] test = {20,5,10};
		String[] machStrings = {"qzjq0","qzjq1","qzjq2"};
		StandarRound standarRound = new StandardRoundImp();
		test = standarRound.standardRound(test, standarRound.mathDivisor(test));
		for(int i = 0; i < test.length;i++){
			System.out.println(machStrings[test[i]]);
		}
	}
}
