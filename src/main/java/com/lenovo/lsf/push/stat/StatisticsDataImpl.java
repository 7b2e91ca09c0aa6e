/*
 * Decides which statistics need uploading and builds the encrypted XML payload through
 * PullBuildXMLService. getStatDataXML compares fresh cell, data-access and state-change values
 * with the stored copies from dynamicData(), sends only the changed ones and updates the stored
 * copies. Static device data is included until isPostDevice reports it as sent. That flag is the
 * app versionCode that postDevice saves in the "statistics" preferences. checkDeviceVer clears it
 * when the app version changes and removeDevice clears it outright, so device data is sent again
 * afterwards.
 */
package com.lenovo.lsf.push.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.stat.vo.AppUsage;
import com.lenovo.lsf.push.stat.vo.Device;
import com.lenovo.lsf.push.stat.vo.DynamicData;

public class StatisticsDataImpl extends AbstractData implements IStatisticsData {

    private static final String STATISTICS = "statistics";
    private static final String STATIC_DEVICE_VERSION = "static_device_version";
    private static final String DEVICE_VERSION_KEY = "lsf_device_version";
    /**
     * Created lazily by getInstance; the private constructor keeps this the only way to obtain an
     * instance.
     */
    private static volatile IStatisticsData instance = null;
        private StatisticsDataImpl(){};
        public static IStatisticsData getInstance()
        {
            if(instance==null)
                instance = new StatisticsDataImpl();
            return instance;
        }

    public String getDeviceXML(Context mContext) {
        return null;
    }

    @Override
    public String getDynamicDataXML() {
        return null;
    }

    @Override
    public String getFeedBackDataXML() {
        return null;
    }

    @Override
    public String getDeviceXML() {
        return null;
    }

    @Override
    public  synchronized String getStatDataXML(Context mContext) {
        String stat_xml="";
        Device device=null;
        if(!isPostDevice(mContext))//设备静态信息是否已经上报过
            device=DeviceDataImpl.getInstance().getDevice(mContext);//获取设备当前静态信息
        
        //dynamic    
        DynamicData dynamicDataForPost = new DynamicData();
        IDynamicData dynamicData = DynamicDataImpl.getInstance(mContext);
        DynamicData.CellInfo cellInfo = dynamicData.getCellInfo(mContext);
        // Compared with equals; while nothing is stored yet, the fresh value always counts as a
        // change.
        if (null == dynamicData().getCellInfo()
            || !dynamicData().getCellInfo().equals(cellInfo)) {
            dynamicDataForPost.setCellInfo(cellInfo);
            dynamicData().setCellInfo(cellInfo);
        }

        // 变化动态信息，需要上传
        DynamicData.DataAccessInfo dataAccessInfo = dynamicData.getDataAccessInfo(mContext);
        if (null == dynamicData().getDataAccessInfo()
            || !dynamicData().getDataAccessInfo().equals(dataAccessInfo)) {
            dynamicData().setDataAccessInfo(dataAccessInfo);
            dynamicDataForPost.setDataAccessInfo(dataAccessInfo);
        }

        // A copy holding only the battery state is both posted and stored, so the next comparison
        // is made against that copy.
        if (null != stateChange
            && !stateChange.equals(dynamicData().getStateChange())) {
            DynamicData.StateChange stateChangeForPost = new DynamicData.StateChange();
            stateChangeForPost.setBatteryState(stateChange.getBatteryState());
            dynamicDataForPost.setStateChange(stateChangeForPost);
            dynamicData().setStateChange(stateChangeForPost);
        }

        LogDispatcher.log(mContext, LogLevel.DEBUG, "StatisticsDataImpl.getStatDataXML", 
            "stateChange :" + stateChange + " dynamicData().getStateChange()" + dynamicData().getStateChange());

        
        //feedBackData
        feedBackData = AppUsage.buildFeedbackMsgId(mContext);
        
        if(dynamicDataForPost.getCellInfo() !=null || dynamicDataForPost.getDataAccessInfo() != null
            || dynamicDataForPost.getStateChange()!=null 
            || (!feedBackData.isEmpty()) || !isPostDevice(mContext)){
            stat_xml = PullBuildXMLService.buildAllXmlSecret(mContext,device,dynamicDataForPost,feedBackData);
            
            LogDispatcher.log(mContext, LogLevel.DEBUG, "StatisticsDataImpl.getStatDataXML", "stat is :" + stat_xml);
        }
        feedBackData = null;
        return stat_xml;
    }

    /**
     * Marks device data as posted by storing the current versionCode. If the package lookup
     * throws, 0 is stored, which isPostDevice reads as not posted.
     */
    @Override
    public void postDevice(Context mContext) {
        LogDispatcher.log(mContext, LogLevel.INFO, "StataticsDataImpl.postDevice", "postDevice");
        SharedPreferences mSettings = mContext.getSharedPreferences(
            STATISTICS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSettings.edit();
        int versionCode=0;
        try {
            versionCode = mContext.getPackageManager()
                .getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (Exception e) {
        }
        editor.putInt(STATIC_DEVICE_VERSION, versionCode);
        editor.commit();
    }

    /**
     * Compares the current versionCode with the last one recorded under DEVICE_VERSION_KEY. For
     * example, stored 5 and current 6: the posted flag is removed and 6 is recorded, so the next
     * getStatDataXML includes Device again.
     */
    @Override
    public void checkDeviceVer(Context mContext) {
        int versionCode = 0;
        try {
            versionCode = mContext.getPackageManager()
                .getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (Exception e) {
        }
        SharedPreferences mSettings = mContext.getSharedPreferences(
            STATISTICS, Context.MODE_PRIVATE);
        int currVer = mSettings.getInt(DEVICE_VERSION_KEY, 0);
        LogDispatcher.log(mContext, LogLevel.INFO, "StataticsDataImpl.checkDeviceVer",
            "currVer: " + currVer + "|versionCode: " + versionCode);
        if (versionCode != currVer) {
            SharedPreferences.Editor editor = mSettings.edit();
            editor.remove(STATIC_DEVICE_VERSION);
            editor.putInt(DEVICE_VERSION_KEY, versionCode);
            editor.commit();
        }
    }

    /**
     * True only when the stored flag is non-zero and equals the current versionCode. For example,
     * stored 6 with current 6 gives true, while stored 0 or a failed lookup against a stored value
     * gives false.
     */
    @Override
    public boolean isPostDevice(Context mContext) {
        SharedPreferences mSettings = mContext.getSharedPreferences(
            STATISTICS, Context.MODE_PRIVATE);
        int versionCode=0;
        try {
            versionCode = mContext.getPackageManager()
                .getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS).versionCode;
        } catch (Exception e) {
        }
        
        int static_version = mSettings.getInt(STATIC_DEVICE_VERSION, 0);
        LogDispatcher.log(mContext, LogLevel.INFO, "StataticsDataImpl.isPostDevice", "static_version: "
            + static_version + "|versionCode: " + versionCode);
        if (static_version != 0 && static_version == versionCode) {
            return true;
        }
        return false;
    }

    /**
     * Clears the posted flag, so the next getStatDataXML sends device data again.
     */
    @Override
    public void removeDevice(Context mContext) {
        SharedPreferences mSettings = mContext.getSharedPreferences(
            STATISTICS, Context.MODE_PRIVATE);
        mSettings.edit().remove(STATIC_DEVICE_VERSION).commit();
    }

}
