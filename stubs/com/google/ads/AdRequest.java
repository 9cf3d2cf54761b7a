// Stand-in for the ad library's AdRequest: no ad service is reached, so test devices change nothing.
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public void addTestDevice(String device) {
	}
}
