/*
 * Static screen built on the title_bar layout that shows a fixed title, hides the right-hand title
 * area and finishes when the left-hand area is tapped.
 */
package com.gw.baidu.push.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gw.baidu.push.R;

public class LifeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.title_bar);
		((TextView) findViewById(R.id.ivTitleName)).setText("生活服务");
		findViewById(R.id.layRight).setVisibility(View.INVISIBLE);
		findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
