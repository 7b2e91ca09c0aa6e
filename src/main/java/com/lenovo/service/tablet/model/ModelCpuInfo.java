/*
 * Plain holder for CPU details, with a core count and several text fields, each set and read
 * through simple accessors. No field is parsed or checked here, so any format in the strings is
 * whatever the caller stored.
 */
package com.lenovo.service.tablet.model;

public class ModelCpuInfo {
	private int coreNumber;
	private String processor;
	private String bogoMIPS;
	private String hardware;
	private String serials;
	
	private String maxFreq;
	
	/**
	 * Leaves coreNumber at 0 and every text field at null until the setters are called.
	 */
	public ModelCpuInfo(){}
	
	/**
	 * Fills only maxFreq, so coreNumber stays 0 and the other strings stay null.
	 */
	public ModelCpuInfo(String maxFreq){
		this.maxFreq=maxFreq;
	}

	public int getCoreNumber() {
		return coreNumber;
	}

	public void setCoreNumber(int coreNumber) {
		this.coreNumber = coreNumber;
	}

	public String getProcessor() {
		return processor;
	}

	public void setProcessor(String processor) {
		this.processor = processor;
	}

	public String getBogoMIPS() {
		return bogoMIPS;
	}

	public void setBogoMIPS(String bogoMIPS) {
		this.bogoMIPS = bogoMIPS;
	}

	public String getHardware() {
		return hardware;
	}

	public void setHardware(String hardware) {
		this.hardware = hardware;
	}

	public String getSerials() {
		return serials;
	}

	public void setSerials(String serials) {
		this.serials = serials;
	}

	public String getMaxFreq() {
		return maxFreq;
	}

	public void setMaxFreq(String maxFreq) {
		this.maxFreq = maxFreq;
	}
	
	
	
}
