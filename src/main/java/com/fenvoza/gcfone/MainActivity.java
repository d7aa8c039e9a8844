/*
 * Puts an AppCustom into Interface.AppConfig before the library activity's onCreate runs, so that
 * startup finds this app's configuration already set.
 */
package com.fenvoza.gcfone;

import android.os.Bundle;

import com.fenvoza.library.fonito.Interface;

public class MainActivity extends com.fenvoza.library.fonito.MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Interface.AppConfig = new AppCustom();
        super.onCreate(savedInstanceState);
    }
}
