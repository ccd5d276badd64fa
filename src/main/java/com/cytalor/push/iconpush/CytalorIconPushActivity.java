package com.cytalor.push.iconpush;

import android.os.Bundle;

import com.cytalor.platform.BaseActivity;

/**
 * Opened by an ad notice: shows the page of its url extra.
 */
public class CytalorIconPushActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(getIntent().getStringExtra("url"));
	}
}
