/*
 * Holds one theme entry's text fields plus install and selection flags.
 */
package com.sms.common.thememodule.data;

public class SmsThemeInfo {
	public String mTitle;
	public String mSmallPreview;
	public String mPkg;
	public String mDownload;
	public String mRate;
	
	public boolean mInstall;
	public boolean mSelected;
	
	public SmsThemeInfo() {
		// Chains to the full constructor, so every string starts null and both flags start false.
		this(null, null, null, null, null);
	}
	public SmsThemeInfo(String title, String preview, String pkg, 
			String download, String rate) {
		mTitle = title;
		mSmallPreview = preview;
		mPkg = pkg;
		mDownload = download;
		mRate = rate;
		mInstall = false;
		mSelected = false;
	}
	
	@Override
	public String toString() {
		// Null fields print as "null" through string concatenation.
		return "title: " + mTitle + ", imgUrl: " + mSmallPreview + ", pkg: " + mPkg
			+ ", downloads: " + mDownload + ", rate: " + mRate;
	}
}
