/*
 * Robolectric tests of the settings screen, the foreground service and the help screen, each built
 * through a fresh AndroidHost. They check that every listed preference exists and that two of them
 * use number keyboards. They check that the service fills ServerList.settings with defaults and
 * later reads stored values, and that the help buttons switch pages. They also check that the
 * service posts its notification and stops itself after the last client unbinds.
 */
package com.soldaro.openftpc;

import static com.soldaro.openftpc.AndroidHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import minolia.ServerList;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own host.
     */
    private final AndroidHost host = new AndroidHost();

    @Test
    public void settingsShowEveryPreferenceWithNumberKeyboards() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Run the posted work so the preference fragment is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        for (String key : new String[]{"progFreq", "appIdle", "isPersistent", "cacheContent", "batteryNotLow",
                "network_type_unmetered", "charging"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        for (String key : new String[]{"progFreq", "appIdle"}) {
            fragment.onDisplayPreferenceDialog(fragment.findPreference(key));
            shadowOf(Looper.getMainLooper()).idle();
            // The dialog is found by the tag the androidx preference library gives its dialogs.
            DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager()
                    .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
            EditText input = dialog.getDialog().findViewById(android.R.id.edit);
            // Exact equality means plain numbers, with no signed or decimal flags.
            assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType());
            dialog.dismiss();
            // Let the dismissal finish, so the next key's lookup by the same tag finds the new
            // dialog and not this one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void serviceAppliesDefaultsOnceAndReadsSettings() {
        host.startService();
        assertEquals("1000", ServerList.settings.get("progFreq"));
        assertEquals("false", ServerList.settings.get("isPersistent"));
        assertEquals(7, ServerList.settings.size());
        // commit() writes synchronously, so the values are stored before the service starts again
        // and rereads them.
        host.app.getSharedPreferences(host.app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("progFreq", "250").putBoolean("isPersistent", true).putString("appIdle", "2").commit();
        FgService again = host.startService();
        assertEquals("250", ServerList.settings.get("progFreq"));
        // appIdle "2" is expected to become 2000, that is 2 × 1000 ms.
        assertEquals(2000L, again.idleDelay);
    }

    @Test
    public void helpLoadsEachPage() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView web = help.findViewById(R.id.webView);
        assertEquals("file:///android_asset/PP.html", shadowOf(web).getLastLoadedUrl());
        // The page buttons sit in the second child of the WebView's parent, in the same order as
        // pages.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) web.getParent()).getChildAt(1);
        String[] pages = {"PP", "About", "TC"};
        for (int i = 0; i < 3; i++) {
            buttons.getChildAt(i).performClick();
            assertEquals("file:///android_asset/" + pages[i] + ".html", shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void foregroundServiceNotifiesAndStopsAfterLastUnbind() {
        FgService service = host.startService();
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(service.appName));
        assertNotNull(manager.getNotificationChannel("Progress"));
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.appName + " is active", running.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Disconnect", running.actions[0].title);
        assertEquals("android.intent.action.DISCONNECT",
                shadowOf(running.actions[0].actionIntent).getSavedIntent().getAction());

        // The bind counter is static, so it is set directly to one before the unbind.
        FgService.BindCounters.bindCount.set(1);
        service.onUnbind(new Intent(host.app, FgService.class));
        // With the default idle setting the expected delay is 1000 ms.
        assertEquals(1000L, service.idleDelay);
        // The stop comes after the idle delay, so poll until the service has stopped itself.
        idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
