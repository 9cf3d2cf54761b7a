// Stand-in for the ad library's AdSize: only the banner's height is read.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(50);

	private final int height;

	private AdSize(int height) {
		this.height = height;
	}

	public int getHeight() {
		return height;
	}
}
