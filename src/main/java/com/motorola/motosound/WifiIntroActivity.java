/*
 * Shows a fixed introduction screen whose toolbar up arrow closes it. If the start intent carries
 * Consts.KEY_HOTSPOT_DIALOG set to true, the third subtitle and content are replaced with hotspot
 * text; without the extra, the layout's own text stays.
 */
package com.motorola.motosound;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import com.motorola.motosound.external.Consts;

public class WifiIntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wifiintro);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        boolean is_hotspot_dialog = intent.getBooleanExtra(Consts.KEY_HOTSPOT_DIALOG, false);
        if (is_hotspot_dialog) {
            TextView subtitle =  (TextView) findViewById(R.id.subtitle_3);
            subtitle.setText(R.string.hotspot_intro_subtitle3);
            TextView content =  (TextView) findViewById(R.id.content3);
            content.setText(R.string.hotspot_intro_content3);
        }

        // The up arrow just finishes this activity, returning to whatever started it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiIntroActivity.this.finish();
            }
        });
    }

}
