/*
 * Shows the textbook marketplace page at TEXTBOOKS_URL in a WebView with JavaScript on, under an
 * action bar titled in the Gotham span. The Up button goes to HomeActivity with CLEAR_TOP, so the
 * activities above an existing Home are closed rather than a new Home being stacked on top.
 */
package com.valtevo.lostoncampus.textbooks;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valtevo.lostoncampus.HomeActivity;
import com.valtevo.lostoncampus.R;
import com.valtevo.lostoncampus.util.GothamTypefaceSpan;

/** The textbook marketplace in a WebView. */
public class TextbooksActivity extends SherlockActivity {

	public static final String TEXTBOOKS_URL = "http://books.example";

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.textbooks_main);

		SpannableString s = new SpannableString("TEXTBOOKS");
		s.setSpan(new GothamTypefaceSpan(this), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getSupportActionBar().setTitle(s);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mWebView = (WebView) findViewById(R.id.textbooks_web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// keep the marketplace's links inside this screen
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(TEXTBOOKS_URL);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// android.R.id.home is the Up button enabled by setDisplayHomeAsUpEnabled.
		case android.R.id.home:
			Intent intent = new Intent(this, HomeActivity.class);
			// If HomeActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes the
			// activities above it, this one included.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
