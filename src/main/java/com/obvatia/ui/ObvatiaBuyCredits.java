/*
 * Shows the credit purchase page in a full-screen WebView. onCreate sets up the view and shows a
 * blocking progress dialog. It then posts the stored username, split into a three-character prefix
 * and the rest, with the password as a login form, and waits for the reply on the calling thread.
 * The returned HTML is loaded into the view, and BuyCreditsWebViewClient then keeps every followed
 * link inside the view and shows or hides the shared dialog as pages start and finish.
 */
package com.obvatia.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.csipsimple.utils.Log;
import com.obvatia.utils.ObvatiaPreferencesWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class to display the available credit purchase options 
 */
public class ObvatiaBuyCredits extends Activity implements ObvatiaConstants {
	
	private static final String TAG = ObvatiaBuyCredits.class.getSimpleName();

	private ObvatiaPreferencesWrapper obvatiaPrefs;
	private ProgressDialog progressDialog;
	private WebView webview;
	private String data;
	/**
	 * Put in front of the fetched HTML before it is loaded, so the rendered page starts with an
	 * XML declaration.
	 */
	private String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        webview = new WebView(this);
        
		//Enable all the needed settings for the webview
        WebSettings webSettings = webview.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		
		setContentView(webview);
		
		obvatiaPrefs = new ObvatiaPreferencesWrapper(this);
		
		// The dialog is modal and cannot be cancelled. BuyCreditsWebViewClient shows it again on
		// each page start and dismisses it on each page finish.
		progressDialog = ProgressDialog.show(this, null, "Loading...", false, false);

		// start making web request for MY ACCOUNT
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(com.obvatia.utils.ConfigurationManager.serverUrl("https://www.callshop.example/myaccount/process.php?loc=login"));

        String password = obvatiaPrefs.getPassword();
        String phone = obvatiaPrefs.getUsername();
		// The stored username must have at least three characters: for "4412345" the prefix sent
		// is "441" and the number sent is "2345".
		String phone_prefix = phone.substring(0, 3);
		phone = phone.substring(3);
        
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("prefix_from", phone_prefix));
            nameValuePairs.add(new BasicNameValuePair("phonenumber_from", phone));
            nameValuePairs.add(new BasicNameValuePair("password", password));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Blocks until the server answers; BasicResponseHandler then returns the body as a
            // string, or throws for a status of 300 or more, which is caught as a
            // ClientProtocolException.
            HttpResponse response = httpclient.execute(httppost);

            ResponseHandler<String> handler = new BasicResponseHandler();
            data = handler.handleResponse(response);
            
            // The fetched page gets the purchase page as its base URL, so its relative links and
            // forms resolve against that address rather than the login address.
            webview.loadDataWithBaseURL(com.obvatia.utils.ConfigurationManager.serverUrl("https://callshop.example/myaccount/buycredit.php"), header + data, "text/html", "ISO-8859-1", "");
	        webview.setWebViewClient(new BuyCreditsWebViewClient());
	    } catch (ClientProtocolException e) {
            // On either failure only a log entry is written; the view gets no content and no web
            // view client is installed.
            Log.e(TAG, "ClientEx: " + e.toString());
	    } catch (IOException e) {
            Log.e(TAG, "IOEx: " + e.toString());
	    }
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	private class BuyCreditsWebViewClient extends WebViewClient {
        /**
         * Loads every requested URL in this same view and returns true, so links from the purchase
         * page stay inside the activity instead of opening an outside browser.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        /**
         * Pairs with onPageStarted: each load shows the dialog and each finish hides it, so
         * redirects inside the view bring it back briefly.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressDialog != null)
            progressDialog.dismiss();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (progressDialog != null)
            progressDialog.show();
        }
	}
}
