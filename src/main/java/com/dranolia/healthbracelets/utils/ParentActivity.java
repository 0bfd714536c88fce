/*
 * Tab activity base whose backMainActivity returns to the "main" tab.
 */
package com.dranolia.healthbracelets.utils;

import android.app.TabActivity;

public class ParentActivity extends TabActivity {

    public void backMainActivity(){
        getTabHost().setCurrentTabByTag(Global.MAIN);
    }

}
