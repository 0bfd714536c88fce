/*
 * Activity shown as a tab: back switches the given TabHost to its "main" tab, and falls back to
 * normal back handling when no host is set.
 */
package com.dranolia.healthbracelets.utils;

import android.app.Activity;
import android.widget.TabHost;

public class ChildrenActivity extends Activity {
    protected TabHost host;
    public void setTabHost(TabHost host) {
        this.host = host;
    }
    public void forceResume(){
        onResume();
    }

    @Override
    public void onBackPressed() {
        if (host != null) {
            host.setCurrentTabByTag("main");
        } else {
            super.onBackPressed();
        }
    }
}
