/*
 * Loads the share title, text and image URL from string resources and hands them to the given
 * share controller.
 */
package com.renneno.util;

import android.app.Activity;

import com.renneno.kl.R;
import com.umeng.socialize.controller.UMSocialService;

/**
 * 分享相关的工具
 */
public class OtherUtils {

	// 设置分享的标题, 内容和图片
	public static void addShared(Activity activity, UMSocialService mController) {
		mController.setShareContent(activity.getString(R.string.shared_title),
				activity.getString(R.string.shared_content),
				activity.getString(R.string.shared_imgurl));
	}
}
