package com.tortavio.mototc.webviews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for webview based activities.
 */
public class WebViewActivity extends Activity {

    /**
     * Subclasses must set baseWebURL and restrictedPath before calling super.onCreate, because
     * onCreate loads baseWebURL at once and the link filter reads both fields on every click.
     */
    protected String baseWebURL;
    protected String restrictedPath;
    protected WebView webview;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Setup a webview to load the base page
        webview = new WebView(this);
        
        // Attach an error receiver to log webview errors in the flurry logs
        webview.setWebViewClient(new WebViewClient(){
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		Map<String, String> params = new HashMap<String, String>();
        		params.put("URL", failingUrl);
        		params.put("Error Code", String.valueOf(errorCode));
        		params.put("description", description);
        		
        		FlurryAgent.logEvent("WEBVIEW_LOAD_FAILED", params);
        	}
        	
        	@Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        		// A string that java.net.URL cannot parse leaves url null, so it stays in the
        		// webview only if it equals baseWebURL exactly.
        		URL url = null;
        		try {
        			url = new URL(urlString);
        		} catch (MalformedURLException e) {
        			e.printStackTrace();
        		}
        		
        		// Only links on baseWebURL's host whose path starts with restrictedPath, or the
        		// base page itself, load in the webview. Every other link goes to an external app.
        		if((url != null && url.getHost().equals(Uri.parse(baseWebURL).getHost()) && url.getPath().startsWith(restrictedPath)) || urlString.equals(baseWebURL)){
        			// Always interpret the url ourselves for the selected link on the base page's host
        			return false;
        		}
        		
        		// Launch in the users brower
        		Intent i = new Intent(Intent.ACTION_VIEW);
        		i.setData(Uri.parse(urlString));
        		startActivity(i);
        		
        		// We have handled this click: stop it
                return true;
            }
        });
        
        // Allow javascript in webview (necessary for many webpages)
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(baseWebURL);
        
        setContentView(webview);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            // Back steps through webview history first and leaves the activity only when there is
            // none.
            webview.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }
}
