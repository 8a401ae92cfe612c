// Stand-in for the AMap location SDK's error state of a fix (0 = no error).
package com.amap.api.location.core;

public class AMapLocException extends Exception {

	public int getErrorCode() {
		return 0;
	}
}
