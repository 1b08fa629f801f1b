/*
 * Hosts the app's web front end in a Tencent X5 WebView and links it to native features. onCreate
 * shows a full-screen loading dialog, then loads the home page. The WebViewClient callbacks post
 * messages to mHandler: code 2 dismisses the loading dialog once the page finishes, code 0 opens a
 * failure dialog, and that dialog's retry button sends code 1 to reload. Page scripts call back
 * into the activity through the contactsAction bridge for sign-in, sharing, dialing, QR scanning
 * and update checks. A Volley request tagged with this activity checks for updates at startup. The
 * isUpdataDialog flag holds back its update dialog until the loading dialog has gone.
 */
package com.renneno.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.renneno.kl.R;
import com.renneno.util.DialogUtil;
import com.renneno.util.OtherUtils;
import com.renneno.util.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.zxing.activity.CaptureActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every page start is reported to Umeng analytics, and every request on mQueue carries this
 * activity as its tag so onStop can cancel them all.
 */
public class WebViewActivity extends Activity {

	private WebView webview;
	private RequestQueue mQueue;
	private static final String APP_CACAHE_DIRNAME = "/webcache";
	private ProgressDialog pDialog;
	private Dialog dialog;
	private Dialog dialog_loading;
	private Dialog dialog_fail;
	private AnimationDrawable animation_loading;
	/**
	 * Read from a string resource in initLogic; no code in this class reads it after that.
	 */
	private String shared_ImgUrl = ""; // 分享的图片
	/**
	 * Set each time a loading dialog is shown and cleared by the first onPageFinished that
	 * follows, so each loading dialog is dismissed only once.
	 */
	private boolean isDialogLoading = false; // 是否弹出了loading框
	/**
	 * Set when the startup update check answers while the loading dialog is still showing;
	 * onPageFinished then shows the update dialog and clears the flag.
	 */
	private boolean isUpdataDialog = false; // 是否有跟新加载页面完成弹框
	private String apk_url = "";
	private String update_type = "";
	private String tips;

