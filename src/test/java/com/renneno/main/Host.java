/*
 * Prepares the Robolectric environment that every test here shares and gives helpers that act for
 * the system. install points the JVM's HTTP and HTTPS proxies at one ApiServer, created once per
 * JVM, so the app's ordinary URLs reach it. It then restarts the application with a package
 * signature and a camera grant. The other helpers step the main looper, follow started activities,
 * drive the guide and the WebView, and call the JavaScript bridge. Because server is static,
 * changes a test makes to its state last into later tests unless restored.
 */
package com.renneno.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.renneno.kl.Manifest;
import com.renneno.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.renneno.server.ApiServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for the app under Robolectric, shared by AppStart and the tests: the stand-in API
 * server with the JVM's proxy pointed at it, the signature and camera grant that an install gives,
 * a clock that runs while the app's own threads work, and the renderer's part for the web page.
 */
final class Host {
	static ApiServer server;

	static void install() throws Exception {
		// Created once and reused on later calls, so its ports stay fixed for the JVM and recorded
		// data such as signIns builds up across tests.
		if (server == null) {
			server = new ApiServer();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
		// HTTPS goes through the server's tunnel port, and connections must trust the certificate
		// of its TLS context, which this default socket factory provides.
		HttpsURLConnection.setDefaultSSLSocketFactory(server.tls.getSocketFactory());
		Application app = RuntimeEnvironment.getApplication();
		// A phone starts each run in a new process; Robolectric keeps the image loader of the
		// previous test's application, so it is set up again for this one.
		ImageLoader.getInstance().destroy();
		// Runs the application's onCreate again for this test's fresh application object.
		app.onCreate();
		// Gives the package the signature held in the app.der resource, as an installed package
		// would carry one.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature(Host.class.getResourceAsStream("/app.der").readAllBytes()) };
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
	}

	/** Runs the main looper's clock in step with real time until done holds; false after 15 s. */
	static boolean until(Callable<Boolean> done) throws Exception {
		// Each step advances the looper clock 20 ms and sleeps 20 ms of real time, so background
		// threads make progress while posted and delayed main-thread work runs; at most 750 steps
		// fit in the 15 s.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.call()) {
				return true;
			}
		}
		return false;
	}

	/** Waits for the activity that from starts, and starts it as the system would. */
	static Activity next(Activity from) throws Exception {
		// from must start an activity within this wait.
		until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The class named in the intent's component is built with that same intent, so its extras
		// reach the new activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Swipes the guide to its last page, whose button shows; null if none does. */
	static TextView lastGuideButton(Activity guide) {
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewPager);
		// Jumping without animation creates the last page at once. The loop returns the first
		// created page whose item_btn is visible; the pager's children are all the pages it has
		// created, not only the current one.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.item_btn);
			if (button.getVisibility() == View.VISIBLE) {
				return (TextView) button;
			}
		}
		return null;
	}

	/** The system WebView under the X5 one. */
	static android.webkit.WebView page(Activity activity) {
		// The layout's WebView wraps a system WebView, and Robolectric's shadows work on that
		// inner one.
		return (android.webkit.WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webview)).getView();
	}

	/** The page's JavaScript calls the bridge's method, on the WebView's bridge thread as a phone does. */
	static void bridge(Activity activity, String method, Object... args) throws Exception {
		Object bridge = shadowOf(page(activity)).getJavascriptInterface("contactsAction");
		Exception[] failure = new Exception[1];
		// Bridge methods run on a thread named JavaBridge rather than the main thread, so code in
		// them that touches views must post to the main thread, as on a device.
		Thread javaBridge = new Thread(() -> {
			try {
				// Every declared method with the given name is called with the same arguments. An
				// exception from invoke is kept and rethrown on the calling thread after join.
				for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
					if (m.getName().equals(method)) {
						m.setAccessible(true);
						m.invoke(bridge, args);
					}
				}
			} catch (Exception e) {
				failure[0] = e;
			}
		}, "JavaBridge");
		javaBridge.start();
		javaBridge.join();
		if (failure[0] != null) {
			throw failure[0];
		}
		// Draining the main looper afterwards means anything the bridge posted, such as a dialog,
		// has already run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The renderer's part: the current page has finished loading. */
	static void pageFinished(Activity activity) {
		android.webkit.WebView view = page(activity);
		// The shadow WebView renders nothing, so onPageFinished is delivered by hand with the
		// current URL, then the looper is drained.
		shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
