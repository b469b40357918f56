package com.tortavio.mototc.webviews;

/**
 * Base of the racer's web pages; WebViewActivity loads baseWebURL and keeps
 * links under restrictedPath inside the view.
 */
public class RacerWebViewActivity extends WebViewActivity {
}
