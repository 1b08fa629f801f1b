/* Stand-in for Umeng's social share SDK (no registry serves it): only what this app calls. */
package com.umeng.socialize.controller;

public class UMServiceFactory {

	public static UMSocialService getUMSocialService(String descriptor) {
		return new UMSocialService(descriptor);
	}
}
