package com.ralratia.lib.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralratia.lib.R;

/**
 * Shown when this version can no longer talk to the server. The only way on is the store page in
 * the "updateUri" extra, or this app's market page when the extra is missing.
 */
public class ForceUpdateActivity extends AppCompatActivity {
    public static final String KEY_UPDATE_URI = "updateUri";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);
        String uri = getIntent().getStringExtra(KEY_UPDATE_URI);
        final String updateUri = uri != null ? uri : "market://details?id=" + getPackageName();
        findViewById(R.id.button_update).setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUri)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.ralratia_update_activity_error_toast_message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
