package com.alsatro.simple;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;

import com.alsatro.simple.network.NetworkChangeReceiver;
import com.alsatro.simple.utils.CommonUtils;

/**
 * "You are offline" screen. It goes back to MainActivity as soon as a connectivity change or a tap
 * on retry finds the device online.
 */
public class OfflineActivity extends Activity implements NetworkChangeReceiver.NetworkConnChangeListener {

    private final NetworkChangeReceiver mReceiver = new NetworkChangeReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);
        findViewById(R.id.offlineRetryButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver only listens while the screen is in front.
        NetworkChangeReceiver.registerListener(this);
        registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mReceiver);
        NetworkChangeReceiver.unRegisterListener();
        super.onPause();
    }

    @Override
    public void networkChanged(int status) {
        retry();
    }

    private void retry() {
        // A second change or tap before the pause must not start MainActivity again.
        if (!isFinishing() && CommonUtils.isOnline(getApplicationContext())) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
