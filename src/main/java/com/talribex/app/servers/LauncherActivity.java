/*
 * Runs initBase first so the store exists, then passes the best server to the connect screen
 * without fast or auto connection, and finishes itself.
 */
package com.talribex.app.servers;

import android.os.Bundle;

/** The app's start: opens the connect screen for the best server and closes. */
public class LauncherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initBase();
        connectToServer(pickFallbackServer(), false, false);
        finish();
    }
}
