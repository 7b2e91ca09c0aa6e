package com.lenovo.service.tablet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.lenovo.service.tablet.app.LeServiceApplication;
import com.pelsavex.framework.PelsavexApplication;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Test
	public void applicationKeepsItsContext() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof LeServiceApplication);
		assertTrue(PelsavexApplication.getContext() != null);
	}
}
