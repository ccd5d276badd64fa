/*
 * Loads its url extra with Tools.Paramet's identity query, so the page sees the current account
 * and device values.
 */
package com.cytalor.platform;

import android.os.Bundle;

import com.cytalor.platform.comm.Tools;

/**
 * A navigation tab: the page of its url extra, with the identity query.
 */
public class TabActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(Tools.Paramet(getIntent().getStringExtra("url"), this));
	}
}
