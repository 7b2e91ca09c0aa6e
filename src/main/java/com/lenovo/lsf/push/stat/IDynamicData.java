/*
 * Supplies the changing part of the report, cell and network values, gathered into CellInfo and
 * DataAccessInfo. Values that can differ between SIMs take a simpos argument, and the rest
 * describe the device as a whole.
 */
package com.lenovo.lsf.push.stat;

import android.content.Context;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.lenovo.lsf.push.stat.vo.DynamicData;

public interface IDynamicData {
	CdmaCellLocation getCdmaCellLocation(Context context, int simpos);

	int getReadySim(Context context);

	GsmCellLocation getGsmCellLocation(Context context, int simpos);

	DynamicData.CellInfo getCellInfo(Context context);

	String getNetworkMode(Context context);

	String getIP(Context context);

	String getAPN(Context context);

	String getOperatorCode(Context context, int simpos);

	String getIMSI(Context context, int simpos);

	String getSSID(Context context);

	DynamicData.DataAccessInfo getDataAccessInfo(Context context);

	void setBatteryState(boolean active);

	boolean getBatteryState();
}
