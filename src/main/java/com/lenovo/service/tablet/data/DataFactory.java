/*
 * Keeps one process-wide DataFactory, created when the class loads. Its provider starts as a
 * DataProvider, and setDataProvider swaps it for every later caller.
 */
package com.lenovo.service.tablet.data;

public class DataFactory {
	private IDataProvider dataProvider;
	private static final DataFactory instance = new DataFactory();

	private DataFactory() {
		setDataProvider(new DataProvider());
	}

	public static DataFactory getInstance() {
		return instance;
	}

	public IDataProvider getDataProvider() {
		return dataProvider;
	}

	public void setDataProvider(IDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}
}
