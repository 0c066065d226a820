/*
 * Callback contract passing an integer result code plus string key-value parameters.
 */
package com.valrara.chunyu.callback;

import java.util.Map;

public interface ResultCallback {

	void onResult(int code, Map<String, String> params);
}
