/*
 * Holds app-wide constants: a logging switch and tag, connection and read timeouts for fetching
 * the widget list and preview images, the string values of a category flag, and sort type keys.
 */
package com.htc.wdm;

public class WDMConsts {
	
	// if set LOG_FLAG as true, then app will output logs to logcat
	public static final boolean LOG_FLAG = true;
	
	public static final String LOG_TAG = "WDM";
	
	public static final int WIDGET_LIST_CONNECTION_TIMEOUT = 5000;
	public static final int WIDGET_LIST_READ_TIMEOUT = 5000;
	
	public static final int WIDGET_PREVIEW_IMAGE_CONNECTION_TIMEOUT = 5000;
	public static final int WIDGET_PREVIEW_IMAGE_READ_TIMEOUT = 5000;
	
	public static final String WIDGET_LIST_CATEGORY_FLAG_ON = "1";
	public static final String WIDGET_LIST_CATEGORY_FLAG_OFF = "0";
		
	public static final String WIDGET_LIST_SORT_TYPE_ALPHABET = "alphabet";
	public static final String WIDGET_LIST_SORT_TYPE_RELEASE_DATE = "release_date";
}
