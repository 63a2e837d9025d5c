package com.valmelin.weather.widget.radar.widget_guide;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts the app-widgets guide. The guide's last step closes it through onBackPressed.
 */
public class AppWidgetsGuideActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, AppWidgetsGuideFragment.newInstance())
                    .commit();
        }
    }
}
