/*
 * Shows a QR code built from the uid extra at raised screen brightness. It closes with RESULT_OK
 * when either the on-screen back button or the hardware Back key is pressed.
 */
package com.renneno.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.renneno.kl.R;
import com.zxing.encoding.EncodingHandler;

public class SignInActivity extends Activity {
	
	private ImageView sign_in_img;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		initView();
		initListener();
	}

	private void initView() {
		WindowManager.LayoutParams lp=getWindow().getAttributes();
		// The range is 0 to 1, so 0.8f sets this window to 80% of full brightness.
		lp.screenBrightness=0.8f;
		getWindow().setAttributes(lp);
		
		sign_in_img=(ImageView) findViewById(R.id.sign_in_img);
		Intent intent=getIntent();
		String uid=intent.getStringExtra("uid");
		// If the uid extra is missing, string concatenation puts the text "null" into the URL.
		String url="http://www.example/index/qrcode?version=0.2.0&uid="+uid+"&from=1";
		try {
			// 650 is the requested bitmap size. On a WriterException, the image view is left
			// empty.
			Bitmap qrcode=EncodingHandler.createQRCode(url, 650);
			sign_in_img.setImageBitmap(qrcode);
		} catch (WriterException e) {
			e.printStackTrace();
		}
	}
	
	private void initListener() {
		findViewById(R.id.ib_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void back(){
		setResult(RESULT_OK);
		finish();
	}
}
