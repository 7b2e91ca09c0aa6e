package com.lenovo.lsf.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.lenovo.lsf.push.db.PushDao;
import com.lenovo.lsf.push.service.PushService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.PushHandler;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushClientTest {
	private Application app;
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		PushDao.database = null;
	}

	/** Runs the services the app starts, as Android would, until the condition holds (at most ms). */
	private boolean runUntil(Callable<Boolean> condition, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				ServiceController<? extends Service> controller = services.get(name);
				if (controller == null) {
					controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
					services.put(name, controller);
				}
				controller.withIntent(intent).startCommand(0, ++startId);
			}
			for (ServiceController<? extends Service> c : services.values()) {
				if (shadowOf(c.get()).isStoppedBySelf() && services.values().remove(c)) {
					c.destroy();
					break;
				}
			}
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	@Test
	public void bootStartsPushServiceWhichAuthenticatesAndPolls() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		assertTrue(runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return PushHandler.requests.toString().contains("poll");
			}
		}, 20000));
		System.out.println(PushHandler.requests);
	}
}