	// 分享的下三方
	private final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	/**
	 * The order matters: the loading dialog must exist before initLogic queues the update check,
	 * whose response calls dialog_loading.isShowing(), and initView must set up webview before
	 * initLogic loads the first URL.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		dialogLoading();
		initView();
		initLogic();
		initListener();
	}

	// 弹出加载页面
	private void dialogLoading() {
		// Each call builds a new dialog and replaces both dialog_loading and animation_loading, so
		// later code always works on the most recent loading dialog.
		dialog_loading = new Dialog(this, R.style.loading_dialog);
		// Not cancelable, so the back key cannot close it; only handler message 2 dismisses it.
		dialog_loading.setCancelable(false);
		dialog_loading.show();
		isDialogLoading = true;
		Window window = dialog_loading.getWindow();
		window.setWindowAnimations(R.style.loading_dialogWindowAnim);
		window.setContentView(R.layout.dialog_loading);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// 加载帧动画
		// 设置背景帧动画
		ImageView loading_img = (ImageView) window
				.findViewById(R.id.loading_img);
		loading_img.setBackgroundResource(R.anim.load_gif);
		animation_loading = (AnimationDrawable) loading_img.getBackground();
		animation_loading.start();

	}

	// 加载失败弹出框
	private void dialogFail() {
		// A new failure dialog is created on every call, because every onReceivedError posts
		// message 0.
		dialog_fail = new Dialog(this, R.style.dialog);
		dialog_fail.show();
		Window window = dialog_fail.getWindow();
		window.setContentView(R.layout.dialog_fail);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		TextView go_btn = (TextView) dialog_fail.findViewById(R.id.go_btn);
		go_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 判断网络是否已经链接好
				boolean isConnect = false;
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null) {
					NetworkInfo info = cm.getActiveNetworkInfo();
					if (info != null && info.isConnected()) {
						if (info.getState() == NetworkInfo.State.CONNECTED) {
							// 判断当前网络是否已经连接
							isConnect = true;

							// Message 1 makes the handler close this dialog, show a new loading
							// dialog and reload the current URL.
							Message msg = mHandler.obtainMessage();
							msg.what = 1;
							mHandler.sendMessage(msg);

						}
					}
				}
				if (!isConnect) {
					Toast.makeText(WebViewActivity.this, "请连接网络之后再加载!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	private void initView() {
		webview = (WebView) findViewById(R.id.webview);
		initWebView();

	}

	/**
	 * Starts the frame animation again once the window has focus, so the loading animation also
	 * runs on the dialog shown during onCreate.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// 加载帧动画
		// 设置背景帧动画
		animation_loading.start();
	}

	private void initWebView() {
		WebSettings ws = webview.getSettings();

		// webview 添加自定义标识符
		String ua = ws.getUserAgentString();
		// Fixed markers are added straight after the default user agent, with no separator, so
		// requests made by this app can be told apart.
		ws.setUserAgentString(ua + "51klapp" + "51klcl" + "yingyongbao"
				+ "51klvs" + "0.2.0");

		ws.setBuiltInZoomControls(true); // support zoom
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		ws.setUseWideViewPort(true); // enable viewpoint
		ws.setLoadWithOverviewMode(true); // setting webview to fit the screen
		ws.setSavePassword(true); // save the password in webview
		ws.setSaveFormData(true); // save the formdata in webview
		ws.setJavaScriptEnabled(true); // enable javascript

		// enable geolocation
		ws.setGeolocationEnabled(true);
		// Geolocation permission data is kept in the app's private "databases" directory.
		ws.setGeolocationDatabasePath(getDir("databases", Context.MODE_PRIVATE).getPath());

		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		ws.setDomStorageEnabled(true);
		ws.setDatabaseEnabled(true);
		ws.setAppCacheEnabled(true);
		ws.setAllowFileAccess(true);

		// The database path and the app cache path both point to one webcache directory under the
		// app's files directory.
		String appCachePath = getFilesDir().getAbsolutePath()
				+ APP_CACAHE_DIRNAME;
		webview.getSettings().setDatabasePath(appCachePath);
		webview.getSettings().setAppCachePath(appCachePath);
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// extension bridge
		webview.addJavascriptInterface(new ContactsPlugin(), "contactsAction");
		webview.setWebChromeClient(new MiWebChromeClient());
		webview.setWebViewClient(new MiWebViewClient());

	}

	private void initLogic() {
		// 加载网址
		webview.loadUrl("http://ms.interview-app.example/");
		// The intent's "data" extra is read below as a list of maps, and each map's "pic" value is
		// fetched into the image loader's memory and disk caches with no listener, so later
		// displays of those images can come from cache.
		shared_ImgUrl = getResources().getString(R.string.shared_imgurl);
		// 初始化progressDialog
		initProgressDialog();
		// 初始化Volley请求队列
		mQueue = Volley.newRequestQueue(WebViewActivity.this);

		// 添加分享
		OtherUtils.addShared(WebViewActivity.this, mController);

		// 检查跟新
		updateVolley();

		// 预加载传入的图片
		List<Map<String, String>> list = (List<Map<String, String>>) getIntent().getSerializableExtra(
				"data");
		if (list != null && list.size() != 0) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true).build();
			for (int i = 0; i < list.size(); i++) {
				imageLoader.loadImage(list.get(i).get("pic"), options, null);
			}

		}

	}

	private void initListener() {

	}

	// 初始化进度条
	private void initProgressDialog() {
		// Created once here and reused by checkUpdateVolley, which shows it before the request and
		// dismisses it in both listeners.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage("正在加载...");
		// 设置能否通过点击空白区域取消进度对话框
		pDialog.setCanceledOnTouchOutside(true);
		// 设置采用样式ProgressDialog。STYLE_SPINNER(转圈的形式)
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onPageStart("Main");
		MobclickAgent.onResume(WebViewActivity.this);
	}

	/**
	 * Cancels every pending request tagged with this activity, which covers both update checks.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// 取消网络请求
		mQueue.cancelAll(WebViewActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPageEnd("Main");
		MobclickAgent.onPause(WebViewActivity.this);
	}

	/**
	 * Back on the home page or on the slider, find or user-center pages opens the exit dialog. On
	 * any other page it steps back through the WebView history. Back is always consumed, so the
	 * activity never finishes straight from the back key, and other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			String url = webview.getUrl();
			// 点击退出按钮
			if (url.equals("http://ms.interview-app.example/") || url.contains("#slider_section") || url.contains("index/find")||url.contains("ucenter/index")) {
				
				DialogUtil.dialogExit(WebViewActivity.this);

			} else {
				if (webview.canGoBack()) {
					webview.goBack();
				}
			}

		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/*
	 * handler处理信息
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// url加载失败,给出提示
				dialogFail();
			} else if (msg.what == 1) {
				// Closes the failure dialog whose retry button sent this message. dialogLoading
				// then sets isDialogLoading again, so the next onPageFinished sends message 2 for
				// the new loading dialog.
				dialog_fail.dismiss();
				// 显示loading
				dialogLoading();
				// 重新加载url
				webview.loadUrl(webview.getUrl());
			} else if (msg.what == 2) {
				// 加载完成取消显示加载动画
				animation_loading.stop();
				// 加载完成取消loading
				dialog_loading.dismiss();
			} else if (msg.what == 5) {
				webview.loadUrl("javascript:get51klApp('100')");
			}
		}
	};

	// 添加点击页面量
	private void addDianji(String value) {
		// 个人中心
		if (value.contains("http://ms.interview-app.example/ucenter/index")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", value);
			// 个人中心
			event("person_center", map, 1);
			// 用户简历
		} else if (value.contains("http://ms.interview-app.example/ucenter/resume")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", value);
			event("my_resume", map, 1);
			// 申请的公司
		} else if (value.contains("http://ms.interview-app.example/ucenter/apply-company")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", value);
			event("my_apply", map, 1);
			// 系统消息
		} else if (value.contains("http://ms.interview-app.example/ucenter/msg")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", value);
			event("system_msg", map, 1);
			// 关于我们
		} else if (value.contains("http://ms.interview-app.example/ucenter/about")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", value);
			event("about_me", map, 1);
			// 发现
		} else if (value.contains("http://ms.interview-app.example/index/find")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", value);
			event("find", map, 1);
			// 签署的公司
		} else if (value.contains("http://ms.interview-app.example/index/sign-company/")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", value);
			event("company_list", map, 1);
			// 职位列表(首页)
		} else if (value.contains("http://ms.interview-app.example/#slider_section")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", value);
			event("main", map, 1);
			// 公司首页
		} else if (value.contains("http://ms.interview-app.example/index/company")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", value);
			event("company_introduce", map, 1);
			// 职位详情
		} else if (value.contains("http://ms.interview-app.example/index/job")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", value);
			event("job_detail", map, 1);
			// 登陆
		} else if (value.contains("http://ms.interview-app.example/ucenter/login")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", value);
			event("login", map, 1);
			// 申请成功页面
		} else if (value.contains("http://ms.interview-app.example/ucenter/success")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", value);
			// 申请成功页面
			event("apply_success", map, 1);
			// 编辑简历
		} else if (value.contains("http://ms.interview-app.example/index/resume")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", value);
			event("add_resume", map, 1);
			// 预约面试
		} else if (value.contains("http://ms.interview-app.example/index/interview")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", value);
			event("interview", map, 1);
			// 提交申请
		} else if (value.contains("http://ms.interview-app.example/index/apply")) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", value);
			event("sign_up", map, 1);
		}
	}

	// 友盟统计，记录按钮
	public void event(String id, Map<String, String> m, int du) {
		MobclickAgent.onEventValue(this, id, m, du);
	}

	// 自定义WebViewClient
	private class MiWebViewClient extends WebViewClient {
		/**
		 * Every navigation is loaded in this same WebView, and returning true keeps the system
		 * from handing the link to another app.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Runs for every page start, including reloads and navigations started by loadUrl, so
			// each one is counted again.
			super.onPageStarted(view, url, favicon);
			// 页面量统计
			addDianji(url);

		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// The deferred update dialog is opened before message 2 is handled, so it appears
			// while the loading dialog is still being dismissed.
			if (isUpdataDialog) {
				isUpdataDialog = false;
				DialogUtil.dialogUpdate(WebViewActivity.this, apk_url,
						update_type, tips);
			}

			if (isDialogLoading) {
				isDialogLoading = false;
				Message msg = mHandler.obtainMessage();
				msg.what = 2;
				mHandler.sendMessage(msg);

			}
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler,
				SslError error) {
			// 证书无效时不继续加载
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Every reported error, for any resource, posts message 0 and so opens another failure
			// dialog.
			Message msg = mHandler.obtainMessage();
			msg.what = 0;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * One listener serves all share buttons and picks the Umeng platform from the clicked view's
	 * id.
	 */
	private class SharedListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			// The share dialog is closed first, so a button with no matching case, such as the
			// WeChat favorites button, only closes it.
			dialog.dismiss();
			switch (view.getId()) {
			case R.id.shared_wechatmoments:
				mController.postShare(WebViewActivity.this,
						SHARE_MEDIA.WEIXIN_CIRCLE, mSnsPostListener);
				break;
			case R.id.shared_wechat:
				mController.postShare(WebViewActivity.this, SHARE_MEDIA.WEIXIN,
						mSnsPostListener);
				break;
			case R.id.shared_qq:
				mController.postShare(WebViewActivity.this, SHARE_MEDIA.QQ,
						mSnsPostListener);
				break;
			case R.id.shared_qzone:
				mController.postShare(WebViewActivity.this, SHARE_MEDIA.QZONE,
						mSnsPostListener);
				break;
			case R.id.shared_shortmessage:
				mController.postShare(WebViewActivity.this, SHARE_MEDIA.SMS,
						mSnsPostListener);
				break;
			default:
				break;
			}
		}

	}

	// 弹出分享对话框
	private void dialog_shared() {
		// A new dialog is built and stored in the dialog field on each call, so SharedListener and
		// the cancel button close the latest share dialog.
		dialog = new Dialog(WebViewActivity.this, R.style.dialog);
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.dialogWindowAnim);
		window.setGravity(Gravity.BOTTOM);
		window.setContentView(R.layout.dialog_shared);
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.show();
		// 微信
		Button shared_wechat = (Button) window
				.findViewById(R.id.shared_wechat);
		// 朋友圈
		Button shared_wechatmoments = (Button) window
				.findViewById(R.id.shared_wechatmoments);
		// 微信收藏
		Button shared_wechatfavorite = (Button) window
				.findViewById(R.id.shared_wechatfavorite);
		// qq
		Button shared_qq = (Button) window.findViewById(R.id.shared_qq);
		// qq空间
		Button shared_qzone = (Button) window.findViewById(R.id.shared_qzone);
		Button shared_shortmessage = (Button) window
				.findViewById(R.id.shared_shortmessage);

		// 取消
		Button shared_cancel = (Button) window
				.findViewById(R.id.shared_cancel);
		// 绑定监听器
		shared_wechat.setOnClickListener(new SharedListener());
		shared_wechatmoments.setOnClickListener(new SharedListener());
		shared_wechatfavorite.setOnClickListener(new SharedListener());
		shared_qq.setOnClickListener(new SharedListener());
		shared_qzone.setOnClickListener(new SharedListener());
		shared_shortmessage.setOnClickListener(new SharedListener());

		shared_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * 分享返回结果
	 */
	private SocializeListeners.SnsPostListener mSnsPostListener = new SocializeListeners.SnsPostListener() {

		@Override
		public void onStart() {
			Toast.makeText(WebViewActivity.this, "开始分享.", Toast.LENGTH_SHORT)
					.show();
		}

		// Code 200 counts as success. Code -101 adds the no-authorization text to the failure
		// toast, and any other code shows only the plain failure text.
		@Override
		public void onComplete(SHARE_MEDIA platform, int eCode,
				SocializeEntity entity) {
			String showText = "";
			if (eCode == 200) {
				showText = "分享成功.";
				Toast.makeText(WebViewActivity.this, showText,
						Toast.LENGTH_SHORT).show();
			} else {
				String showText2 = "";
				if (eCode == -101)
					showText2 = "没有授权";
				Toast.makeText(WebViewActivity.this, "分享失败" + showText2,
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	// 自定义WebChromeClient
	private class MiWebChromeClient extends WebChromeClient {

		@Override
		public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		/**
		 * Grants double the estimated database size. For example, an estimate of 5 MB gives a
		 * quota of 10 MB.
		 */
		@Override
		@Deprecated
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long quota,
				long estimatedDatabaseSize, long totalQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
		}

		/**
		 * Grants twice the space the app cache reports it needs. For example, 3 MB needed gives a
		 * quota of 6 MB.
		 */
		@Override
		public void onReachedMaxAppCacheSize(long spaceNeeded,
				long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(spaceNeeded * 2);
		}

	}

	/**
	 * The WebView calls bridge methods on a thread other than the UI thread. Methods that touch
	 * views or dialogs therefore go through runOnUiThread, while methods that only start
	 * activities call startActivity directly.
	 */
	private class ContactsPlugin {

		public ContactsPlugin() {
		}

		@JavascriptInterface
		public void appsign(String uid) {
			// Request code 0 is matched in onActivityResult, which reloads the home page when the
			// sign-in screen returns RESULT_OK.
			Intent intent = new Intent(WebViewActivity.this,
					SignInActivity.class);
			intent.putExtra("uid", uid);
			startActivityForResult(intent, 0);
		}

		@JavascriptInterface
		public void goBack() {
			runOnUiThread(new Runnable() {
				public void run() {
					if (webview.canGoBack()) {
						webview.goBack();
					}
				}
			});
		}

		@JavascriptInterface
		public void call(String data) {
			// ACTION_DIAL opens the dialer with the number filled in; the user still has to place
			// the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ data));
			startActivity(intent);
		}

		@JavascriptInterface
		public void apkUpdate() {
			runOnUiThread(new Runnable() {
				public void run() {
					checkUpdateVolley();
				}
			});
		}

		// 分享页面
		@JavascriptInterface
		public void appshare() {
			runOnUiThread(new Runnable() {
				public void run() {
					dialog_shared();
				}
			});

		}

		// 二维码扫一扫
		@JavascriptInterface
		public void sweepsign(int id) {
			// 判断是否已经登录
			if (id == 0) {
				runOnUiThread(new Runnable() {
					public void run() {
						DialogUtil.dialogMessage(WebViewActivity.this, "你还没有登录,请登录之后使用签到功能!");
					}
				});
			} else {
				Intent intent = new Intent(WebViewActivity.this,
						CaptureActivity.class);
				intent.putExtra("uid", String.valueOf(id));
				startActivity(intent);
			}
		}
	}

	/*
	 * 
	 * 接收签到页面返回的信息
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK answer from the sign-in screen started by appsign reloads the home
		// page; other results leave the page as it is.
		if (resultCode == RESULT_OK && requestCode == 0) {

			webview.loadUrl("http://ms.interview-app.example/");

		}
	}

	// 检查跟新
	private void updateVolley() {

		// The stored guide version defaults to "0" when no value has been saved.
		SharedPreferences pre = getSharedPreferences("isfirst", MODE_PRIVATE);
		String original_guide = pre.getString("original_guide", "0");

		// 检查跟性界面版本号
		String sign = "channel=yingyongbao|city=170|guide_version=" + original_guide
				+ "|version=0.2.0|version_num=5|your_sign_salt";
		String url = "https://api-ms.interview-app.example/index/entry?channel=yingyongbao&version=0.2.0&version_num=5&city=170"
				+ "&guide_version=" + original_guide + "&sign=" + Tools.md5(sign);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {

						try {
							// The entry response nests the update flag under data.version, and the
							// flags are compared as the strings "true".
							if (json.getString("success").equals("true")) {
								JSONObject data = json.getJSONObject("data");
								JSONObject version_data = data
										.getJSONObject("version");
								if (version_data.getString("is_update").equals(
										"true")) {
									JSONObject data2 = version_data
											.getJSONObject("data");
									apk_url = data2.getString("apk_url");
									update_type = data2.getString("update_type");
									tips = data2.getString("tips");
									// While the loading dialog is still up, the update dialog is
									// only flagged for onPageFinished; otherwise it opens at once.
									if (dialog_loading.isShowing()) {
										isUpdataDialog = true;
									} else {
										DialogUtil.dialogUpdate(
												WebViewActivity.this, apk_url,
												update_type, tips);
									}

								}

							}
						} catch (JSONException e) {
							// A missing key throws JSONException, which is only printed, so no
							// dialog appears. Network errors are ignored as well.
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {

					}
				});
		jsonObjectRequest.setTag(WebViewActivity.this);
		mQueue.add(jsonObjectRequest);
	}

	// 检查跟新
	private void checkUpdateVolley() {

		// 检查跟性界面版本号
		String sign = "channel=yingyongbao|version=0.2.0|version_num=5|your_sign_salt";
		// Same signing scheme as updateVolley, without the city and guide_version parameters.
		String url = "https://api-ms.interview-app.example/index/version?channel=yingyongbao&version=0.2.0&version_num=5"
				+ "&sign=" + Tools.md5(sign);
		pDialog.show();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						pDialog.dismiss();
						try {
							if (json.getString("success").equals("true")) {
								// In this response, unlike the entry response, is_update is a
								// top-level field. The update type is always passed as "0", and
								// the local apk_url and tips do not change the fields used by the
								// deferred startup dialog.
								if (json.getString("is_update").equals("true")) {
									JSONObject data = json.getJSONObject("data");
									String apk_url = data.getString("apk_url");
									String tips = data.getString("tips");
									DialogUtil.dialogUpdate(
											WebViewActivity.this, apk_url, "0",
											tips);

								} else {
									// With no update, or when success is not "true", the server's
									// info text is shown in a message dialog.
									String info = json.getString("info");
									// 弹出提示对话框
									DialogUtil.dialogMessage(
											WebViewActivity.this, info);

								}
							} else {
								String info = json.getString("info");
								// 弹出提示对话框
								DialogUtil.dialogMessage(WebViewActivity.this,
										info);

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// The progress dialog is closed on a network error, but no message is
						// shown.
						pDialog.dismiss();

					}
				});
		jsonObjectRequest.setTag(WebViewActivity.this);
		mQueue.add(jsonObjectRequest);
	}

}
