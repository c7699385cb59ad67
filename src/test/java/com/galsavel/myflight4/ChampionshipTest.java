package com.galsavel.myflight4;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galsavel.myflight4.Backup.bdSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The championship screen (ChampionActivity) and the judge's rules (JuezTask). */
@RunWith(RobolectricTestRunner.class)
public class ChampionshipTest {

    /** Opens the screen with the intent and waits for the judge's breakdown. */
    private static ChampionActivity champion(Intent intent) throws Exception {
        ChampionActivity ca = Robolectric.buildActivity(ChampionActivity.class, intent).setup().get();
        ListView list = ca.findViewById(R.id.listPuntuacion);
        assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null, 5000));
        return ca;
    }

    /** Opens the championship screen from Grafica's score text, as a user does. */
    private static ChampionActivity fromGrafica(long id) throws Exception {
        Grafica g = FlightsTest.grafica(id);
        g.findViewById(R.id.tv_val_score).performClick();
        Intent intent = shadowOf(g).getNextStartedActivity();
        assertEquals(ChampionActivity.class.getName(), intent.getComponent().getClassName());
        return champion(intent);
    }

    /** The judge on these frames, the falconer standing under the bird all along (metric, offset 600 m). */
    private static ChampionActivity judged(int altura, int picado, String... frames) throws Exception {
        double[] lat = new double[frames.length], lon = new double[frames.length];
        Arrays.fill(lat, FlightsTest.LAT);
        Arrays.fill(lon, FlightsTest.LON);
        Intent intent = new Intent(TestSupport.context(), ChampionActivity.class)
                .putExtra("id", TestSupport.storeSession("judged", frames)).putExtra("formato", 1)
                .putExtra("tramas", frames).putExtra("picadoMax", picado).putExtra("altura", altura)
                .putExtra("offset", 600).putExtra("posicionesLat", lat).putExtra("posicionesLon", lon)
                .putExtra("inicioLat", lat).putExtra("inicioLon", lon);
        return champion(intent);
    }

    private static List<String> breakdown(ChampionActivity ca) {
        ListAdapter adapter = ((ListView) ca.findViewById(R.id.listPuntuacion)).getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) lines.add(adapter.getItem(i).toString());
        return lines;
    }

    private static String row(ChampionActivity ca, int row, int field) {
        return ((TextView) ca.findViewById(row).findViewById(field)).getText().toString();
    }

    private static int cup(ChampionActivity ca) {
        return shadowOf(((ImageView) ca.findViewById(R.id.imCup)).getDrawable()).getCreatedFromResId();
    }

    // From a recorded flight's score, the screen shows the total, the six rows and the breakdown.
    @Test
    public void championshipOfARecordedFlight() throws Exception {
        ChampionActivity ca = fromGrafica(FlightsTest.storeFlight());
        assertEquals("40.63", ((TextView) ca.findViewById(R.id.totalCup)).getText().toString());
        assertEquals("40.63p.", row(ca, R.id.rowFinal, R.id.scorePoint));
        assertEquals("01:13", row(ca, R.id.rowFinal, R.id.valuePoint)); // first climb's start to first stoop's end
        assertEquals("5.00p.", row(ca, R.id.rowAlturaMax, R.id.scorePoint)); // 150 m: (150 - 100) * 0.1
        assertEquals("150 m.", row(ca, R.id.rowAlturaMax, R.id.valuePoint));
        // 141 m in 67 frames (s): 126.27 m/min, 44 * 0.22 + 57.27 * 0.26
        assertEquals("24.57p.", row(ca, R.id.rowVelocidadAscenso, R.id.scorePoint));
        assertEquals("126 m/m", row(ca, R.id.rowVelocidadAscenso, R.id.valuePoint));
        assertEquals("0.00p.", row(ca, R.id.rowAnguloServ, R.id.scorePoint)); // the falconer is 700 m away
        assertEquals("9.06p.", row(ca, R.id.rowAlturaServ, R.id.scorePoint)); // 150 m: 10 steps of 5 m * 0.3 + 6.06
        assertEquals("150m.", row(ca, R.id.rowAlturaServ, R.id.valuePoint));
        assertEquals("2.00p.", row(ca, R.id.rowPicadoMax, R.id.scorePoint)); // 144 km/h: whole 20s over 100
        assertEquals("144km/h.", row(ca, R.id.rowPicadoMax, R.id.valuePoint));
        assertEquals(R.drawable.platacup, cup(ca));
        List<String> lines = breakdown(ca);
        assertTrue(lines.get(0), lines.get(0).startsWith("Ascenso 00:00:07-00:01:09: 609 m -> 750 m"));
        assertTrue(lines.get(1), lines.get(1).startsWith("Descenso 00:01:14-00:01:20: 750 m -> 600 m"));
        assertEquals("Puntuacion final:40.63", lines.get(lines.size() - 1));
    }

    // Scoring rule: a session recorded in imperial units is judged in metres and km/h as the metric one
    // (to the units' rounding), while the screen shows feet and mph.
    @Test
    public void imperialSessionJudgedInMetricUnits() throws Exception {
        TestSupport.prefs().edit().putBoolean("metricSwitch", true).commit();
        ChampionActivity ca = fromGrafica(FlightsTest.storeFlight());
        assertEquals("40.53", ((TextView) ca.findViewById(R.id.totalCup)).getText().toString());
        assertEquals("4.90p.", row(ca, R.id.rowAlturaMax, R.id.scorePoint)); // 492 ft = 149 m
        assertEquals("489 ft.", row(ca, R.id.rowAlturaMax, R.id.valuePoint));
        assertEquals("9.06p.", row(ca, R.id.rowAlturaServ, R.id.scorePoint)); // the start height is in metres
        assertEquals("492ft.", row(ca, R.id.rowAlturaServ, R.id.valuePoint));
        assertEquals("2.00p.", row(ca, R.id.rowPicadoMax, R.id.scorePoint)); // 89 mph = 143 km/h
        assertEquals("89m/h.", row(ca, R.id.rowPicadoMax, R.id.valuePoint));
    }

    // A session whose falconer positions don't pair with its frames is judged, as SimulationMode replays it,
    // with the falconer at the first frame's position: under this bird's stoop, full service-angle points.
    @Test
    public void unpairedFalconerPositionsStandAtTheStart() throws Exception {
        long id = FlightsTest.storeFlight();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.where(bdSession.class).equalTo("id", id).findFirst().getUserGPS().remove(0);
        realm.commitTransaction();
        assertEquals("10.00p.", row(fromGrafica(id), R.id.rowAnguloServ, R.id.scorePoint));
    }

    // Movements: a climb is a rise of more than 10 m (ended when 15 s gain under 6 m), a stoop a fall of
    // more than 10 m/s after a climb; a fall before any climb and a 10 m rise are none; every one is listed.
    @Test
    public void climbsAndStoopsFoundAsMovements() throws Exception {
        int[] a = new int[50];
        Arrays.fill(a, 600);
        a[0] = 700; a[1] = 660; a[2] = 620;              // a fall before any climb
        for (int i = 25; i < 30; i++) a[i] = 602 + 2 * (i - 25); // then a 10 m rise
        for (int i = 30; i < 50; i++) a[i] = 610;
        List<String> none = breakdown(judged(0, 0, FlightsTest.flight(0, a)));
        assertTrue(none.toString(), none.get(0).startsWith("Altura Maxima"));

        int[] one = FlightsTest.climbAndStoop(), two = Arrays.copyOf(one, 180);
        System.arraycopy(one, 0, two, 90, 90);
        List<String> lines = breakdown(judged(150, 144, FlightsTest.flight(0, two)));
        assertTrue(lines.toString(), lines.get(0).startsWith("Ascenso 00:00:07-00:01:09"));
        assertTrue(lines.toString(), lines.get(1).startsWith("Ascenso 00:01:37-00:02:39"));
        assertTrue(lines.toString(), lines.get(2).startsWith("Descenso 00:01:14-00:01:20"));
        assertTrue(lines.toString(), lines.get(3).startsWith("Descenso 00:02:44-00:02:50"));
        assertTrue(lines.toString(), lines.get(4).startsWith("Media ascenso: 126.27"));

        // on the ground, readings just under and at zero in one frame are each signed before their mean
        int[] ground = FlightsTest.climbAndStoop();
        for (int i = 0; i < ground.length; i++) ground[i] -= 600;
        String[] noisy = FlightsTest.flight(0, ground);
        for (int i = 0; i < noisy.length; i++) noisy[i] = noisy[i].replaceFirst(",21,0,", ",21,65535,");
        lines = breakdown(judged(150, 144, noisy));
        assertTrue(lines.toString(), lines.get(0).startsWith("Ascenso 00:00:07-00:01:09: 9 m -> 150 m"));
        assertTrue(lines.toString(), lines.get(1).startsWith("Descenso 00:01:14-00:01:20: 150 m -> 0 m"));
    }

    // Scoring rules: the falconer under the stoop's start gets the full service-angle points; a flight
    // of over 10 minutes times out, whatever its points.
    @Test
    public void serviceAngleAndTimeOut() throws Exception {
        int[] a = new int[640];
        for (int i = 0; i < a.length; i++) {
            a[i] = 600 + (i < 615 ? Math.min(150, Math.max(0, 3 * (i - 4))) : Math.max(0, 150 - 40 * (i - 614)));
        }
        ChampionActivity ca = judged(150, 144, FlightsTest.flight(0, a));
        assertEquals("10.00p.", row(ca, R.id.rowAnguloServ, R.id.scorePoint)); // 90 degrees: (90 - 40) * 0.2
        assertEquals("90º", row(ca, R.id.rowAnguloServ, R.id.valuePoint));
        assertEquals(ca.getString(R.string.vTimeOut), row(ca, R.id.rowFinal, R.id.titlePoint));
        assertEquals("10m.", row(ca, R.id.rowFinal, R.id.valuePoint)); // 613 s
        assertEquals(R.drawable.timeoutcup, cup(ca));
    }
}
