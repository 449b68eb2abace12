package com.alsatro.simple;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alsatro.simple.network.NetworkChangeReceiver;
import com.alsatro.simple.network.NetworkUtils;

/**
 * "You are offline" screen. The manifest's NetworkChangeReceiver reports connectivity changes to it
 * while it is in front; it goes back to MainActivity as soon as a change or a tap on retry finds the
 * device online.
 */
public class OfflineActivity extends Activity implements NetworkChangeReceiver.NetworkConnChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);
        findViewById(R.id.offlineRetryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                networkChanged(NetworkUtils.getConnectivityStatus(getApplicationContext()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkChangeReceiver.registerListener(this);
    }

    @Override
    protected void onPause() {
        NetworkChangeReceiver.unRegisterListener();
        super.onPause();
    }

    @Override
    public void networkChanged(int status) {
        // A second change or tap before the pause must not start MainActivity again.
        if (!isFinishing() && status != NetworkUtils.TYPE_NOT_CONNECTED) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
