/*
 * Runs on its own thread, started by PushOutManager.register. It waits in 60-second steps until
 * the serial property is set, then tries the request up to three times, recording each attempt in
 * PushOutState and marking the device registered on success. On leaving the loop it clears the
 * registering flag so register can start again.
 */
package com.lenovo.lsf.pushout;

import android.content.Context;
import android.util.Log;

import com.lenovo.lsf.http.HttpClientFactory;
import com.lenovo.lsf.http.HttpRequestException;

/**
 * 负责注册过程的逻辑处理；
 * 等待序列号就绪后最多尝试注册3次，
 * 每次失败后等待 20 秒乘以已尝试次数再重试。
 */
public class RegisterTask implements Runnable {

	private Context context = null;
	private int attempt = 1; // 注册次数

	public RegisterTask(Context context) {
		this.context = context;
	}

	@Override
	public void run() {

		// There is no upper bound here: without a serial this thread keeps waiting and the
		// registering flag stays set.
		while (!DeviceInfo.hasSerialNumber()) {
			Log.w("pushout.RegisterRunnable",
					"Register information is not ready. Maybe ro.lenovosn2 is null.");
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
		}

		RegisterDeviceRequest request = new RegisterDeviceRequest(
				HttpClientFactory.getHttpClient("PUSH_OUT"), context);
		// 如果第一次注册失败，第二次注册20秒后再进行。
		while (attempt <= 3) {
			try {
				PushOutState.setAttempt(attempt);
				// Both execute(false) and the empty-body check must pass. Any other outcome falls
				// through to the wait and the next attempt.
				if (request.execute(false) && request.isRegistered()) {
					PushOutState.markRegistered(context, true);
					Log.i("pushout.RegisterRunnable", "Registered successfully.");
					break;
				}
			} catch (HttpRequestException e) {
				Log.w("pushout.RegisterRunnable",
						"Execute RegisterDeviceHttpRequest Failed:"
								+ e.getLocalizedMessage());
			}

			try {
				// Attempt 1 waits 20 s, attempt 2 waits 40 s and attempt 3 waits 60 s before the
				// loop ends.
				Thread.sleep(20000 * attempt);
			} catch (InterruptedException e) {
			}
			attempt++;
		}
		PushOutState.setRegistering(false);
	}
}
