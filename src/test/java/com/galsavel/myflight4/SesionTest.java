package com.galsavel.myflight4;

import com.galsavel.myflight4.Backup.bdSession;
import com.galsavel.myflight4.Class.Punto;
import com.galsavel.myflight4.Class.Sesion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The frame rules of Sesion and Punto: validation, signed altitudes, vertical speed, units and exports. */
@RunWith(RobolectricTestRunner.class)
public class SesionTest {

    /**
     * A frame as LiveMode hands it on (device fields plus the appended chronometer text), at 40.5 N 3.7 W, 20 knots,
     * one block (temperature, altitude, accelerometer x y z) per pair of sensor values.
     */
    private static String frame(String id, int pointer, String time, int gpsAltitude, int interval, int... sensors) {
        StringBuilder f = new StringBuilder(id + "," + pointer + ",0,171226," + time + ",4030.0000,N,00342.0000,W,20,90,"
                + gpsAltitude + ",390,400,60," + interval + "," + sensors.length / 2);
        for (int i = 0; i < sensors.length; i += 2) {
            f.append(',').append(sensors[i]).append(',').append(sensors[i + 1]).append(",1020,10,250");
        }
        return f.append(",0,00:07").toString();
    }

    private static String frame(int pointer, String time, int altitude) {
        return frame("1001", pointer, time, 650, 1000, 21, altitude);
    }

    private static Sesion recording() {
        Sesion s = new Sesion();
        s.setInit(true);
        s.setPause(false);
        return s;
    }

    @Test
    public void acceptsOnlyFramesOfTheTagWithAPointerAndTheRightFieldCount() {
        Sesion s = new Sesion();
        assertTrue(s.setTramaNuevo(frame(1, "120000", 100), 1001, 1));
        assertTrue("filter 0 takes any tag", s.setTramaNuevo(frame("1002", 2, "120001", 650, 1000, 21, 110), 0, 1));
        assertTrue("non-digits dropped from the id", s.setTramaNuevo(frame("RTS1001", 3, "120002", 650, 1000, 21, 120), 1001, 1));
        assertFalse("other tag", s.setTramaNuevo(frame("1002", 4, "120003", 650, 1000, 21, 130), 1001, 1));
        assertFalse("pointer 0", s.setTramaNuevo(frame(0, "120003", 130), 1001, 1));
        assertFalse("pointer not a number", s.setTramaNuevo(frame(1, "120003", 130).replaceFirst(",1,", ",x,"), 1001, 1));
        assertEquals("a rejected frame changes nothing", 120, s.getPunto().getAltura());

        // 17 + 5N + 2 or + 3 fields (N = 4 here: 39 or 40), nothing else
        String four = frame("1001", 5, "120004", 650, 1000, 21, 140, 21, 140, 21, 140, 21, 140);
        assertEquals(39, four.split(",").length);
        assertTrue(s.setTramaNuevo(four, 1001, 1));
        assertTrue(s.setTramaNuevo(four.replace(",5,", ",6,") + ",1", 1001, 1));
        assertFalse(s.setTramaNuevo(four.replace(",00:07", ""), 1001, 1));
        assertFalse(s.setTramaNuevo(four + ",1,2", 1001, 1));
        // position-only frames (no sensor blocks) a second apart
        assertTrue(s.setTramaNuevo(frame("1001", 8, "120005", 650, 1000), 1001, 1));
        assertTrue(s.setTramaNuevo(frame("1001", 9, "120006", 640, 1000).replace("4030.0000", "4030.6000"), 1001, 1));
        assertEquals(40.51, s.getPunto().getLat(), 1e-6);
        // the old (server) parser: four blocks without the device's last field; the time is the appended field
        Sesion u = new Sesion();
        assertTrue(u.setTrama(four.replace(",0,00:07", ",00:07"), 1001, 1));
        assertTrue(u.setTrama(four.replace(",5,", ",6,").replace(",0,00:07", ",00:08"), 1001, 1));
        assertEquals("00:08", u.getPunto().getTiempo());

        // a frame without a fix is taken, but no point is stored while recording
        Sesion r = recording();
        assertTrue(r.setTramaNuevo(frame(1, "120000", 100).replace("4030.0000", "0000.0000"), 1001, 1));
        assertTrue(r.getPuntos().isEmpty());
        assertTrue(r.setTramaNuevo(frame(2, "120001", 100), 1001, 1));
        assertEquals(1, r.getPuntos().size());

        // a memory ("pointer") frame: time field starting with 25
        assertTrue(s.setTramaNuevo(frame(7, "25000512", 100), 1001, 1));
        assertTrue(s.esPuntero());
        assertEquals("--:00:05.120", s.getPunto().getTiempo());
    }

