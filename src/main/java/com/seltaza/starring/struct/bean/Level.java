/*
 * Carries fifteen Integer fields: a transaction priority, five channel values, five level values,
 * an example number and priority, a thread number and a status, each with a plain getter and
 * setter. Being Integer, each reads null until set, so unboxing an unset one into int throws
 * NullPointerException. Nothing checks any range or links one field to another.
 */
package com.seltaza.starring.struct.bean;

public class Level {
	private Integer transPriority;
	private Integer firstChannel;
	private Integer secondChannel;
	private Integer thirdChannel;
	private Integer fourthChannel;
	private Integer fifthChannel;
	private Integer exampleNo;
	private Integer threadNo;
	/**
	 * The status is a bare Integer; no set of allowed codes is declared or checked here.
	 */
	private Integer status;
	/**
	 * The five level values are stored apart from the five channel values; no method here pairs,
	 * orders or compares them.
	 */
	private Integer levelOne;
	private Integer levelTwo;
	private Integer levelThree;
	private Integer levelFour;
	private Integer levelFive;
	private Integer examplePriority;

	/**
	 * Returns the stored object itself, so null comes back when setTransPriority was never called.
	 */
	public Integer getTransPriority() {
		return transPriority;
	}
	
	
	
	/**
	 * @return the threadNo
	 */
	public Integer getThreadNo() {
		return threadNo;
	}



	/**
	 * @param threadNo the threadNo to set
	 */
	public void setThreadNo(Integer threadNo) {
		this.threadNo = threadNo;
	}



	public void setTransPriority(Integer transPriority) {
		this.transPriority = transPriority;
	}

	public Integer getFirstChannel() {
		return firstChannel;
	}

	public void setFirstChannel(Integer firstChannel) {
		this.firstChannel = firstChannel;
	}

	public Integer getSecondChannel() {
		return secondChannel;
	}

	public void setSecondChannel(Integer secondChannel) {
		this.secondChannel = secondChannel;
	}

	public Integer getFourthChannel() {
		return fourthChannel;
	}

	public void setFourthChannel(Integer fourthChannel) {
		this.fourthChannel = fourthChannel;
	}

	public Integer getExampleNo() {
		return exampleNo;
	}

	public void setExampleNo(Integer exampleNo) {
		this.exampleNo = exampleNo;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getLevelOne() {
		return levelOne;
	}

	public void setLevelOne(Integer levelOne) {
		this.levelOne = levelOne;
	}

	public Integer getLevelTwo() {
		return levelTwo;
	}

	public void setLevelTwo(Integer levelTwo) {
		this.levelTwo = levelTwo;
	}

	public Integer getLevelThree() {
		return levelThree;
	}

	public void setLevelThree(Integer levelThree) {
		this.levelThree = levelThree;
	}

	public Integer getLevelFour() {
		return levelFour;
	}

	public void setLevelFour(Integer levelFour) {
		this.levelFour = levelFour;
	}

	public Integer getLevelFive() {
		return levelFive;
	}

	public void setLevelFive(Integer levelFive) {
		this.levelFive = levelFive;
	}

	public Integer getExamplePriority() {
		return examplePriority;
	}

	public void setExamplePriority(Integer examplePriority) {
		this.examplePriority = examplePriority;
	}

	public Integer getThirdChannel() {
		return thirdChannel;
	}

	public void setThirdChannel(Integer thirdChannel) {
		this.thirdChannel = thirdChannel;
	}

	public Integer getFifthChannel() {
		return fifthChannel;
	}

	public void setFifthChannel(Integer fifthChannel) {
		this.fifthChannel = fifthChannel;
	}

}
