/*
 * Obtains a ticket-granting ticket for a PID by POSTing the stored password together with device
 * details, with the PID in the URL query. BaseHttpRequest builds and executes the request. A
 * success response is parsed into a Ticket kept for getTicket, a 400 response has its error body
 * logged, and any other error status throws HttpRequestException. TicketManager calls this from
 * refreshTicketGrantingTicket and saves the ticket it returns.
 */
package com.lenovo.lsf.push.auth;

import android.content.Context;
import android.util.Log;

import com.lenovo.lsf.config.ServerUrls;
import com.lenovo.lsf.device.DeviceInfo;
import com.lenovo.lsf.http.BaseHttpRequest;
import com.lenovo.lsf.http.HttpRequestException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class TicketGrantingTicketRequest  extends BaseHttpRequest {

	private Context context = null;
	private String pid = null;
	private String password = null;
	private Ticket ticket = null;

	public TicketGrantingTicketRequest(HttpClient client,Context context, String pid, String password) {
		super(client);
		this.context = context;
		this.pid = pid;
		this.password = password;
	}

	@Override
	public HttpUriRequest buildRequest() {
		// The device ID type and value identify the device to the server alongside the PID.
		String deviceIdValue = DeviceInfo.getDeviceIdValue(context);
		String url = ServerUrls.getServerUrl(context,PidServiceName.getServiceName())
				+ "authen/1.2/tgt/pid/get?pid=" + pid;
		String parameterStr = "password=" + password
				+"&source=" + DeviceInfo.getAppIdentifier(context)
				+"&deviceidtype=" + DeviceInfo.getDeviceIdType(context)
				+"&deviceid=" + deviceIdValue
				+"&devicecategory=" + DeviceInfo.getDeviceCategory(context)
				+"&devicevendor=" + DeviceInfo.getManufacturer(context)
				+"&devicefamily=" + DeviceInfo.getDeviceFamily(context)
				+"&devicemodel=" + DeviceInfo.getModel(context)
				+"&lang=" + DeviceInfo.getLocaleTag(context);
		// imsi is sent only when a subscriber ID is available.
		String SubscriberId2 = DeviceInfo.getSubscriberId(context);
		if (SubscriberId2 != null) {
			parameterStr += "&imsi=" + SubscriberId2;
		}
		return createPostRequest(url,parameterStr);
	}
	
	@Override
	protected void handleResponse(HttpResponse resp) {
		try {
			String response = EntityUtils.toString(resp.getEntity());
			// parseXml always returns a Ticket object, so a successful exchange never leaves
			// ticket null.
			this.ticket = Ticket.parseXml(response);
		} catch (ParseException e1) {
			throw new HttpRequestException("Parsing response for request TGT failed",e1);
		} catch (IOException e1) {
			throw new HttpRequestException("Reading response for request TGT failed",e1);
		} 
	}
	
	@Override
	protected void handleErrorResponse(HttpResponse resp) {
		// Only 400 Bad Request is treated as an expected failure with a parseable error body.
		if(resp.getStatusLine().getStatusCode() != HttpStatus.SC_BAD_REQUEST){
			throw new HttpRequestException("Unknow Exception:"+resp.getStatusLine().toString());
		}
		
		try {
			// After the error is logged, no exception is thrown, so ticket stays null for the
			// caller.
			String error = EntityUtils.toString(resp.getEntity());
			ErrorResult errorObj = ErrorResult.parse(error);
			Log.e("GetTgtHttpRequest",errorObj.getCode()+":"+errorObj.getMessage());
		} catch (ParseException e1) {
			throw new HttpRequestException("Parsing error result for request TGT failed",e1);
		} catch (IOException e1) {
			throw new HttpRequestException("Reading error result for request TGT failed",e1);
		} 
	}

	public Ticket getTicket() {
		return ticket;
	}
}
