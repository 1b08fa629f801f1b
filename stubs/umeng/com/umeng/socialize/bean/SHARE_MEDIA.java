/* Stand-in for Umeng's social share SDK (no registry serves it): only what this app calls. */
package com.umeng.socialize.bean;

/** The platforms a share can go to. */
public enum SHARE_MEDIA {
	/**
	 * Umeng's real enum has more platforms, such as SINA.
	 */
	WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SMS
}
