/*
 * Checks how TransferHelper.isMaliciousAddress rates an address by querying a local URL-check
 * server whose host, port and URL are written into preferences. The server records which transport
 * answered each query. The tests show UDP answering when it can, then TCP, then HTTP. The third
 * argument picks which kinds of verdict are reported, and the parental version stored in start()
 * decides whether a malware verdict counts.
 */
package com.ralvotec.security.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ralvotec.security.TestProcess;
import com.ralvotec.security.model.ParentalVersionKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.urlcheck.UrlCheckServer;

@RunWith(RobolectricTestRunner.class)
public class TransferHelperTest {

	/**
	 * WEB and CLEAN share the value 3. Passed in, it gets both malware and phishing verdicts
	 * reported; returned, it means nothing was found.
	 */
	private static final byte MALICIOUS = 1, PHISHING = 2, WEB = 3, CLEAN = 3;
	private Context context;

	@Before
	public void start() {
		context = TestProcess.start();
		// the parental categories this install blocks: category 1, which the stand-in gives malware
		SITGlobalSettings.setParentalVersion(context, ParentalVersionKey.pcversion1, 1);
	}

	/**
	 * Writes the server's host, port and URL into the three urlcheck preferences and returns the
	 * server, so it can head a try-with-resources block.
	 */
	private UrlCheckServer pointAt(UrlCheckServer server) {
		ApplicationSettings settings = ApplicationSettings.getInstance();
		settings.putPref(context, "urlcheck_host", "127.0.0.1");
		settings.putPref(context, "urlcheck_port", String.valueOf(server.port()));
		settings.putPref(context, "urlcheck_url", server.url());
		return server;
	}

	@Test
	public void addressesAreRatedByTheService() throws Exception {
		try (UrlCheckServer server = pointAt(new UrlCheckServer(true, true))) {
			assertEquals(MALICIOUS, TransferHelper.isMaliciousAddress(context, "http://www.malware.test/x.apk", WEB));
			assertEquals(PHISHING, TransferHelper.isMaliciousAddress(context, "https://phishing.test/login", WEB));
			assertEquals(CLEAN, TransferHelper.isMaliciousAddress(context, "https://example.org/", WEB));
			// With PHISHING passed, a phishing site is reported but a malware site reads clean.
			// With MALICIOUS passed, a subdomain of the malware site is still reported.
			assertEquals(PHISHING, TransferHelper.isMaliciousAddress(context, "phishing.test", PHISHING));
			assertEquals(CLEAN, TransferHelper.isMaliciousAddress(context, "malware.test", PHISHING));
			assertEquals(MALICIOUS, TransferHelper.isMaliciousAddress(context, "cdn.malware.test", MALICIOUS));
			// All six queries were answered over UDP.
			assertEquals(Arrays.asList("udp", "udp", "udp", "udp", "udp", "udp"), server.answered);

			// categories this install doesn't block are clean
			SITGlobalSettings.setParentalVersion(context, ParentalVersionKey.pcversion1, 2);
			assertEquals(CLEAN, TransferHelper.isMaliciousAddress(context, "malware.test", MALICIOUS));
		}
	}

	@Test
	public void tcpThenHttpAnswerWhenTheTransportsBeforeFail() throws Exception {
		try (UrlCheckServer server = pointAt(new UrlCheckServer(false, true))) {
			assertEquals(PHISHING, TransferHelper.isMaliciousAddress(context, "phishing.test", WEB));
			// A single query answered over TCP, so no UDP answer was recorded first.
			assertEquals(Arrays.asList("tcp"), server.answered);
		}
		try (UrlCheckServer server = pointAt(new UrlCheckServer(false, false))) {
			// With neither UDP nor TCP answering, the query falls through to HTTP.
			assertEquals(MALICIOUS, TransferHelper.isMaliciousAddress(context, "malware.test", WEB));
			assertEquals(Arrays.asList("http"), server.answered);
		}
	}

	@Test
	public void offlineAndUnreachableServiceHaveTheirOwnAnswers() throws Exception {
		// nothing can be reached on port 0
		ApplicationSettings.getInstance().putPref(context, "urlcheck_port", "0");
		ApplicationSettings.getInstance().putPref(context, "urlcheck_url", "http://127.0.0.1:0/");
		// With port 0 nothing connects, and the call returns 127 instead of a verdict.
		assertEquals(127, TransferHelper.isMaliciousAddress(context, "malware.test", WEB));

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the call returns -2, which differs from the 127 for an
		// unreachable service.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(-2, TransferHelper.isMaliciousAddress(context, "malware.test", WEB));
	}
}
