/*
 * Builds the HTTP request that registers a new PID: the device identity goes into the URL query,
 * and a locally generated password plus device details go into a POST body. BaseHttpRequest drives
 * the exchange, calling buildRequest and then handleResponse or handleErrorResponse. A successful
 * response fills pid and password, which PidManager reads back through the getters. The static
 * helpers collect IMEI, serial number and MAC through reflection and fallbacks, substituting
 * "unknown" wherever a value can't be read.
 */
package com.lenovo.lsf.push.auth;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lenovo.lsf.config.ServerUrls;
import com.lenovo.lsf.device.DeviceInfo;
import com.lenovo.lsf.device.HexEncoder;
import com.lenovo.lsf.http.BaseHttpRequest;
import com.lenovo.lsf.http.HttpRequestException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class PidRequest extends BaseHttpRequest {

	private Context context = null;
	private volatile String password = null;
	private volatile String pid = null;
	
	
	/**
	 * Serial number delivered in reply to the GET_SN broadcast; while it is empty,
	 * fetchSnFromBroadcast asks again.
	 */
	static volatile String sn = "";
	/**
	 * Monitor that fetchSnFromBroadcast waits on for the broadcast reply.
	 */
	static Object snLock = new Object();

	
	public PidRequest(HttpClient client, Context context) {
		super(client);
		this.context = context;
	}

	@Override
	protected HttpUriRequest buildRequest() {
		String pidUrl = ServerUrls.getServerUrl(context, PidServiceName.getServiceName())
				+ "accounts/1.2/pid/new?deviceidtype="
				+ DeviceInfo.getDeviceIdType(context)
				+ "&deviceid="
				+ DeviceInfo.getDeviceIdValue(context);
		// A new password is generated on each build; the value later stored is the "password"
		// field of the server's response.
		String parameterStr = "password=" + generatePassword(context)
				+ "&lang=" + DeviceInfo.getLocaleTag(context)
				+ "&devicecategory=" + DeviceInfo.getDeviceCategory(context)
				+ "&devicevendor=" + DeviceInfo.getManufacturer(context)
				+ "&devicefamily=" + DeviceInfo.getDeviceFamily(context)
				+ "&devicemodel=" + DeviceInfo.getModel(context)
				+ "&source=" + DeviceInfo.getAppIdentifier(context)
				+ "&deviceimei=" + getDeviceImei(context)
				+ "&devicesn=" + getDeviceSn(context)
				+ "&devicemac=" + getMacAddress(context);

		// The imsi parameter is added only when a subscriber ID is available.
		String subscriberId = DeviceInfo.getSubscriberId(context);
		if (subscriberId != null) {
			parameterStr += "&imsi=" + subscriberId;
		}
		
		return createPostRequest(pidUrl,parameterStr);
	}

	@Override
	protected void handleErrorResponse(HttpResponse resp) {
		try {
			// A readable error body is only logged and nothing is thrown, so pid and password stay
			// null.
			String errorStr = EntityUtils.toString(resp.getEntity());
			ErrorResult error = ErrorResult.parse(errorStr);
			Log.d("GetPidHttpRequest",error.getCode()+":"+error.getMessage());
		} catch (ParseException e) {
			throw new HttpRequestException("Parsing error result for request new PID  failed",e);
		} catch (IOException e) {
			throw new HttpRequestException("Reading error result for request new PID failed",e);
		}
	}

	@Override
	protected void handleResponse(HttpResponse resp) {
		try {
			String response = EntityUtils.toString(resp.getEntity());
			// An empty map from parseParams is logged but not treated as failure, so pid and
			// password are then set to null.
			Map<String, String> result = parseParams(response);
			if (result.isEmpty()) {
				Log.e("GetPidHttpRequest", "Response format error:" + response);
			}
			this.pid = result.get("pid");
			this.password = result.get("password");
		} catch (ParseException e) {
			throw new HttpRequestException("Parsing response for request new PID failed",e);
		} catch (IOException e) {
			throw new HttpRequestException("Reading response for request new PID failed",e);
		}
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getPid() {
		return pid;
	}
	
	// 使用UUID生成密码
	private static String generatePassword(Context context) {
		// The result is the 32 hex characters of a random UUID with its dashes removed, followed
		// by the first 16 characters of a second MD5. That digest covers the UUID placed between
		// characters 0–6 and 7–14 of the hex MD5 of the device ID value.
		String uuidstr = UUID.randomUUID().toString().replaceAll("-", "");
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// If MD5 is unavailable, the password is null.
			return null;
		}
		messageDigest.update(DeviceInfo.getDeviceIdValue(context).getBytes());
		String firstHex = HexEncoder.encode(messageDigest.digest());
		String right = firstHex.substring(0, 7) + uuidstr+ firstHex.subSequence(7, 15);
		
		// digest() resets the MessageDigest, so this update starts a fresh hash rather than
		// extending the first one.
		messageDigest.update(right.getBytes());
		return uuidstr + HexEncoder.encode(messageDigest.digest()).substring(0, 16);
	}
	
	private static String getDeviceId(Context context){
		// Returns "unknown" when DeviceInfo yields null or throws.
		String deviceId = "unknown";
		
		try{
			deviceId = DeviceInfo.getDeviceId(context);
			if(deviceId==null)deviceId="unknown";
			
		}catch(Exception e){
				e.printStackTrace();
		}
		return deviceId;
	}
	// Serial number: hardware serial (or the broadcast one on A2107/A2207 builds) joined with ro.lenovosn2
	private static String getDeviceSn(Context context){
		String sn = "unknown";
		String hwSn = null;
		String lensn = null;
		
		try{
			hwSn = DeviceInfo.getSerial(context);
			
			// On builds whose display string names either of two models, the hardware serial is
			// replaced by the one fetched through the broadcast, which can block for up to 20
			// seconds.
			lensn = Build.DISPLAY;
			if(lensn!=null && (lensn.contains("A2107")||lensn.contains("A2207"))) {
				hwSn = fetchSnFromBroadcast(context);
			}
			
			// For example, hardware "X" and system "Y" give "X_Y". If only one is present, that
			// one is used alone, and if neither is present the result is "unknown".
			lensn = getSystemSn();
			if(lensn == null){
				if(hwSn == null) sn = "unknown";
				else sn = hwSn;
			}else{
				if(hwSn == null) sn = lensn;
				else sn=hwSn+"_"+lensn;
			}
			
		}catch(Exception e){
				e.printStackTrace();
		}
		return sn;
	}
	
	public static String getSystemSn(){
		// Calls the hidden SystemProperties.get(key, default) by reflection with "unknown" as the
		// default. Both null (when reflection fails) and "unknown" in any letter case map to null.
		String SN = (String) invokeStaticMethod("android.os.SystemProperties", "get",
                new Class[] { String.class, String.class }, new Object[] {  "ro.lenovosn2","unknown" });
		if(SN != null && !"unknown".equalsIgnoreCase(SN))
		   return SN;
		else 
			return null;
	}
	
	private static Object invokeStaticMethod(String className,
	        String methodName, Class[] argClasses, Object... argVals){
		Object ret = null;
		try {
		    Class cl = Class.forName(className);
		    
		    Method method = cl.getMethod(methodName, argClasses);
		    // Method.invoke ignores the receiver for a static method, so passing the Class object
		    // works. Any failure is printed and null is returned.
		    ret = method.invoke(cl, argVals);
		} catch (Exception e) {
		    e.printStackTrace();
		}
		return ret;
	}
	
	public static String fetchSnFromBroadcast(Context context){
        SnReceiver snr = new SnReceiver();
        // Registers a receiver, broadcasts the request and waits on snLock for up to 20 seconds.
        // An interrupt restarts the whole wait, and the receiver is unregistered afterwards. Once
        // sn is non-empty, later calls return it without broadcasting; if no reply arrives, the
        // empty string is returned.
        synchronized(snLock){
	        if(sn.length()==0){
	            context.registerReceiver(snr, new IntentFilter("android.action.lenovo.RETURN_SN"));
	            context.sendBroadcast(new Intent("android.action.lenovo.GET_SN"));
	             
	            boolean flag = false;
	            while(!flag){  
	                try {
	                    snLock.wait(20000);
	                    flag = true;
	                } catch (InterruptedException e) {
	                }
	            }
	            
	            context.unregisterReceiver(snr);
	        }
        }
     	
		return sn;
	}
	
	private static String getMacAddress(Context context){
		// Returns "unknown" when the Wi-Fi MAC is null or can't be read.
		String MAC = "unknown";
		try{
			MAC = DeviceInfo.getWifiMacAddress(context);
			if(MAC==null)MAC = "unknown";
		}catch(Exception e){
			e.printStackTrace();
		}
		return MAC;
	}
	
	private static String getDeviceImei(Context context) {
		// Tries the dual-SIM getDeviceIdGemini method for slots 0 and 1. For example, "A" and "B"
		// give "A_B"; if only one is non-empty, that one is returned alone; if both are empty or
		// null, getDeviceId is used, as it is on any failure. If reading slot 1 throws, slot 0 is
		// used when non-blank, otherwise getDeviceId.
		String result = "";

		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			try{
				String imei1 = getDeviceIdBySlot(tm, "getDeviceIdGemini", 0);
				String imei2;
				try {
					imei2 = getDeviceIdBySlot(tm, "getDeviceIdGemini", 1);
					result = (imei1 == null) ? "" : imei1;
					imei2  = (imei2 == null) ? "" : imei2;
					if(!"".equals(result) && !"".equals(imei2)){
						result += "_"+imei2;
					}else if("".equals(result)){
						if(!"".equals(imei2))result = imei2;
						else result = getDeviceId(context);
					}
					
				} catch (Exception e) {
					if(imei1==null || "".equals(imei1.trim()))result = getDeviceId(context);
					else result=imei1;
				}
			}catch(Exception e){
				result = getDeviceId(context);
			}

		} catch (Exception e) {
			result = getDeviceId(context);
		}

		return result;
	}
	
	private static String getDeviceIdBySlot(TelephonyManager telephonyManager, String predictedMethodName, int slotID) throws NoSuchMethodException {
		String imei = null;

		// Checking TelephonyManager's declared methods first makes a missing method return null
		// instead of throwing NoSuchMethodException.
		if (!hasDeclaredMethod(TelephonyManager.class, predictedMethodName)) {
			return imei;
		}

		Method getSimID = telephonyManager.getClass().getMethod(predictedMethodName, int.class);

		try {

			// Invocation failures are swallowed, leaving null.
			imei = (String) getSimID.invoke(telephonyManager, slotID);

		} catch (Exception e) {
		}

		return imei;

	}
	
	private static boolean hasDeclaredMethod(Class<?> clazz, String methodName) {
		boolean flag = false;
		try {
			// Only methods declared on the class itself are searched, not inherited ones.
			Method[] arrayOfMethod = clazz.getDeclaredMethods();
			
			for (Method method : arrayOfMethod) {
				if (methodName.equals(method.getName())) {
					flag = true;
					break;
				}
			}					
		} catch (Exception e) {
		}				
		return flag;
	}
}
