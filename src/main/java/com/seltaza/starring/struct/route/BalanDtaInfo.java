/*
 * Holds the balancing result for one item as plain fields: a machine array, parallel weight and
 * point arrays, scalar weight factors, a machine id and a load flag. Callers fill it through
 * setters and read it back through getters, and nothing here computes or checks the values. print
 * writes every field to standard output, and objectClone gives a shallow copy through the IResData
 * contract.
 */
package com.seltaza.starring.struct.route;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 以类的形式保存balan对DadaItem的分析结果.
 */
public class BalanDtaInfo implements Serializable, Cloneable, IResData
{	
	private static final long serialVersionUID = 1L;

	/**
	 * 机器数组.
	 */
	private String[] machArr;
	/**
	 * 权重数组.
	 */
	private int[]  weightArr;
	
	/**
	 * 双轨记录.
	 */
	private int[] pointArr;
	/**
	 * 平均权重因子.
	 */
	private int divissor 	= 0;
	/**
	 * 最大权重因子.
	 */
	private int maxWeight  	= 0;
	/**
	 * 当前权重因子.
	 */
	private int invokWeight = 0;
	/**
	 * 调用的机器标识.
	 */
	private int  machId		= 0;
	/**
	 * False until setLoad is called, and no other method of the class changes it.
	 */
	private boolean isLoad = false;
	
	
	/**
	 * 返回双轨记录.
	 * @return pointArr.
	 */
	public int[] getPointArr() 
	{
		return pointArr;
	}
	/**
	 * @param pointArr 双轨记录.
	 */
	public void setPointArr(int[] pointArr) 
	{
		this.pointArr = pointArr;
	}

    /** 
     * @see 返回isLoad 
     */
    public boolean isLoad() 
    {
        return isLoad;
    }
    /** 
     * @see 设置isLoad 
     */
    public void setLoad(boolean isLoad) 
    {
        this.isLoad = isLoad;
    }

	/**
	 * 返回机器数组.
	 * @return machArr.
	 */
	public String[] getMachArr() 
	{
		return machArr;
	}
	/**
	 * @param machArr 机器数组.
	 */
	public void setMachArr(String[] machArr) 
	{
		this.machArr = machArr;
	}
	/**
	 * 返回权重数组.
	 * @return weightArr.
	 */
	public int[] getWeightArr() 
	{
		return weightArr;
	}
	/**
	 * @param weightArr 权重数组.
	 */
	public void setWeightArr(int[] weightArr) 
	{
		this.weightArr = weightArr;
	}
	/**
	 * 返回平均权重因子.
	 * @return divissor.
	 */
	public int getDivissor() 
	{
		return divissor;
	}
	/**
	 * @param divissor 平均权重因子.
	 */
	public void setDivissor(int divissor) 
	{
		this.divissor = divissor;
	}
	/**
	 * 返回最大权重因子.
	 * @return maxWeight.
	 */
	public int getMaxWeight() 
	{
		return maxWeight;
	}
	/**
	 * @param maxWeight 最大权重因子.
	 */
	public void setMaxWeight(int maxWeight) 
	{
		this.maxWeight = maxWeight;
	}
	/**
	 * 返回当前权重因子.
	 * @return invokWeight.
	 */
	public int getInvokWeight() 
	{
		return invokWeight;
	}
	/**
	 * @param invokWeight 当前权重因子.
	 */
	public void setInvokWeight(int invokWeight) 
	{
		this.invokWeight = invokWeight;
	}
	/**
	 * 返回调用机器的标识.
	 * @return machId.
	 */
	public int getMachId() 
	{
		return machId;
	}
	/**
	 * @param machId 调用机器的标识.
	 */
	public void setMachId(int machId) 
	{
		this.machId = machId;
	}

	
	@Override
	public void print()
	{
		System.out.println("divissor:" 	 + divissor);
		System.out.println("maxWeight:"  + maxWeight);
		System.out.println("invokWeight:"+ invokWeight);
		System.out.println("machId:" 	 + machId);
		System.out.println("isLoad:" 	 + isLoad);
		
		// Each array is walked to its own length, so the three arrays may differ in size, but all
		// three must be set before print is called.
		for (int i = 0; i < machArr.length; i++) 
		{
			System.out.println("machArr:" + machArr[i]);
		}
		for (int i = 0; i < pointArr.length; i++) 
		{
			System.out.println("pointArr" + pointArr[i]);
		}
		for (int i = 0; i < weightArr.length; i++) 
		{
			System.out.println("weigth"   + weightArr[i]);
		}
	}
	
	@Override
	public String getName() 
	{
		// Returns null, so callers get no name from this type.
		return null;
	}
	
	@Override
	public Object objectClone()
	{
		BalanDtaInfo balanDtaInfo = null;
		try 
		{
			// Object.clone copies each field, so the copy shares the same three arrays with the
			// original, and a change to an element shows in both. Because the class implements
			// Cloneable the catch is not reached in practice; if it were, null would be returned.
			balanDtaInfo = (BalanDtaInfo)super.clone();
		} 
		catch (CloneNotSupportedException e) 
		{
			e.printStackTrace();
		}
		return balanDtaInfo;
	}
	
	@Override
	public String toXML() 
	{
		return null;
	}
	
}
