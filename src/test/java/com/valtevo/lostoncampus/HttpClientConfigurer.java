package com.valtevo.lostoncampus;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Has Robolectric take httpclient whole from the class path: android-all holds a few classes of
 * its own in org.apache.http, and mixed with httpclient's they fail on https.
 */
public class HttpClientConfigurer extends AndroidConfigurer {

	public HttpClientConfigurer(ShadowProviders pShadowProviders) {
		super(pShadowProviders);
	}

	@Override
	public void configure(InstrumentationConfiguration.Builder pBuilder, Interceptors pInterceptors) {
		super.configure(pBuilder, pInterceptors);
		// The prefix keeps every class under org.apache.http out of Robolectric's instrumenting
		// loader, so all of them come from one jar.
		pBuilder.doNotAcquirePackage("org.apache.http.");
	}
}
