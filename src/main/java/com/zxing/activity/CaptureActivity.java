/*
 * Scans QR codes from the camera preview and uses the decoded text as a sign-in URL. The camera
 * opens only once both the preview surface exists and camera permission is granted, whichever of
 * surfaceCreated or the permission result comes last; surfaceDestroyed closes it. Each preview
 * frame is decoded in the callback. The first successful decode stops the preview and sends a
 * Volley GET carrying the uid extra, and either response ends the activity with a toast.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.renneno.kl.Manifest;
import com.renneno.kl.R;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 扫一扫: 从相机的预览帧读二维码, 读到后带上uid请求签到
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	private RequestQueue mQueue;
	private String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		// Read once here and appended later to whatever URL is scanned.
		uid = getIntent().getStringExtra("uid");
		mQueue = Volley.newRequestQueue(this);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
		findViewById(R.id.btn_cancel_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// When permission is missing, the camera waits for onRequestPermissionsResult; when it is
		// already granted, surfaceCreated opens it.
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array counts as denial and closes the screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startPreview();
		} else {
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.holder = null;
		stopPreview();
	}

	// 有了预览界面和相机权限才打开相机
	private void startPreview() {
		// The camera != null check turns a second call, from the other of the two triggers, into a
		// no-op instead of opening the camera twice.
		if (camera != null || holder == null
				|| checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
			// Releases a camera that opened but could not attach to the surface.
			stopPreview();
		}
	}

	private void stopPreview() {
		if (camera != null) {
			// The callback is cleared before release, so onPreviewFrame is not handed this camera
			// again.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// Nulling the field lets startPreview open a fresh camera later and makes repeated
			// calls harmless.
			camera = null;
		}
	}

	// 解码每一帧, 没有二维码就继续扫描
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The frame is read as YUV data whose first width*height bytes are luminance; the source
		// takes that plane at full preview size, with no crop.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			// The preview stops before the request, so later frames cannot decode the same code
			// and sign in twice.
			stopPreview();
			signIn(result.getText());
		} catch (ReaderException e) {
			// 这一帧没有二维码
		}
	}

	// 签到: 请求二维码的地址, 加上参数uid
	private void signIn(String url) {
		// uid is added to any query the code already carries, so a code with one parameter ends up
		// with two.
		String path = Uri.parse(url).buildUpon().appendQueryParameter("uid", uid).build().toString();
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, path, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						Toast.makeText(CaptureActivity.this, json.optString("info"), Toast.LENGTH_SHORT).show();
						finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Toast.makeText(CaptureActivity.this, "签到失败, 请稍后再试!", Toast.LENGTH_SHORT).show();
						finish();
					}
				});
		mQueue.add(request);
	}
}
