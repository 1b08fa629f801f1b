/*
 * Checks what follows MainActivity: the bundled three-page guide on the first run, and the
 * server's guide on a later run. It also checks the fall-back to WebViewActivity when the server's
 * guide has a missing image or a missing field, or the network fails. The isfirst preferences file
 * carries the run state. Tests that edit the shared server state restore it in finally blocks,
 * because the ApiServer lives for the whole JVM.
 */
package com.renneno.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;

import com.renneno.kl.R;
import com.renneno.util.Tools;

import java.io.Serializable;
import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 and 2: the start screen's guide check and the guide. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private SharedPreferences sp;

	@Before
	public void setUp() throws Exception {
		Host.install();
		// Robolectric gives each test a fresh application, so this file starts with no saved
		// values and the first test sees a first run.
		sp = RuntimeEnvironment.getApplication().getSharedPreferences("isfirst", 0);
	}

	private Activity start() throws Exception {
		// Returns the activity MainActivity starts, not MainActivity itself.
		return Host.next(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	private static int pages(Activity guide) {
		return ((ViewPager) guide.findViewById(R.id.viewPager)).getAdapter().getCount();
	}

	@Test
	public void firstRunShowsBundledGuideWhoseLastButtonOpensHome() throws Exception {
		Activity guide = start();
		assertTrue(guide instanceof GuideActivity);
		assertEquals(3, pages(guide));
		Host.lastGuideButton(guide).performClick();
		assertTrue(guide.isFinishing());
		assertTrue(Host.next(guide) instanceof WebViewActivity);
	}

	@Test
	public void laterRunShowsServerGuideOnceAndSendsItsVersionNextTime() throws Exception {
		// Setting isFirst to false makes this start a later run, which asks the server for its
		// guide.
		sp.edit().putBoolean("isFirst", false).commit();
		Activity guide = start();
		assertTrue(guide instanceof GuideActivity);
		assertEquals(2, pages(guide));
		// With the guide's version and time saved, the second start goes straight to
		// WebViewActivity.
		assertEquals("2", sp.getString("original_guide", null));
		assertEquals("1765756800", sp.getString("original_time", null));
		assertTrue(start() instanceof WebViewActivity);
	}

	@Test
	public void laterRunWithImagesMissingOpensHomeWithTheList() throws Exception {
		sp.edit().putBoolean("isFirst", false).commit();
		JSONObject page = Host.server.state.getJSONArray("guide").getJSONObject(1);
		String pic = page.getString("pic");
		// Pointing one page at an image the server lacks makes the guide unusable, and home then
		// receives the two-page guide list as its data extra.
		page.put("pic", "http://api.example/static/missing.png");
		try {
			Activity home = start();
			assertTrue(home instanceof WebViewActivity);
			assertEquals(2, ((List<?>) (Serializable) home.getIntent().getSerializableExtra("data")).size());
		} finally {
			page.put("pic", pic);
		}
	}

	@Test
	public void laterRunWithGuideLackingAFieldOpensHome() throws Exception {
		sp.edit().putBoolean("isFirst", false).commit();
		JSONObject page = Host.server.state.getJSONArray("guide").getJSONObject(1);
		// remove returns the old value, so finally can put it back.
		Object openType = page.remove("open_type");
		try {
			assertTrue(start() instanceof WebViewActivity);
		} finally {
			page.put("open_type", openType);
		}
	}

	@Test
	public void laterRunWithNetworkErrorOpensHome() throws Exception {
		sp.edit().putBoolean("isFirst", false).commit();
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
		// so HTTP through that proxy fails to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			assertTrue(start() instanceof WebViewActivity);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void signIsLowercaseHexMd5OfUtf8() {
		// The expected digests are fixed values; the second input checks that non-ASCII text is
		// hashed as UTF-8 bytes.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Tools.md5("abc"));
		assertEquals("8a97ee1fcddc24870fb66b4b58c41214", Tools.md5("汉字"));
	}
}
