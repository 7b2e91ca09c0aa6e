/*
 * Sends one registration request over HTTP. createRequest builds a URL carrying the DeviceInfo
 * string, serial number, channel code and product type. handleResponse marks success only when the
 * response body length is zero. RegisterTask reads the result through isRegistered after execute.
 */
package com.lenovo.lsf.pushout;

import android.content.Context;
import android.util.Log;

import com.lenovo.lsf.config.ServerUrls;
import com.lenovo.lsf.http.BaseHttpRequest;
import com.lenovo.lsf.http.HttpRequestException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class RegisterDeviceRequest extends BaseHttpRequest {

	private Context context = null;
	/**
	 * Nothing resets this flag, so once true it stays true for later executions of the same
	 * object.
	 */
	private boolean registered = false;

	protected RegisterDeviceRequest(HttpClient client, Context context) {
		super(client);
		this.context = context;
	}

	public boolean isRegistered() {
		return registered;
	}

	@Override
	protected HttpUriRequest createRequest() {
		DeviceInfo deviceInfo = new DeviceInfo(context);
		String url = ServerUrls.getServerUrl(context, "pushout") + "?N="
				+ deviceInfo.toString() + "&I="
				+ DeviceInfo.getSerialNumber() + "&C="+deviceInfo.getChannelCode()+"&F=" + deviceInfo.getProductType();
		return buildRequest(url);
	}

	@Override
	protected void handleResponse(HttpResponse response) {
		try {
			// An unknown length is reported as negative, not 0, so a reply without a stated length
			// doesn't count as registered.
			if (response.getEntity().getContentLength() == 0)
				registered = true;
		} catch (ParseException e) {
			throw new HttpRequestException("Parsing response", e);
		}
	}

	@Override
	protected void handleError(HttpResponse response) {
		Log.i("RegisterDeviceHttpRequest.handleError", response.toString());
	}

}
