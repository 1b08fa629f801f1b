/*
 * Builds the app's dialogs from layouts, all with one shared dialog style: an exit confirmation, a
 * one-button message box, and an update prompt whose confirm button starts an APK download. The
 * download runs on a background thread and posts its progress and final outcome back to the main
 * looper. On success it hands the saved file to the package installer, and on failure it shows a
 * toast. Every dialog holds its activity, so callers use these methods from the main thread of a
 * live activity.
 */
package com.renneno.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renneno.kl.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 应用里的对话框: 退出, 提示, 跟新
 */
public class DialogUtil {

	/**
	 * Every dialog is built here, so the layout must contain the view ids the caller looks up
	 * later, or findViewById returns null.
	 */
	private static Dialog dialog(Activity activity, int layout) {
		Dialog dialog = new Dialog(activity, R.style.dialog);
		dialog.setContentView(layout);
		return dialog;
	}

	// 退出对话框: 取消关闭对话框, 确定退出
	public static void dialogExit(final Activity activity) {
		final Dialog dialog = dialog(activity, R.layout.dialog_exit);
		dialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				activity.finish();
			}
		});
		dialog.show();
	}

	// 提示对话框
	public static void dialogMessage(Activity activity, String message) {
		final Dialog dialog = dialog(activity, R.layout.dialog_message);
		((TextView) dialog.findViewById(R.id.message)).setText(message);
		dialog.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// 跟新对话框: update_type为"0"时可以取消, 其他值为强制跟新, 取消即退出
	public static void dialogUpdate(final Activity activity, final String apk_url,
			String update_type, String tips) {
		// A null or any value other than "0" counts as forced. For example, "1" gives force true,
		// so the dialog ignores back presses and its cancel button also finishes the activity.
		final boolean force = !"0".equals(update_type);
		// Reuses the exit layout: the tips go into its message view, and its cancel and sure
		// buttons serve as the two choices.
		final Dialog dialog = dialog(activity, R.layout.dialog_exit);
		dialog.setCancelable(!force);
		((TextView) dialog.findViewById(R.id.message)).setText(tips);
		dialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (force) {
					activity.finish();
				}
			}
		});
		dialog.findViewById(R.id.sure).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				download(activity, apk_url);
			}
		});
		dialog.show();
	}

	// 下载apk并显示进度, 完成后交给安装程序
	private static void download(final Activity activity, final String apk_url) {
		final Dialog dialog = dialog(activity, R.layout.dialog_progress);
		dialog.setCancelable(false);
		dialog.show();
		final ProgressBar progress = (ProgressBar) dialog.findViewById(R.id.progress);
		final TextView progress_txt = (TextView) dialog.findViewById(R.id.progress_txt);
		// The file takes the last path segment of the URL, so a/b/kl.apk is saved as kl.apk. A URL
		// with no slash gives lastIndexOf -1, so the whole string becomes the name.
		final File file = new File(activity.getExternalFilesDir(null),
				apk_url.substring(apk_url.lastIndexOf('/') + 1));
		// Views may only be touched on the main thread, so the download thread posts every UI
		// change through this handler.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			public void run() {
				boolean ok = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(apk_url).openConnection();
					// Content length is -1 when the server sends none, and then every progress
					// update shows 0.
					int total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int len;
					int done = 0;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						done += len;
						// Percent is worked out for each chunk, so total 200000 and done 50000
						// give 25. Each chunk posts one runnable, so a large file queues many
						// updates.
						final int percent = total > 0 ? done * 100 / total : 0;
						handler.post(new Runnable() {
							public void run() {
								progress.setProgress(percent);
								progress_txt.setText(percent + "%");
							}
						});
					}
					out.close();
					in.close();
					// ok is set only after the whole body is written and both streams are closed,
					// so an IOException at any earlier point reports failure.
					ok = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				final boolean finished = ok;
				handler.post(new Runnable() {
					public void run() {
						dialog.dismiss();
						if (finished) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							activity.startActivity(intent);
						} else {
							Toast.makeText(activity, "下载失败, 请稍后再试!", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}.start();
	}
}
