/*
 * Splash screen that starts crash reporting and analytics and sets up the shared ModelManager.
 * After a 2000 ms delay it opens StatusesActivity and finishes itself. If storage write permission
 * is already granted, it loads models at once. Otherwise it asks for the permission and continues
 * in onRequestPermissionsResult, which loads models only when permission is granted but opens the
 * next screen either way. An APP_OPEN event is logged on each create.
 */
package com.zalbelio.whatsapp.status.downloader.activity;

import io.fabric.sdk.android.Fabric;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.zalbelio.whatsapp.status.downloader.R;
import com.zalbelio.whatsapp.status.downloader.model.ModelManager;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SplashActivity extends Activity {

    private FirebaseAnalytics firebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        // Obtain the FirebaseAnalytics instance.
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_splash);

        // init must run before load(), which both branches below call later.
        ModelManager.getInstance().init(this);

        int statusPermission = android.support.v4.content.ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (statusPermission != PackageManager.PERMISSION_GRANTED) {
            // Request code 5566 is the one checked in onRequestPermissionsResult. StatusesActivity
            // and StatusesPageFragment use the same value.
            android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5566);
        } else {
            ModelManager.getInstance().load();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, StatusesActivity.class);
                    startActivity(intent);
                    // finish() removes the splash from the back stack, so Back from the statuses
                    // screen does not return here.
                    finish();
                }
            }, 2000);
        }

        Bundle bundle = new Bundle();
        // Logged whichever permission branch ran, with this class's simple name as the item id.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, getClass().getSimpleName());
        this.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty grantResults, as when the request is cancelled, counts as denied: nothing is
        // loaded, but the delayed switch still runs.
        if (requestCode == 5566) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ModelManager.getInstance().load();
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, StatusesActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 2000);
        }
    }
}
