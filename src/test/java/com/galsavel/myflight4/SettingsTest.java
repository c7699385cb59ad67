/*
 * Robolectric tests of the Settings screen. A menu item switches between the basic preferences and
 * the advanced ones, where the sleepTime field filters typing and a firmware entry opens
 * FirmwareActivity. Another menu item writes the default values, but only after the dialog is
 * confirmed, and the update entry downloads an APK from the TestSupport server and starts the
 * installer. fragment() finds the PreferenceFragment in settings_frame. tap() clicks a
 * preference's row as a user would, and type() feeds keys one at a time so the field's filters see
 * each key.
 */
package com.galsavel.myflight4;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens, the sleepTime range, restoring the defaults, the update download, the firmware entry. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static PreferenceFragment fragment(Settings s) {
        return (PreferenceFragment) s.getFragmentManager().findFragmentById(R.id.settings_frame);
    }

    /** Taps the preference's row in the shown screen, as the user does. */
    private static void tap(Settings s, String key) throws Exception {
        // The row is found by identity between the adapter's items and the preference, so the key
        // must be on the shown screen.
        ListView list = fragment(s).getView().findViewById(android.R.id.list);
        Object pref = fragment(s).findPreference(key);
        int i = 0;
        while (list.getAdapter().getItem(i) != pref) i++;
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        TestSupport.idle(50);
    }

    /**
     * The text is cleared first and each character is appended separately; the returned text shows
     * which keys the field kept.
     */
    private static String type(EditText et, String keys) {
        et.setText("");
        for (char c : keys.toCharArray()) et.append(String.valueOf(c));
        return et.getText().toString();
    }

    @Test
    public void basicThenAdvancedScreenWithSleepTimeRangeAndFirmwareEntry() throws Exception {
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        TestSupport.idle(50);
        assertNotNull(fragment(s).findPreference("update"));
        assertNull(fragment(s).findPreference("sleepTime"));

        // The advanced screen shows prefCat2 and sleepTime but not gprsTime; the basic screen
        // shows update but not sleepTime.
        shadowOf(s).clickMenuItem(R.id.ajustesAvanzados);
        TestSupport.idle(50);
        assertNotNull(fragment(s).findPreference("prefCat2"));
        assertNull(fragment(s).findPreference("gprsTime"));
        EditText et = ((EditTextPreference) fragment(s).findPreference("sleepTime")).getEditText();
        // After 1 is typed, the 3 is refused, so the result is "1". A lone 0 is refused and gives
        // "", while 8 is kept.
        assertEquals("1", type(et, "13"));
        assertEquals("", type(et, "0"));
        assertEquals("8", type(et, "8"));

        tap(s, "firmware");
        assertEquals(FirmwareActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        // Starting the firmware screen leaves Settings open.
        assertFalse(s.isFinishing());

        // The same menu item switches back to the basic screen.
        shadowOf(s).clickMenuItem(R.id.ajustesAvanzados);
        TestSupport.idle(50);
        assertNull(fragment(s).findPreference("prefCat2"));
    }

    @Test
    public void restoreWritesTheDefaultsOnlyWhenConfirmed() throws Exception {
        SharedPreferences p = TestSupport.prefs();
        // Values other than the defaults are stored before the screen is built, so the check can
        // see that restoring overwrote them.
        p.edit().putString("sleepTime", "11").putString("rtsid", "1001").putBoolean("autoLaunch", false).commit();
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        shadowOf(s).clickMenuItem(R.id.ajustesAvanzados);
        TestSupport.idle(50);

        shadowOf(s).clickMenuItem(R.id.restoreSettings);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle(50);
        // Cancelling writes nothing, so sleepTime is still 11.
        assertEquals("11", p.getString("sleepTime", null));

        shadowOf(s).clickMenuItem(R.id.restoreSettings);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(50);
        Map<String, ?> all = p.getAll();
        // String.valueOf puts strings and booleans into one text form; a missing key would read as
        // "null" and fail.
        String[][] esperado = {{"rtsid", "0"}, {"NumeroDeCanal", "0"}, {"intervalTTS", "5"},
                {"minAlturaAsistente", "10"}, {"tramasGPRS", "100"}, {"diasGPRS", "2"}, {"sleepTime", "8"},
                {"gprsTime", "15"}, {"gprsInter", "30"}, {"language", "English"}, {"check_box_autoinicio", "false"},
                {"metricSwitch", "false"}, {"audioSwitch", "false"}, {"check_box_preference_1", "true"},
                {"gsmModeSwitch", "true"}, {"autoLaunch", "true"}, {"autoDelay", "3"}};
        for (String[] kv : esperado) assertEquals(kv[0], kv[1], String.valueOf(all.get(kv[0])));
        // back on the basic screen, showing the restored value
        assertNull(fragment(s).findPreference("prefCat2"));
        // The basic screen shows the restored value 0 rather than the 1001 stored before.
        assertEquals("0", ((EditTextPreference) fragment(s).findPreference("rtsid")).getText());
    }

    @Test
    public void updateDownloadsTheApkAndStartsTheInstaller() throws Exception {
        // The served APK is compared byte by byte with stubs/server/data/app/app.apk.
        TestSupport.useServer();
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        TestSupport.idle(50);
        tap(s, "update");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle(50);
        assertEquals("Descargando Actualización", ShadowToast.getTextOfLatestToast());

        Intent[] started = new Intent[1];
        // The installer starts after the download, so the test polls for up to 5000. A one-element
        // array lets the lambda hand the intent out, since a lambda can only capture effectively
        // final locals.
        assertTrue(TestSupport.waitFor(() -> (started[0] = shadowOf(s.getApplication()).getNextStartedActivity()) != null, 5000));
        assertEquals(Intent.ACTION_VIEW, started[0].getAction());
        assertEquals("application/vnd.android.package-archive", started[0].getType());
        assertTrue((started[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(s.getExternalFilesDir(null), "app.apk");
        // The data must be the FileProvider URI of app.apk in the external files folder, under the
        // app's own authority.
        assertEquals(FileProvider.getUriForFile(s, "com.galsavel.myflight4.fileprovider", apk), started[0].getData());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/app/app.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }
}
