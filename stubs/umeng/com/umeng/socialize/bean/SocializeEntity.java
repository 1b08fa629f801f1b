/* Stand-in for Umeng's social share SDK (no registry serves it): only what this app calls. */
package com.umeng.socialize.bean;

/** The share content of one share service. */
public class SocializeEntity {
	public final String descriptor;
	public String title;
	public String content;
	public String imageUrl;

	public SocializeEntity(String descriptor) {
		this.descriptor = descriptor;
	}
}
