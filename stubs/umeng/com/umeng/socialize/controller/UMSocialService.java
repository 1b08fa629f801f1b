/* Stand-in for Umeng's social share SDK (no registry serves it): only what this app calls. */
package com.umeng.socialize.controller;

import android.content.Context;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;

/**
 * Keeps the share content and "posts" it: no platform is reached here, the post is logged and
 * completes with 200 when content was set, else with -1.
 */
public class UMSocialService {
	private final SocializeEntity entity;

	UMSocialService(String descriptor) {
		entity = new SocializeEntity(descriptor);
	}

	public void setShareContent(String title, String content, String imageUrl) {
		entity.title = title;
		entity.content = content;
		entity.imageUrl = imageUrl;
	}

	public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
		// Both callbacks run before postShare returns, unlike Umeng, whose onComplete waits for
		// the platform's answer.
		listener.onStart();
		Log.i("UMSocialService", "share to " + platform + ": " + entity.title + " | " + entity.content
				+ " | " + entity.imageUrl);
		listener.onComplete(platform, entity.content == null ? -1 : 200, entity);
	}
}
