package net.ixtevex.tanote;

import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Upper bound on how long we hold the native splash for, so the UI
    // is shown even if the app never signals that it is ready.
    private static final long MAX_HOLD_MS = 5000L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must precede super.onCreate, which the splash library requires.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // Keep showing the system splash until the app signals that it
        // is ready, or until the hold time runs out.
        long holdUntil = System.currentTimeMillis() + MAX_HOLD_MS;
        // The condition is polled repeatedly, and the 5 s cap counts from this onCreate call.
        splashScreen.setKeepOnScreenCondition(
            () -> !SafVaultPlugin.isAppReady() &&
                  System.currentTimeMillis() < holdUntil
        );
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(SafVaultPlugin.class);
        registerPlugin(UpdaterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
