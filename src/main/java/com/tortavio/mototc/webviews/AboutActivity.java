/*
 * Points the inherited web view activity at a store page with restricted path "/", set before
 * super.onCreate runs.
 */
package com.tortavio.mototc.webviews;

import android.os.Bundle;

public class AboutActivity extends RacerWebViewActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		baseWebURL = "http://store.vendor.example/moto-tc-racer";
		restrictedPath = "/";
		super.onCreate(savedInstanceState);
	}
}
