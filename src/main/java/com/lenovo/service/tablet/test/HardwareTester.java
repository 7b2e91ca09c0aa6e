/*
 * Declares the contract each hardware check follows: start() runs the check, saveRecord() reports
 * its result, and a one-key flag plus an action object tie it to a sequential test run.
 */
package com.lenovo.service.tablet.test;

public interface HardwareTester {
	
	public static final String TEST_OK = "正常";
	public static final String TEST_NOT_OK = "有问题";
	public static final String TEST_INTERRUPT = "检测中断";
	public static final String TEST_FAIL = "检测失败";
	
	void start();
	
	void saveRecord();
	
	boolean isOneKeyTest();
	
	void setOneKeyTest(boolean isOneKeyTest);
	
	OneKeyTestAction getOneKeyTestAction();
	
	void setOneKeyTestAction(OneKeyTestAction oneKeyTestAction);
	
}
