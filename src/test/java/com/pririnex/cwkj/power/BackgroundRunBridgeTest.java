package com.pririnex.cwkj.power;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import com.pririnex.cwkj.FlutterHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRunBridgeTest {
    private static final String CHANNEL = "com.pririnex.cwkj/background_run";

    @Test
    public void batteryCallsAskForTheExemptionOnlyWhileNotExempt() {
        FlutterHost host = FlutterHost.start();
        String pkg = host.activity.getPackageName();
        assertEquals(false, host.await(host.call(CHANNEL, "isIgnoringBatteryOptimizations", null)).value);
        assertEquals(true, host.await(host.call(CHANNEL, "openBatteryOptimizationSettings", null)).value);
        Intent request = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:" + pkg, request.getDataString());

        PowerManager power = (PowerManager) host.activity.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(pkg, true);
        assertEquals(true, host.await(host.call(CHANNEL, "isIgnoringBatteryOptimizations", null)).value);
        assertEquals(true, host.await(host.call(CHANNEL, "openBatteryOptimizationSettings", null)).value);
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(host.activity).getNextStartedActivity().getAction());
        host.destroy();
    }

    @Test
    public void settingsUnavailableWhenNoSettingsScreenOpens() {
        FlutterHost host = FlutterHost.start();
        shadowOf(host.activity.getApplication()).checkActivities(true);
        assertEquals("SETTINGS_UNAVAILABLE",
                host.await(host.call(CHANNEL, "openBatteryOptimizationSettings", null)).code);
        host.destroy();
    }
}
