package com.hg.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shipped feature configuration: what the game needs is on, and a feature it turns off reads as
 * absent, as an unlisted one does.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

	@Test
	public void featuresTurnedOffReadAsAbsent() {
		Configuration.init(RuntimeEnvironment.getApplication());

		assertNull(Configuration.getFeature("bluestacks"));
		assertNull(Configuration.getFeatureConfigString("bluestacks", "url"));
		assertNull(Configuration.getFeature("keepscreenon.disabled"));

		assertNotNull(Configuration.getFeature("rateme"));
		assertEquals("http://server.example/privacy", Configuration.getFeatureConfigString("privacy.policy", "url"));
		assertNotNull(Configuration.getFeature("facebook").getStringValue("url"));
	}
}
