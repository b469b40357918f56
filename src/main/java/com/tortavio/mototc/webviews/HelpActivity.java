/*
 * Points the inherited web view activity at a support page with restricted path
 * "/support/article", set before super.onCreate runs.
 */
package com.tortavio.mototc.webviews;

import android.os.Bundle;

public class HelpActivity extends RacerWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		baseWebURL = "http://www.vendor.example/support/moto-tc-racer";
		restrictedPath = "/support/article";
		super.onCreate(savedInstanceState);
	}

}
