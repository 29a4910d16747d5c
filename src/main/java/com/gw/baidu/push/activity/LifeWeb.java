/*
 * Shows a web page inside the app: the title bar text comes from the "name" extra, the page from
 * the "url" extra, and the left-hand title area closes the screen.
 */
package com.gw.baidu.push.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.gw.baidu.push.R;

/**
 * 显示网页，标题取extra "name"，地址取extra "url"
 */
public class LifeWeb extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.life_web);
		((TextView) findViewById(R.id.ivTitleName)).setText(getIntent().getStringExtra("name"));
		findViewById(R.id.layRight).setVisibility(View.INVISIBLE);
		findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient());// 在本页面内打开链接
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
