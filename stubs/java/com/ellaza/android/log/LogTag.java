package com.ellaza.android.log;

/**
 * Stand-in for the log tags of the maker's android log library: the tags that the SDK uses.
 */
public enum LogTag {
	OTA, GLOBAL, HTTP_NET;

	public String getTagName() {
		return name();
	}
}
