/*
 * Robolectric tests that open each screen reachable from the navigation drawer and check three
 * things: which screen every drawer entry starts, what back starts and whether it passes
 * "OpenDrawer", and, on the main screen, the exit dialog. The last test checks the text Info
 * shows. build() creates each screen and empties the queue of started screens, so next() only sees
 * what the action under test started. select() taps a drawer entry and waits on TestSupport.idle
 * before the caller checks next(). The tests share state through TestSupport (server, preferences,
 * bonded tag), the shadowed Bluetooth adapter and the static LiveMode.active flag.
 */
package com.galsavel.myflight4;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawers and back, and Info (the web page screen is in MainScreenTest's user check). */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /** The drawer's entries and the screen each opens. */
    private static final int[] ENTRADAS = {R.id.drawer_user, R.id.drawer_live, R.id.drawer_recorded,
            R.id.drawer_diary, R.id.drawer_backup, R.id.drawer_settings, R.id.drawer_info};
    /**
     * DESTINOS runs parallel to ENTRADAS: the entry at index i is expected to start DESTINOS[i],
     * so both arrays must keep the same length and order.
     */
    private static final Class<?>[] DESTINOS = {MainActivity.class, LiveMode.class, TrainingMode.class,
            DiarioPajaroActivity.class, BackupActivity.class, Settings.class, Info.class};

    /**
     * Each drawer screen: its extras, its own entry that only closes the drawer (0: none), the screen its back opens
     * and whether back asks that screen to open its drawer.
     */
    private Object[][] pantallas() {
        // SimulationMode needs the extra "id" of a stored session, built here from two frames at
        // the same position.
        Intent sim = new Intent().putExtra("id", TestSupport.storeSession("s",
                TestSupport.frame(1, "101010", 40.45, -3.89, 700), TestSupport.frame(2, "101011", 40.45, -3.89, 720)));
        // Both diary day screens need the bird name in the extra "pajaro".
        Intent ave = new Intent().putExtra("pajaro", "Kira");
        // Each row holds the class, the extras, the screen's own entry (0 if none), the class back
        // must start (null skips the back check) and the expected "OpenDrawer" value. For example,
        // DiaVueloActivity's diary entry starts nothing, and its back starts DiarioDiasActivity
        // with "OpenDrawer" set to true.
        return new Object[][]{
                {MainActivity.class, new Intent(), R.id.drawer_user, null, false},
                {Settings.class, new Intent(), R.id.drawer_settings, MainActivity.class, true},
                {LiveMode.class, new Intent(), R.id.drawer_live, MainActivity.class, true},
                {SimulationMode.class, sim, 0, MainActivity.class, false},
                {DiaVueloActivity.class, ave, R.id.drawer_diary, DiarioDiasActivity.class, true},
                {TrainingMode.class, new Intent(), R.id.drawer_recorded, MainActivity.class, true},
                {BackupActivity.class, new Intent(), R.id.drawer_backup, MainActivity.class, true},
                {DiarioPajaroActivity.class, new Intent(), R.id.drawer_diary, MainActivity.class, true},
                {DiarioDiasActivity.class, ave, 0, DiarioPajaroActivity.class, false},
                {Info.class, new Intent(), R.id.drawer_info, MainActivity.class, true}};
    }

    /** Every entry of every drawer, the live entry again with Bluetooth off (mode 1), then back. */
    @Test
    public void everyDrawerEntryOpensItsScreenAndBackLeadsOn() throws Exception {
        TestSupport.useServer();
        TestSupport.prefs().edit().remove("usuario").commit(); // no user check answer in between
        TestSupport.bondTag("MicroF");
        // One adapter serves all rows; its shadow switches Bluetooth off and on around the
        // live-entry check.
        BluetoothAdapter adapter = TestSupport.context().getSystemService(BluetoothManager.class).getAdapter();
        String askBluetooth = TestSupport.context().getString(R.string.askBluetooth);
        for (Object[] p : pantallas()) {
            ActivityController<? extends Activity> c = build((Class<? extends Activity>) p[0], (Intent) p[1]);
            Activity a = c.get();
            for (int i = 0; i < ENTRADAS.length; i++) {
                select(a, ENTRADAS[i]);
                // The screen's own entry must start nothing, and every other entry starts its
                // DESTINOS screen. For example, in the Settings row, drawer_settings (i = 5)
                // expects null and drawer_info (i = 6) expects Info. The message names the row and
                // the index.
                assertEquals(p[0] + " " + i, ENTRADAS[i] == (int) p[2] ? null : DESTINOS[i], next());
            }
            shadowOf(adapter).setEnabled(false);
            // A dialog counts as new only if it is a different object from the latest one before
            // the tap, because an older dialog can stay the latest.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            select(a, R.id.drawer_live);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            // The live entry should ask for Bluetooth everywhere except on LiveMode itself, where
            // the entry only closes the drawer, and on SimulationMode. For example, the
            // MainActivity row gives true and the LiveMode row gives false.
            boolean asks = (int) p[2] != R.id.drawer_live && p[0] != SimulationMode.class;
            assertEquals(p[0] + " asks", asks, ask != before && askBluetooth.equals(String.valueOf(shadowOf(ask).getMessage())));
            // With Bluetooth off, only SimulationMode goes straight to LiveMode; every other row
            // must start nothing.
            assertEquals(p[0] == SimulationMode.class ? LiveMode.class : null, next());
            // Bluetooth is turned back on so the next row starts from the same state.
            shadowOf(adapter).setEnabled(true);

            // MainActivity has no back target; its back button is checked in the next test.
            if (p[3] != null) {
                a.onBackPressed();
                Intent back = shadowOf(a).getNextStartedActivity();
                assertEquals(p[0] + " back", ((Class<?>) p[3]).getName(), back.getComponent().getClassName());
                // getBooleanExtra defaults to false, so rows expecting false pass whether the
                // extra is absent or false.
                assertEquals(p[0] + " back", p[4], back.getBooleanExtra("OpenDrawer", false));
                assertTrue(a.isFinishing());
            }
            // Each row's screen is destroyed before the next row builds its own.
            c.destroy();
        }
    }

    /** MainActivity: opened by back it opens its drawer; its own back asks to exit, unless LiveMode is active. */
    @Test
    public void mainOpensDrawerWhenAskedAndAsksToExit() throws Exception {
        TestSupport.useServer();
        TestSupport.prefs().edit().remove("usuario").commit();
        // Built with "OpenDrawer" as back sends it, the drawer at the START edge must already be
        // open after setup.
        MainActivity main = (MainActivity) build(MainActivity.class, new Intent().putExtra("OpenDrawer", true)).get();
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

        // The first back shows the exit dialog, and the negative button keeps the screen. A second
        // back followed by the positive button finishes it and shows the thanks toast.
        main.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.exit_dialog), shadowOf(exit).getMessage().toString());
        click(exit, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertEquals(main.getString(R.string.thanks), ShadowToast.getTextOfLatestToast());

        // LiveMode.active is static, so the finally block resets it and later tests never see it
        // set.
        LiveMode.active = true;
        try {
            main = (MainActivity) build(MainActivity.class, new Intent()).get();
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            main.onBackPressed();
            assertTrue(main.isFinishing());
            // No dialog was shown: the latest dialog is the same object as before back.
            assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            LiveMode.active = false;
        }
    }

    /** Info shows the app's name and version. */
    @Test
    public void infoShowsNameAndVersion() {
        Activity info = Robolectric.buildActivity(Info.class).setup().get();
        String texto = ((TextView) info.findViewById(R.id.infoText)).getText().toString();
        // Only substrings are checked, so any layout around the name and version passes.
        assertTrue(texto, texto.contains("MyFlight") && texto.contains("4.0.190514"));
    }

    private static void select(Activity a, int entrada) throws InterruptedException {
        ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(entrada, 0);
        TestSupport.idle(0);
    }

    /** The class of the next started screen, or null. */
    private static Class<?> next() throws ClassNotFoundException {
        // Null means nothing was started since the last read, because each call takes one queued
        // intent.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i == null ? null : Class.forName(i.getComponent().getClassName());
    }

    private static void click(AlertDialog dialog, int which) throws InterruptedException {
        dialog.getButton(which).performClick();
        TestSupport.idle(0);
    }

    /**
     * The intent names cls and carries the extras copied from the given Intent.
     */
    private static ActivityController<? extends Activity> build(Class<? extends Activity> cls, Intent extras)
            throws InterruptedException {
        Intent intent = new Intent(TestSupport.context(), cls).putExtras(extras);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        // The loop pops every screen started during setup, so the checks that follow see only
        // screens their own actions start.
        TestSupport.idle(0);
        while (shadowOf(c.get()).getNextStartedActivity() != null) ;
        return c;
    }
}
