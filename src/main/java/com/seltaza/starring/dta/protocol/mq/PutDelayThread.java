/*
 * Thread that sleeps ten seconds and then adds value 789 under id "345" to the given list, waking
 * any waiting threads.
 */
package com.seltaza.starring.dta.protocol.mq;

final class PutDelayThread extends Thread{
	final MQClientCommLB.LinkedList linkedList;
	PutDelayThread(MQClientCommLB.LinkedList linkedList){
		super();
		this.linkedList = linkedList;
	}
	public void run(){
		try {
			Thread.currentThread();
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		linkedList.putItem("345", 789);
	}
}