    @Test
    public void verticalSpeedAndStoopsBetweenFramesOneSecondApart() {
        Sesion s = new Sesion();
        s.setTramaNuevo(frame(1, "120000", 100), 0, 1);
        s.setTramaNuevo(frame(2, "120001", 86), 0, 1);
        assertEquals(14, s.vert_speed, 0);
        assertFalse("14 m/s is no stoop", s.espicado);
        // 86 m, then -10 m sent as the unsigned 16-bit 65526: 96 m/s down
        s.setTramaNuevo(frame("1001", 3, "120002", 65000, 1000, 21, 65526), 0, 1);
        assertEquals(-10, s.getPunto().getAltura());
        assertEquals(-536, s.altura_gps);
        assertEquals(96, s.vert_speed, 0);
        assertTrue(s.espicado);
        assertEquals(Arrays.asList("120001, a:86, g:650 | 120002, a:-10, g:-536 | va:345km/h, vg:4269km/h"), s.lista_picados);
        assertEquals("345", s.getMaxStoopNuevo());
        // two seconds later: no new speed
        s.setTramaNuevo(frame(4, "120004", 65436), 0, 1);
        assertEquals(96, s.vert_speed, 0);
        assertEquals(1, s.lista_picados.size());
        // a climb of 100 m in one second is kept as the fastest climb (negative)
        s.setTramaNuevo(frame(5, "120005", 0), 0, 1);
        assertEquals(-100, s.vert_speed, 0);
        assertTrue(s.en_ascenso);
        assertEquals(-100, s.max_climb, 0);

        // hundredths in the time and a frame every 250 ms: the speed spans four frames (one second)
        Sesion fast = new Sesion();
        String[] times = {"12000000", "12000025", "12000050", "12000075", "12000100"};
        for (int i = 0; i < times.length; i++) {
            fast.setTramaNuevo(frame("1001", i + 1, times[i], 650 - 5 * i, 250, 21, 100 - 5 * i), 0, 1);
        }
        assertEquals(20, fast.vert_speed, 0);
        assertEquals(Arrays.asList("12000000, a:100, g:650 | 12000100, a:80, g:630 | va:72km/h, vg:72km/h"), fast.lista_picados);
    }

    @Test
    public void metricAndImperialUnits() {
        Sesion metric = recording();
        Sesion imperial = recording();
        String f = frame("1001", 1, "120000", 650, 1000, 20, 100, 22, 100);
        metric.setTramaNuevo(f, 0, 1);
        imperial.setTramaNuevo(f, 0, 2);
        Punto m = metric.getPunto();
        Punto i = imperial.getPunto();
        assertEquals(100, m.getAltura());
        assertEquals(328, i.getAltura());
        assertEquals(100, metric.getMaxAltura());
        assertEquals(328, imperial.getMaxAltura());
        assertEquals("20 knots", 37, m.getGpsSpeed());
        assertEquals(23, i.getGpsSpeed());
        assertEquals("mean of 20 and 22 °C", 21f, m.getTemperatura(), 0.01f);
        assertEquals(69.8f, i.getTemperatura(), 0.01f);
        // the TXT sensor lines keep the altitude in metres, as labelled
        assertTrue(imperial.getTxtData().get(0), imperial.getTxtData().get(0).contains(" 100m "));
        // a 10 m climb in one second (two samples on): 10 m/s, 33 ft/s
        String climb = frame("1001", 3, "120001", 650, 1000, 20, 110, 22, 110);
        metric.setTramaNuevo(climb, 0, 1);
        imperial.setTramaNuevo(climb, 0, 2);
        assertEquals(10, metric.getMaxClimb());
        assertEquals(33, imperial.getMaxClimb());
    }

    @Test
    public void txtLinesAndStoredSession() {
        Sesion s = recording();
        s.setTramaNuevo(frame("1001", 1, "120000", 65000, 1000, 21, 100, 23, 104), 0, 1);
        s.setTramaNuevo(frame("1001", 2, "120001", 660, 1000, 21, 110, 23, 114).replace("4030.0000", "4030.6000"), 0, 1);
        s.setPause(true);
        s.setTramaNuevo(frame(3, "120002", 120), 0, 1);

        // per frame: one line per sensor block, then the GPS line with the signed GPS altitude
        assertEquals(Arrays.asList(
                "1001 1 22.0º 100m -0.0156 0.039 0.975 00:07 \r\n",
                "1001 2 22.0º 104m -0.0156 0.039 0.975 00:07 \r\n",
                "1001 1 171226,00:07,4030.0000,N,00342.0000,W,-536m ,90,37,22.0,x\r\n",
                "1001 2 22.0º 110m -0.0156 0.039 0.975 00:07 \r\n",
                "1001 3 22.0º 114m -0.0156 0.039 0.975 00:07 \r\n",
                "1001 2 171226,00:07,4030.6000,N,00342.0000,W,660m ,90,37,22.0,x\r\n"), s.getTxtData());

        bdSession b = s.getBdSession();
        assertEquals("date and time of the last point", 171226120001L, b.getId());
        assertEquals(2, b.getPuntos().size());
        assertEquals("-3.7,40.5,0 -3.7,40.51,10 ", s.getKmlData());
        assertEquals("-3.7,40.5,0 -3.7,40.51,0 ", s.getKmlDataCero());

        // the track starts on the ground from a first altitude under zero too
        Sesion low = recording();
        low.setTramaNuevo(frame(1, "120000", 65531), 0, 1);
        low.setTramaNuevo(frame(2, "120001", 5).replace("4030.0000", "4030.6000"), 0, 1);
        low.getBdSession();
        assertEquals("-3.7,40.5,0 -3.7,40.51,10 ", low.getKmlData());
    }
}
