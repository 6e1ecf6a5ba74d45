/*
 * Builds the launcher screen as a TabHost with three tabs, each hosting a whole activity started
 * from its intent: the report form, the picture picker and the debug log viewer. Tests find the
 * tabs by the tags "report", "pictures" and "log".
 */
package com.teltario.loguploader;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * The launcher entry: three tabs, the report form, its pictures and the debug log.
 */
public class MyTabActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_host);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("report")
				.setIndicator(getString(R.string.title_activity_main))
				.setContent(new Intent(this, MainActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("pictures")
				.setIndicator(getString(R.string.button_add_pictures))
				.setContent(new Intent(this, AddPicturesActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("log")
				.setIndicator(getString(R.string.tab_debug_log))
				.setContent(new Intent(this, LogActivity.class)));
	}
}
