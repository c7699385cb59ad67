/*
 * Covers the splash screen, MainActivity's event list and user check, and the rules behind them,
 * under Robolectric. Activities are built through build, which calls TestSupport.idle(0) after
 * setup. Server answers come from TestSupport.useServer, or from useCanned, which gives every
 * request one fixed text and sets a user name with a dot. Launches are read with started, which
 * consumes the application's started-activity queue until it finds the wanted class, so each call
 * sees only launches not already taken. eulas counts every EULA dialog shown so far in the test,
 * so its count grows across builds.
 */
package com.galsavel.myflight4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the main screen's events, the user check; and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {


    // ---- start ----

    @Test
    public void splashThenMainScreenWithEulaOnce() throws Exception {
        TestSupport.useServer();
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Right after setup the splash has not launched anything. The next line polls with
        // peekNextStartedActivity, which looks without consuming.
        assertNull(started(MainActivity.class));
        assertTrue(TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 3000));
        Intent main = started(MainActivity.class);
        assertTrue(main.getBooleanExtra("inicio", false));
        assertTrue(splash.isFinishing());

        // The first MainActivity shows the EULA. After it is accepted, a second build shows none,
        // so the running count stays at 1.
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(1, eulas());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(1, eulas());
    }

    @Test
    public void autoLaunchOpensLiveModeAfterDelay() throws Exception {
        TestSupport.useServer();
        TestSupport.prefs().edit().putBoolean("autoLaunch", true).putString("autoDelay", "1").commit();
        TestSupport.bondTag("MicroF");
        ShadowChoreographer.setPaused(true); // animation frames follow the clock
        // Built without the inicio extra as a control. The auto launch should follow only the
        // splash's extra.
        MainActivity plain = build(new Intent());
        MainActivity main = build(new Intent().putExtra("inicio", true));
        ProgressBar bar = main.findViewById(R.id.progressBarAutoLaunch);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // With autoDelay "1", nothing is launched at 500 ms and the bar is part-filled. By 1300 ms
        // LiveMode has started and only the inicio activity finishes.
        advance(500);
        assertNull(started(LiveMode.class));
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < 100);
        advance(800);
        assertNotNull(started(LiveMode.class));
        assertTrue(main.isFinishing());
        assertFalse(plain.isFinishing());
    }

    // ---- the events ----

    @Test
    public void eventsListedTapOpensPageSwipeRemovesRow() throws Exception {
        // Built from the stub's HTTP port, for comparison with the opened event page.
        String server = "http://127.0.0.1:" + TestSupport.useServer().getHttpPort();
        TestSupport.prefs().edit().remove("usuario").commit();
        ListView list = build(new Intent()).findViewById(R.id.listViewEvento);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0, 5000));
        assertEquals(Arrays.asList("Campeonato de Altaneria", "Jornada de Cetreria", "Concurso de Bajo Vuelo"), nombres(list));

        // A right swipe leaves all three rows. A left swipe removes the first row.
        swipe(list, 0, 1);
        assertEquals(3, list.getAdapter().getCount());
        swipe(list, 0, -1);
        assertEquals(Arrays.asList("Jornada de Cetreria", "Concurso de Bajo Vuelo"), nombres(list));

        // Tapping what is now the first row opens /evento/2 with ACTION_VIEW. started(null) is
        // used because a view intent of this kind need not name a component class.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent page = started(null);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server + "/evento/2", page.getDataString());
    }

    // ---- the user check ----

    @Test
    public void noUserAsksToConfigureOneInSettings() throws Exception {
        TestSupport.useServer();
        TestSupport.prefs().edit().remove("usuario").commit();
        MainActivity main = build(new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(asksToConfigure(dialog));
        // Accepting opens Settings and closes the main screen.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(started(Settings.class));
        assertTrue(main.isFinishing());
    }

    @Test
    public void refusedCheckOpensItsPageInWebview() throws Exception {
        String server = "http://127.0.0.1:" + TestSupport.useServer().getHttpPort();
        build(new Intent());
        Intent[] web = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> (web[0] = started(WebviewActivity.class)) != null, 5000));
        // The URL from the refused check goes to WebviewActivity as the "direccion" extra, and the
        // WebView loads it unchanged.
        assertEquals(server + "/usercheck.html", web[0].getStringExtra("direccion"));
        WebView view = Robolectric.buildActivity(WebviewActivity.class, web[0]).setup().get().findViewById(R.id.webview);
        assertEquals(server + "/usercheck.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void wrongLoginSaysSoAndAsksToConfigure() throws Exception {
        TestSupport.useServer();
        // The name has a dot but the login is wrong: the app shows a noLogin toast and the
        // configure dialog, and opens no web page.
        TestSupport.prefs().edit().putString("usuario", "demo.wrong").commit();
        build(new Intent());
        String noLogin = TestSupport.context().getString(R.string.noLogin);
        assertTrue(TestSupport.waitFor(() -> noLogin.equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(asksToConfigure(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(started(WebviewActivity.class));
    }

    // ---- rules ----

    @Test
    public void eulaAgainForNewVersionAndDeclineCloses() throws Exception {
        TestSupport.useServer();
        build(new Intent());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Changes the installed versionCode in place, so the next build sees a new version and
        // shows the EULA again.
        PackageInfo info = shadowOf(TestSupport.context().getPackageManager())
                .getInternalMutablePackageInfo(TestSupport.context().getPackageName());
        info.versionCode++;
        MainActivity main = build(new Intent());
        assertEquals(2, eulas());
        // Declining closes the screen and stores no acceptance, so the next build shows a third
        // EULA.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
        build(new Intent());
        assertEquals(3, eulas());
    }

    @Test
    public void logoOpensLiveModeByModeAndBluetooth() throws Exception {
        TestSupport.useServer();
        TestSupport.prefs().edit().remove("usuario").commit();
        BluetoothAdapter adapter = TestSupport.context().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        MainActivity main = build(new Intent());
        // With Bluetooth off, the first click asks to enable it instead of opening LiveMode.
        logo(main).performClick();
        assertNull(started(LiveMode.class));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.askBluetooth), shadowOf(ask).getMessage().toString());
        click(ask, AlertDialog.BUTTON_POSITIVE);
        assertTrue(adapter.isEnabled());
        assertNotNull(started(LiveMode.class));
        assertFalse(main.isFinishing());
        // With the adapter now on, the logo opens LiveMode directly and closes the main screen.
        logo(main).performClick();
        assertNotNull(started(LiveMode.class));
        assertTrue(main.isFinishing());

        shadowOf(adapter).setEnabled(false);
        // Mode 2 opens LiveMode even with Bluetooth off.
        TestSupport.prefs().edit().putString("rtsmode", "2").commit();
        main = build(new Intent());
        logo(main).performClick();
        assertNotNull(started(LiveMode.class));
        assertTrue(main.isFinishing());
    }

    @Test
    public void uncheckableUserNamesAskToConfigureWithoutRequest() throws Exception {
        // The canned answer would grant the user. A granted check shows a toast, so no toast below
        // means the check sent no request for these names.
        useCanned("{\"granted\":\"1\"}");
        for (String usuario : new String[]{"ejemplo.ejemplo", "sinpunto", "a.b.c"}) {
            TestSupport.prefs().edit().putString("usuario", usuario).commit();
            ListView list = build(new Intent()).findViewById(R.id.listViewEvento);
            assertTrue(usuario, asksToConfigure(ShadowAlertDialog.getLatestAlertDialog()));
            // Waiting for the event list gives any request time to come back before the no-toast
            // check.
            assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null, 5000));
            assertNull(usuario, ShadowToast.getTextOfLatestToast());
        }
    }

    /** ClienteCheck's other answers: granted, an error, a "null" url, not JSON, no server (ClientesTest has ClienteEventos'). */
    @Test
    public void checkAnswersGrantedErrorOrNothing() throws Exception {
        // Each row is a canned answer and the toast it should give, with 0 meaning no toast.
        Object[][] casos = {
                {"{\"granted\":\"1\",\"url\":\"http://127.0.0.1/x\"}", R.string.usercheck_granted},
                {"{\"error\":\"-1\"}", R.string.usercheck_notchecked},
                {"{\"granted\":\"0\",\"url\":\"null\"}", 0},
                {"<html>", R.string.usercheck_notchecked},
                {null, R.string.usercheck_notchecked}};
        for (Object[] caso : casos) {
            useCanned((String) caso[0]);
            // The no-server case points serverUrl at loopback port 1.
            if (caso[0] == null) TestSupport.prefs().edit().putString("serverUrl", "http://127.0.0.1:1").commit();
            // Clears toasts from the previous case, so each case is judged only by its own.
            ShadowToast.reset();
            ListView list = build(new Intent()).findViewById(R.id.listViewEvento);
            assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null, 5000)); // the check answered first
            String toast = (int) caso[1] == 0 ? null : TestSupport.context().getString((int) caso[1]);
            // The canned text is the failure message, naming the case that failed.
            assertEquals((String) caso[0], toast, ShadowToast.getTextOfLatestToast());
            // No answer in the table opens the web page, not even the granted one with a URL.
            assertNull(started(WebviewActivity.class));
        }
    }

    // ---- helpers ----

    private static MainActivity build(Intent extras) throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(TestSupport.context(), MainActivity.class).putExtras(extras)).setup().get();
        TestSupport.idle(0);
        return main;
    }

    /** Lets the clock run in steps, so that each animation frame follows the last. */
    private static void advance(int ms) {
        // 50 ms steps: 500 ms is ten steps, each letting the paused choreographer run one frame.
        for (int t = 0; t < ms; t += 50) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void click(AlertDialog dialog, int which) throws InterruptedException {
        dialog.getButton(which).performClick();
        TestSupport.idle(0);
    }

    /** The next started activity of that class (null: any class), skipping the others. */
    private static Intent started(Class<?> cls) {
        // getNextStartedActivity removes each intent it returns, so launches of other classes are
        // discarded along the way.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (cls == null || i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                return i;
        }
        return null;
    }

    private static long eulas() {
        String titulo = TestSupport.context().getString(R.string.eula_title);
        // Counts EULA dialogs by title across all dialogs shown so far, not only the latest.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && titulo.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).count();
    }

    private static boolean asksToConfigure(Dialog dialog) {
        TextView message = dialog.findViewById(R.id.custom_checkuser_message);
        // A dialog without the message view is some other dialog and counts as not asking.
        return message != null && dialog.isShowing()
                && message.getText().toString().equals(TestSupport.context().getString(R.string.dialog_usercheck_config_user));
    }

    private static View logo(Activity main) {
        ArrayList<View> views = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(views, main.getString(R.string.lay_start),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Found by the lay_start content description. get(0) throws if the logo is missing.
        return views.get(0);
    }

    private static List<Object> nombres(ListView list) {
        List<Object> n = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // Reads the adapter's items rather than the child rows, so rows not laid out still count.
        for (int i = 0; i < a.getCount(); i++) n.add(a.getItem(i));
        return n;
    }

    /** Drags the row sideways over most of the list's width (dir -1 left, 1 right). */
    private static void swipe(ListView list, int row, int dir) throws InterruptedException {
        View v = list.getChildAt(row);
        // Left (dir -1) starts at 0.9 of the width and right at 0.1, so each swipe travels 0.8 of
        // the width.
        float y = v.getTop() + v.getHeight() / 2f, w = list.getWidth(), x = dir < 0 ? w * 0.9f : w * 0.1f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, x + dir * w * 0.2f * i, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x + dir * w * 0.8f, y, 0));
        TestSupport.idle(0);
    }

    /** Points the app at a loopback server that answers every request with the given text. */
    private static void useCanned(String texto) throws Exception {
        // A null text still installs the canned server, with an empty answer. The no-server case
        // redirects serverUrl itself.
        TestSupport.answerWith(texto == null ? "" : texto);
        // "demo.clave" contains a dot, so the user check goes ahead.
        TestSupport.prefs().edit().putString("usuario", "demo.clave").commit();
    }
}
