/*
 * Web view screen that loads each new intent it receives into itself.
 */
package de.prisario.ceasy;

import android.content.Intent;

/**
 * Secondary Activity
 */
public class SecondaryActivity extends WebViewActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        this.loadIntent(intent);
    }
}
