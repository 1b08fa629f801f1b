/*
 * Exercises WebViewActivity, the home screen. It covers loading the page behind a loading dialog,
 * the error dialog, the back key, the update check made at start and through the bridge, the
 * download, sharing, dialling and going back. It also covers analytics on page start and the
 * declared callback activity. Each test builds a new activity after Host.install. dialog() always
 * means the latest dialog shown, so the helpers read whatever appeared last. Tests that change the
 * server's shared state put it back in finally.
 */
package com.renneno.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.TextView;

import com.renneno.kl.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 3 to 6 and 9 to 12: the home page, its dialogs and the JavaScript bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	/**
	 * The root URL the activity must load first and then treat as home for the back key.
	 */
	private static final String HOME = "http://ms.interview-app.example/";
	private ActivityController<WebViewActivity> controller;
	private WebViewActivity home;
	private ShadowWebView page;

	@Before
	public void setUp() throws Exception {
		Host.install();
		open();
	}

	private void open() {
		controller = Robolectric.buildActivity(WebViewActivity.class).setup();
		home = controller.get();
		// page is the shadow of the system WebView inside the activity, used to read loads and
		// history.
		page = shadowOf(Host.page(home));
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static String message() {
		return ((TextView) dialog().findViewById(R.id.message)).getText().toString();
	}

	private JSONObject state() {
		return Host.server.state;
	}

	// the answer came while the loading dialog was up: the update dialog waits for the page
	private void awaitUpdateWaitingForPage() throws Exception {
		// The private field is read by reflection, so its name must match the activity's spelling
		// exactly.
		Field waiting = WebViewActivity.class.getDeclaredField("isUpdataDialog");
		waiting.setAccessible(true);
		assertTrue(Host.until(() -> waiting.getBoolean(home)));
	}

	@Test
	public void homePageLoadsWithTagAndBridgeBehindLoadingDialog() {
		assertEquals(HOME, page.getLastLoadedUrl());
		// The user agent must end with the app's tag, checked here as a literal.
		assertTrue(Host.page(home).getSettings().getUserAgentString().endsWith("51klapp51klclyingyongbao51klvs0.2.0"));
		assertNotNull(page.getJavascriptInterface("contactsAction"));
		Dialog loading = dialog();
		assertTrue(loading.isShowing());
		// Only the page-finished callback dismisses the loading dialog.
		Host.pageFinished(home);
		assertFalse(loading.isShowing());
	}

	@Test
	public void loadErrorDialogReloadsOnlyWithNetwork() {
		// Reports a failed load of HOME as WebView would; idling the looper lets the failure
		// dialog appear.
		page.getWebViewClient().onReceivedError(Host.page(home), -2, "offline", HOME);
		shadowOf(home.getMainLooper()).idle();
		Dialog fail = dialog();
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the reload button only shows a toast and leaves the dialog open.
		shadowOf(cm).setActiveNetworkInfo(null);
		fail.findViewById(R.id.go_btn).performClick();
		assertEquals("请连接网络之后再加载!", ShadowToast.getTextOfLatestToast());
		assertTrue(fail.isShowing());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		fail.findViewById(R.id.go_btn).performClick();
		shadowOf(home.getMainLooper()).idle();
		assertFalse(fail.isShowing());
		// After a successful reload, the latest dialog is the new loading dialog, not the failure
		// one.
		assertTrue(dialog().isShowing());
		assertEquals(HOME, page.getLastLoadedUrl());
	}

	@Test
	public void backKeyAsksToQuitOnHomeAndGoesBackElsewhereOtherKeysPassOn() {
		// false from onKeyDown means the key was not handled and passes on to the system.
		assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		dialog().findViewById(R.id.cancel).performClick();
		assertFalse(home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The activity is reused after the exit dialog finished it; isFinishing stays true, but
		// onKeyDown still acts on the history.
		dialog().findViewById(R.id.sure).performClick();
		assertTrue(home.isFinishing());

		page.pushEntryToHistory(HOME);
		// With two history entries, the back key calls goBack once instead of opening the exit
		// dialog.
		page.pushEntryToHistory(HOME + "index/job/3");
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, page.getGoBackInvocations());
		assertEquals(HOME, Host.page(home).getUrl());
	}

	@Test
	public void updateAtStartShowsAfterPageLoadAndConfirmHandsApkToInstaller() throws Exception {
		// The update answer arrives while the loading dialog is up, so its dialog appears only
		// after pageFinished.
		awaitUpdateWaitingForPage();
		Host.pageFinished(home);
		assertEquals(state().getString("tips"), message());
		dialog().findViewById(R.id.sure).performClick();
		assertNotNull(dialog().findViewById(R.id.progress));
		assertTrue(Host.until(() -> shadowOf(home).peekNextStartedActivity() != null));
		Intent install = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The saved file must be 22 bytes long, the size of the server's APK body.
		assertEquals(22, new File(install.getData().getPath()).length());
	}

	@Test
	public void forcedUpdateCannotBeCancelledAndItsCancelQuits() throws Exception {
		// A new activity is opened after the change, so the check at start sees the forced type.
		state().put("update_type", "1");
		try {
			open();
			awaitUpdateWaitingForPage();
			Host.pageFinished(home);
			Dialog update = dialog();
			// onBackPressed leaves the dialog showing because a forced update is not cancelable.
			update.onBackPressed();
			assertTrue(update.isShowing());
			update.findViewById(R.id.cancel).performClick();
			assertTrue(home.isFinishing());
		} finally {
			state().put("update_type", "0");
		}
	}

	@Test
	public void failedDownloadIsToldByToast() throws Exception {
		String apk = state().getString("apk_url");
		// An APK name the server cannot serve makes the download throw, so DialogUtil shows its
		// failure toast and starts nothing.
		state().put("apk_url", apk.replace(".apk", "-missing.apk"));
		try {
			Host.bridge(home, "apkUpdate");
			// The result of this wait is not asserted; the click below needs the update dialog to
			// have arrived.
			Host.until(() -> dialog().findViewById(R.id.sure) != null);
			dialog().findViewById(R.id.sure).performClick();
			assertTrue(Host.until(() -> "下载失败, 请稍后再试!".equals(ShadowToast.getTextOfLatestToast())));
			assertEquals(null, shadowOf(home).getNextStartedActivity());
		} finally {
			state().put("apk_url", apk);
		}
	}

	@Test
	public void apkUpdateBridgeShowsUpdateOrServersInfo() throws Exception {
		Host.bridge(home, "apkUpdate");
		assertTrue(dialog().isShowing());
		assertTrue(Host.until(() -> dialog().findViewById(R.id.sure) != null && message().equals(state().getString("tips"))));
		// With version_num 5 instead of 6, the bridge shows a message dialog with a close button
		// instead of the update prompt.
		state().put("version_num", 5);
		try {
			Host.bridge(home, "apkUpdate");
			assertTrue(Host.until(() -> dialog().findViewById(R.id.close) != null));
			assertEquals("已经是最新版本", message());
		} finally {
			state().put("version_num", 6);
		}
	}

	@Test
	public void shareButtonPostsThroughShareServiceAndCancelCloses() throws Exception {
		Host.bridge(home, "appshare");
		dialog().findViewById(R.id.shared_qq).performClick();
		// Exactly two toasts appear during the share, and the latest one reports success.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("分享成功.", ShadowToast.getTextOfLatestToast());
		// The first log line under the UMSocialService tag must contain the shared_content string.
		assertTrue(ShadowLog.getLogsForTag("UMSocialService").get(0).msg.contains(home.getString(R.string.shared_content)));
		Host.bridge(home, "appshare");
		dialog().findViewById(R.id.shared_cancel).performClick();
		assertFalse(dialog().isShowing());
	}

	@Test
	public void callOpensDialerAndGoBackGoesBack() throws Exception {
		// The number becomes a tel: URI on an ACTION_DIAL intent, which opens the dialler without
		// placing a call.
		Host.bridge(home, "call", "10086");
		Intent dial = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		page.pushEntryToHistory(HOME);
		page.pushEntryToHistory(HOME + "index/find");
		// goBack from the page's JavaScript calls WebView.goBack once when history allows it.
		Host.bridge(home, "goBack");
		assertEquals(1, page.getGoBackInvocations());
	}

	/** The analytics service, recording the events that it is handed. */
	@Implements(MobclickAgent.class)
	public static class RecordingMobclickAgent {
		/**
		 * The list is static, so events from every test in the class collect here; only the test
		 * below reads it.
		 */
		static final List<String> events = new ArrayList<String>();

		@Implementation
		protected static void onEventValue(Context context, String id, Map<String, String> m, int du) {
			// Records the event id together with the url value from the attribute map.
			events.add(id + " " + m.get("url"));
		}
	}

	/**
	 * instrumentedPackages lets Robolectric apply the shadow to this library class, which it would
	 * not otherwise instrument.
	 */
	@Test
	@Config(shadows = RecordingMobclickAgent.class, instrumentedPackages = "com.umeng.analytics")
	public void knownPageStartIsCountedAsItsEvent() {
		page.getWebViewClient().onPageStarted(Host.page(home), HOME + "index/find", null);
		page.getWebViewClient().onPageStarted(Host.page(home), "http://elsewhere.example/", null);
		// A start on a page outside the home site records nothing, so only the find event is
		// expected.
		assertEquals(Arrays.asList("find " + HOME + "index/find"), RecordingMobclickAgent.events);
	}

	@Test
	public void weChatCallbackScreenIsDeclared() {
		Intent callback = new Intent().setClassName(home, "com.renneno.kl.wxapi.WXEntryActivity");
		// resolveActivity returns non-null only when the manifest declares the activity.
		assertNotNull(home.getPackageManager().resolveActivity(callback, 0));
	}
}
