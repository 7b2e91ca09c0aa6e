/*
 * Requests a service ticket for a realm by sending a GET with the ticket-granting ticket value,
 * the realm and the app source as query parameters. BaseHttpRequest builds and runs the request. A
 * success response is parsed as XML into a Ticket held for getTicket, while an error response is
 * either logged or turned into HttpRequestException. TicketManager uses this request after it has
 * obtained a ticket-granting ticket.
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
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class ServiceTicketRequest extends BaseHttpRequest {
	private String tgt = null;
	private String realm = null;
	private Context context = null;
	private Ticket ticket = null;

	public ServiceTicketRequest(HttpClient client, String tgt, String realm,
			Context context) {
		super(client);
		this.tgt = tgt;
		this.realm = realm;
		this.context = context;
	}

	public Ticket getTicket() {
		return ticket;
	}

	@Override
	protected HttpUriRequest buildRequest() {
		String authUrl = ServerUrls
				.getServerUrl(context, PidServiceName.getServiceName())
				+ "authen/1.2/st/get?lpstgt="+tgt
				+"&realm="+ realm +"&source=" + DeviceInfo.getAppIdentifier(context);
		return createGetRequest(authUrl);
	}
	@Override
	protected void handleResponse(HttpResponse resp) {
		try {
			String response = EntityUtils.toString(resp.getEntity());
			// parseXml never returns null, so any successful response yields a Ticket, possibly
			// with some fields missing.
			this.ticket = Ticket.parseXml(response);
		} catch (ParseException e) {
			throw new HttpRequestException("Parsing response for request ST failed",e);
		} catch (IOException e) {
			throw new HttpRequestException("Reading response for request ST failed",e);
		}
	}	
	
	@Override
	protected void handleErrorResponse(HttpResponse resp) {
		if ((resp.getStatusLine().getStatusCode() & 400) != 400) {
			throw new HttpRequestException("Unknow Exception:" + resp.getStatusLine().toString());
		}
		// A readable error body is only logged; ticket stays null and no exception is raised.
		try {
			String errorStr = EntityUtils.toString(resp.getEntity());
			ErrorResult error = ErrorResult.parse(errorStr);
			Log.e("GetSTHttpRequest",error.getCode()+":"+error.getMessage());
		} catch (ParseException e) {
			throw new HttpRequestException("Parsing error result for request ST failed",e);
		} catch (IOException e) {
			throw new HttpRequestException("Reading error result for request ST failed",e);
		}
	}

}
