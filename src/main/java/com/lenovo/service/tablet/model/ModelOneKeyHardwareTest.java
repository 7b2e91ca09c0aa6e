/*
 * Holds one run of the one-key hardware test: time, model, IMEI, firmware version, remark, the
 * ordered item list, and a cursor, currentTestIndex. Callers advance the cursor while
 * getCurrentTestItem reads the item under it.
 */
package com.lenovo.service.tablet.model;

import java.util.List;

/**
 * 一键检测。setTestList also sets testNumber; setId also sets the test id of every item.
 */
public class ModelOneKeyHardwareTest {
	private int id;
	private String testTime;
	private String model;
	private String imei;
	private String fwVersion;
	private String remark;
	private int testNumber;
	private int currentTestIndex;
	private List<ModelHardwareTestItem> testList;

	public void setTestList(List<ModelHardwareTestItem> testList) {
		this.testList = testList;
		// A null list counts as zero tests rather than failing.
		this.testNumber = testList == null ? 0 : testList.size();
	}
	/**
	 * Order matters: call setTestList before setId, because items in a list set afterwards keep
	 * their old test id. With a null list only the run id changes.
	 */
	public void setId(int id) {
		this.id = id;
		if (testList != null)
			for (ModelHardwareTestItem item : testList)
				item.setTestId(id);
	}

	public int getId() {
		return id;
	}
	public String getTestTime() {
		return testTime;
	}
	public void setTestTime(String testTime) {
		this.testTime = testTime;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getImei() {
		return imei;
	}
	public void setImei(String imei) {
		this.imei = imei;
	}
	public String getFwVersion() {
		return fwVersion;
	}
	public void setFwVersion(String fwVersion) {
		this.fwVersion = fwVersion;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public int getTestNumber() {
		return testNumber;
	}
	/**
	 * Setting this directly can make it disagree with the list size until setTestList runs again.
	 */
	public void setTestNumber(int testNumber) {
		this.testNumber = testNumber;
	}
	public int getCurrentTestIndex() {
		return currentTestIndex;
	}
	public void setCurrentTestIndex(int currentTestIndex) {
		this.currentTestIndex = currentTestIndex;
	}
	public List<ModelHardwareTestItem> getTestList() {
		return testList;
	}
	/**
	 * Throws if the list is null or the index is outside 0 to size minus one; for example, with 3
	 * items index 3 fails.
	 */
	public ModelHardwareTestItem getCurrentTestItem() {
		return testList.get(currentTestIndex);
	}
}
