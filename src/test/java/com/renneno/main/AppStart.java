/*
 * Drives the app through two launcher starts in one process and prints each screen it reaches:
 * MainActivity, the screen MainActivity opens, and, if that is the guide, the screen its last
 * button opens. After each launch it lets the main looper run one second of clock time and marks
 * the web page loaded. It then prints the screen again, so dialogs that wait for the page appear
 * in the output. Nothing is asserted; the output is only printed.
 */
package com.renneno.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renneno.kl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a phone's launcher would, twice, and prints what each screen shows: the first
 * launch the bundled guide, the second the server's guide check. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.install();
		for (int launch = 1; launch <= 2; launch++) {
			System.out.println("== launch " + launch);
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			// setup runs create, start and resume, as a launcher start would.
			Activity screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
			show(screen);
			screen = Host.next(screen);
			show(screen);
			if (screen instanceof GuideActivity) {
				// 翻到最后一页, 点按钮
				TextView button = Host.lastGuideButton(screen);
				System.out.println("tap \"" + button.getText() + "\"");
				button.performClick();
				screen = Host.next(screen);
				show(screen);
			}
			// 页面加载的时候服务器已经回答了
			long answered = System.currentTimeMillis() + 1000;
			// Host.until steps the main looper 20 ms at a time while real time passes, so answers
			// from the app's network threads are delivered before the page is marked finished.
			Host.until(() -> System.currentTimeMillis() > answered);
			Host.pageFinished(screen);
			System.out.println("page finished");
			show(screen);
			screen.finish();
		}
	}

	private static void show(Activity screen) {
		StringBuilder out = new StringBuilder("[" + screen.getClass().getSimpleName() + "]");
		texts(screen.getWindow().getDecorView(), out);
		if (screen instanceof GuideActivity) {
			ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
			out.append(" pages: " + pager.getAdapter().getCount());
		}
		if (screen instanceof WebViewActivity) {
			out.append(" page: " + Host.page(screen).getUrl() + " user agent: "
					+ Host.page(screen).getSettings().getUserAgentString());
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// A dialog's context wraps the activity it was built on, so its base context picks out
			// the dialogs this screen owns. Dialogs of earlier screens stay in the shown list and
			// are skipped.
			if (dialog.isShowing() && ((ContextWrapper) dialog.getContext()).getBaseContext() == screen) {
				out.append("\n  dialog:");
				texts(dialog.getWindow().getDecorView(), out);
			}
		}
		System.out.println(out);
	}

	private static void texts(View view, StringBuilder out) {
		// Hidden subtrees are skipped, so only what a user could see is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// TextView is tested first, so buttons print their label. A TextView with empty text falls
		// through and, not being a group, prints nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" \"" + ((TextView) view).getText() + "\"");
		} else if (view instanceof ImageView && view.getBackground() != null) {
			out.append(" <image>");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
