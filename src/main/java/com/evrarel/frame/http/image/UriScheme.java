package com.evrarel.frame.http.image;

import android.net.Uri;

/** 协议处理 */
public enum UriScheme {
    HTTP("http"),
	HTTPS("https"),
	FILE("file"),
	CONTENT("content"),
	ASSETS("assets"),
	DRAWABLE("drawable"),
	PACKAGE("package"),
	APK("apk"),
	UNKNOWN("");			// not match

	private String scheme;
	private String schemePrefix;

    UriScheme(String scheme) {
		this.scheme = scheme;
		this.schemePrefix = scheme + "://";
	}

	public static UriScheme parse(String imageUri) {
		if (imageUri != null) {
			for (UriScheme s : values()) {
				if (s.matches(imageUri)) {
					return s;
				}
			}
		}
		return UNKNOWN;
	}

	public static String getTypeName(Uri imageUri) {
		UriScheme scheme = parse(imageUri.toString());
		switch (scheme) {
		case HTTP:
		case HTTPS:
			return "internet";
		case FILE:
			return "file";
		case CONTENT:
			return "content";
		case ASSETS:
			return "asset";
		case DRAWABLE:
			return "drawable";
		case PACKAGE:
			return "package";
		}
		
		// APK and UNKNOWN both land here.
		return "unknown";
	}
	
	private boolean matches(String uri) {
		return uri.startsWith(schemePrefix);
	}

	public String pathOf(String uri) {
		if(!matches(uri)){
			throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, scheme));
		}
			
		return uri.substring(schemePrefix.length());
	}
}
