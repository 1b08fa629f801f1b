/*
 * Covers both sides of sign-in through the home page's JavaScript bridge. appsign opens a screen
 * whose QR code is decoded back to a URL and checked, and leaving that screen with back reloads
 * home. sweepsign asks a user with uid 0 to log in and otherwise opens CaptureActivity, which is
 * fed camera frames until a code is read and the ApiServer records the sign-in. A fresh
 * WebViewActivity is built before each test.
 */
package com.renneno.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renneno.kl.R;
import com.zxing.activity.CaptureActivity;
import com.zxing.encoding.EncodingHandler;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 and 8: the sign-in code that SignInActivity shows, and scanning one to sign in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private WebViewActivity home;

	@Before
	public void setUp() throws Exception {
		Host.install();
		home = Robolectric.buildActivity(WebViewActivity.class).setup().get();
	}

	@Test
	public void appsignShowsQrCodeOfUidAndBackReloadsHome() throws Exception {
		Host.bridge(home, "appsign", "42");
		Activity signIn = Host.next(home);
		assertEquals(0.8f, signIn.getWindow().getAttributes().screenBrightness, 0f);
		Bitmap code = ((BitmapDrawable) ((ImageView) signIn.findViewById(R.id.sign_in_img)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		// Reading the shown bitmap back and decoding it proves the image encodes the URL,
		// including uid=42 taken from the bridge argument.
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
		assertEquals("http://www.example/index/qrcode?version=0.2.0&uid=42&from=1", url);

		// Moving the home page away first makes the reload checked below visible as a new
		// last-loaded URL.
		Host.page(home).loadUrl("http://ms.interview-app.example/index/find");
		signIn.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(signIn.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
		// The recorded request's intent and RESULT_OK are handed to home by hand, and home then
		// reloads its root.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertEquals("http://ms.interview-app.example/", shadowOf(Host.page(home)).getLastLoadedUrl());
	}

	@Test
	public void sweepsignAsksToLogInFirstForUidZero() throws Exception {
		// The uid goes in as the integer 0 here and 7 below, while appsign takes a string.
		Host.bridge(home, "sweepsign", 0);
		assertEquals("你还没有登录,请登录之后使用签到功能!",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		// No activity starts, so the login dialog is the only answer.
		assertTrue(shadowOf(home).peekNextStartedActivity() == null);
	}

	@Test
	public void scannedCodeSignsInWithUid() throws Exception {
		Host.bridge(home, "sweepsign", 7);
		CaptureActivity capture = (CaptureActivity) Host.next(home);
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Calling surfaceCreated on every registered callback acts as the surface appearing; with
		// the camera granted in Host.install, CaptureActivity opens the camera.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// camera is private, so it is read by reflection, and renaming the field breaks this test.
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A YUV frame holds one luminance byte per pixel followed by half as many bytes of colour,
		// so 640 by 480 gives 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// All 0xff is a blank white frame with no code. Decoding fails, the preview keeps running
		// and the screen stays open.
		Arrays.fill(frame, (byte) 0xff);
		shadowOf(camera).invokePreviewCallback(frame);
		assertTrue(shadowOf(camera).isPreviewing());
		assertFalse(capture.isFinishing());

		Bitmap code = EncodingHandler.createQRCode("http://ms.interview-app.example/sign?company=3", 300);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				// Only the luminance plane is written, at row stride size.width, so the preview
				// must be at least 300 by 300. The low byte of each pixel is its blue value: 0 for
				// black, 0xff for white.
				frame[y * size.width + x] = (byte) (code.getPixel(x, y) & 0xff);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		// The request runs on Volley's threads, so the looper clock is stepped until the response
		// finishes the screen.
		assertTrue(Host.until(capture::isFinishing));
		// The server's list keeps every sign-in made in the JVM, so the last entry is the one from
		// this scan.
		assertEquals("7", Host.server.signIns.get(Host.server.signIns.size() - 1));
		// The toast shows the info field of the server's JSON answer.
		assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
	}
}
