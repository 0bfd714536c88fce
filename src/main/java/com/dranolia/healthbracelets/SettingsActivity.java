/*
 * Builds a settings screen that embeds three child activities (main, personal info, about) as
 * TabHost tabs, each started from an Intent, with the visible tab strip hidden. onCreate captures
 * the LocalActivityManager and inflates the layout before init configures the host. Whenever the
 * current tab changes, the listener looks up the embedded activity by its tab tag and hands it
 * this TabHost, so each child can switch to the other tabs.
 */
package com.dranolia.healthbracelets;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dranolia.acode.ALog;
import com.dranolia.healthbracelets.utils.ChildrenActivity;
import com.dranolia.healthbracelets.utils.ParentActivity;
import com.dranolia.healthbracelets.view.Indicator;
import com.dranolia.healthbracelets.view.PictureSwitchView;

public class SettingsActivity extends ParentActivity implements View.OnClickListener {
    /**
     * Manager of the embedded tab activities; the tab-change listener looks children up here by
     * tab tag.
     */
    LocalActivityManager lmgr;
    PictureSwitchView psv;
    String TAG = "SettingsActivity";
    private TabHost tabHost = null;
    private TabWidget tabs = null;
    Indicator indicator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.lmgr = getLocalActivityManager();
        setContentView(R.layout.activity_settings);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ALog.alog(this.TAG, "onResume()");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    void init() {
        this.tabHost = getTabHost();
        this.tabs = getTabWidget();
        this.tabs.setDividerPadding(0);
        this.tabs.setDividerDrawable(null);
        // The listener is registered before addTabs because TabHost selects the first tab as it is
        // added, and that selection must also reach the listener so the "main" child gets the
        // host.
        initTabHost();
        addTabs();
        // The tab strip is hidden, so tabs are switched only in code through the
        // TabHost that each child receives.
        this.tabs.setVisibility(View.GONE);
    }

    void initTabHost() {
        this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The tabId is the tag given in addTabs, which TabHost also uses as the embedded
                // activity's id. Every tab's activity must be a ChildrenActivity, or this cast
                // throws.
                ChildrenActivity sap = (ChildrenActivity) SettingsActivity.this.lmgr.getActivity(tabId);
                sap.setTabHost(SettingsActivity.this.tabHost);
            }
        });
    }

    /**
     * Tab order is main, personalInfo, about; each tag doubles as its indicator label, which stays
     * unseen while the strip is hidden.
     */
    void addTabs() {
        Intent mainIntent = new Intent(this, SettingsActivityMain.class);
        String mainTag = "main";
        TabHost.TabSpec mainSpec = this.tabHost.newTabSpec(mainTag);
        mainSpec.setIndicator(mainTag);
        mainSpec.setContent(mainIntent);
        this.tabHost.addTab(mainSpec);
        Intent personalInfoIntent = new Intent(this, SettingsActivityPersionInfo.class);
        String personalInfoTag = "personalInfo";
        TabHost.TabSpec personalInfoSpec = this.tabHost.newTabSpec(personalInfoTag);
        personalInfoSpec.setIndicator(personalInfoTag);
        personalInfoSpec.setContent(personalInfoIntent);
        this.tabHost.addTab(personalInfoSpec);
        Intent aboutIntent = new Intent(this, SettingsActivityAbout.class);
        String aboutTag = "about";
        TabHost.TabSpec aboutSpec = this.tabHost.newTabSpec(aboutTag);
        aboutSpec.setIndicator(aboutTag);
        aboutSpec.setContent(aboutIntent);
        this.tabHost.addTab(aboutSpec);
    }

    /**
     * Inflates tab_view as a TextView with the given text and background, placing the icon above
     * the text.
     */
    TextView getTabView(int strId, int icId, int bgId, LayoutInflater flater) {
        TextView v = (TextView) flater.inflate(R.layout.tab_view, null);
        v.setText(strId);
        v.setBackgroundResource(bgId);
        v.setCompoundDrawablesWithIntrinsicBounds(0, icId, 0, 0);
        return v;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ALog.alog(this.TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
        ALog.alog("SettingsActivity onBackPressed()");
        super.onBackPressed();
    }
}
