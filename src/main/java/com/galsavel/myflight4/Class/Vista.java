/*
 * Keeps the flight screen in step with incoming data: it holds the activity's text and image views
 * plus the map markers and polylines it has added, and rewrites them from Punto and Sesion values
 * in both live and simulation modes. Two flags pick one of four layouts: mainView chooses between
 * a distance readout and a max-stoop readout in the sixth slot, and gpsView chooses between GPS
 * speed and axis speed in the first, and setTitles, setUnidades and the setDatos family all branch
 * on them. The click handlers flip these flags and relabel the views, then call setUnidades and,
 * once a point exists, setDatos, so units are set before values are written. A separate angle mode
 * (angulo, held by anguloParado) takes over tv3 and can freeze tv5. Markers and polylines are
 * created on first draw and then moved or given new points, the clearing methods null the
 * references so the next draw creates new ones, and camera selects what the animateCamera methods
 * frame.
 */
package com.galsavel.myflight4.Class;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galsavel.myflight4.LiveMode;
import com.galsavel.myflight4.R;
import com.galsavel.myflight4.SimulationMode;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Methods touch TextViews, ImageViews and the GoogleMap directly, with no posting to another
 * thread, so callers must invoke them from the UI thread, which both Android views and GoogleMap
 * require.
 */
public class Vista {

    private final String TAG = "Vista";

    /**
     * cetrero is the marker drawn by showCetrero. antena is shared by showBirdUDP and showAntena:
     * whichever runs first creates it and later calls of either method move the same marker.
     */
    private Marker cetrero, antena;
    /**
     * Created lazily by showBird or showBirdSimulacion. It stays null until a position with both
     * coordinates non-zero arrives, and that null is what isBirdEnabled reports.
     */
    private Marker bird;
    /**
     * mainView and gpsView together select one of four layouts. angulo shows a flight angle in tv3
     * instead of max speed, and anguloParado, while set, stops both the angle updates and the tv5
     * max-altitude writes.
     */
    private boolean mainView, gpsView, angulo, anguloParado;
    private ImageView imArrow, imBattery, imAxis;
    /**
     * actualLine is the current track, cetreroLine the GPS line in the simulation drawings, and
     * udpLine is shared by drawLine with udp set and by drawLineServer, so whichever creates it
     * fixes its zIndex.
     */
    private Polyline actualLine, cetreroLine, udpLine;
    private TextView tv1, tv3, tv4, tv4h, tv5, tv6, tv6h;
    private TextView desc1, desc2, desc3, desc4, desc5, desc6;
    private TextView tv_max_stoop_value, tv_max_stoop_unit;
    private TextView u1, u3, u4, u4h, u5, u6, u6h;
    private TextView tv_altura_gps, tv_vertspeed_gps, tv_maxstoop_gps;
    private LinearLayout modeLayout;
    /**
     * Mode read by the animateCamera methods: 0 follows p, 1 follows s, 2 leaves the camera free,
     * 3 fits both points. It starts at 1 and clickCamera cycles it.
     */
    private int camera;
    /**
     * Rolling point buffers for drawLineRTS and drawLineGPS. Each call appends one point, and
     * trimming holds each list at 602 points at most.
     */
    ArrayList<LatLng> points_rts = new ArrayList<LatLng>();
    ArrayList<LatLng> points_gps = new ArrayList<LatLng>();
    private Polyline simu_rts, simu_gps;
    /**
     * Count how many appends have grown each buffer. Once a counter passes 600 the oldest point is
     * dropped on each call instead of counting further.
     */
    private int contarts = 0;
    private int contagps = 0;
    private boolean lineaServer = false;

    // Altura del pajaro en el momento del GPS
    private String alturaServicio = "- - -";

    /**
     * Slot i holds the polyline for lineas.get(i) in drawLineSimulacion2, so that method accepts
     * at most 50 lines. reinicioSimulacion replaces the array, which drops the old references.
     */
    private Polyline[] lineasSimulacion = new Polyline[50];

    /**
     * Set only by setLandscapeOrientation. When true, setDatosSimulacionNuevo also writes the
     * extra max-stoop view supplied there.
     */
    private boolean isLandscape = false;

    /**
     * Variant without the three GPS views, which stay null here, so setDatosNuevo and
     * setDatosSimulacionNuevo cannot be used on an instance built this way. Both views start on,
     * angle mode off and unfrozen, camera on mode 1.
     */
    public Vista(TextView tv1, TextView tv3, TextView tv4, TextView tv4h, TextView tv5, TextView tv6, TextView tv6h, TextView desc1, TextView desc2, TextView desc3, TextView desc4, TextView desc5, TextView desc6, TextView u1, TextView u3, TextView u4, TextView u4h, TextView u5, TextView u6, TextView u6h, ImageView imarrow, ImageView imbattery, ImageView imaxis) {
        super();
        this.tv1 = tv1;
        this.tv3 = tv3;
        this.tv4 = tv4;
        this.tv4h = tv4h;
        this.tv5 = tv5;
        this.tv6 = tv6;
        this.tv6h = tv6h;
        this.desc1 = desc1;
        this.desc2 = desc2;
        this.desc3 = desc3;
        this.desc4 = desc4;
        this.desc5 = desc5;
        this.desc6 = desc6;
        this.u1 = u1;
        this.u3 = u3;
        this.u4 = u4;
        this.u4h = u4h;
        this.u5 = u5;
        this.u6 = u6;
        this.u6h = u6h;
        this.gpsView = true;
        this.mainView = true;
        this.angulo = false;
        this.anguloParado = false;
        imArrow = imarrow;
        imBattery = imbattery;
        imAxis = imaxis;
        this.camera = 1;
    }

    /**
     * Same start state as the shorter constructor, plus the three GPS views that the Nuevo data
     * methods write at their end.
     */
    public Vista(TextView tv1, TextView tv3, TextView tv4, TextView tv4h, TextView tv5, TextView tv6, TextView tv6h, TextView desc1, TextView desc2, TextView desc3, TextView desc4, TextView desc5, TextView desc6, TextView u1, TextView u3, TextView u4, TextView u4h, TextView u5, TextView u6, TextView u6h, ImageView imarrow, ImageView imbattery, ImageView imaxis, TextView tv_altura_gps, TextView tv_vertspeed_gps, TextView tv_maxstoop_gps) {
        super();
        this.tv1 = tv1;
        this.tv3 = tv3;
        this.tv4 = tv4;
        this.tv4h = tv4h;
        this.tv5 = tv5;
        this.tv6 = tv6;
        this.tv6h = tv6h;
        this.desc1 = desc1;
        this.desc2 = desc2;
        this.desc3 = desc3;
        this.desc4 = desc4;
        this.desc5 = desc5;
        this.desc6 = desc6;
        this.u1 = u1;
        this.u3 = u3;
        this.u4 = u4;
        this.u4h = u4h;
        this.u5 = u5;
        this.u6 = u6;
        this.u6h = u6h;
        this.tv_altura_gps = tv_altura_gps;
        this.tv_vertspeed_gps = tv_vertspeed_gps;
        this.tv_maxstoop_gps = tv_maxstoop_gps;
        this.gpsView = true;
        this.mainView = true;
        this.angulo = false;
        this.anguloParado = false;
        imArrow = imarrow;
        imBattery = imbattery;
        imAxis = imaxis;
        this.camera = 1;
    }

    /**
     * Returns whether the bird marker has been created on the map.
     *
     * @return boolean
     */
    public boolean isBirdEnabled() {
        // True once a bird marker has been added, and false again after limpiarMapa or
        // reinicioSimulacion clears the reference.
        return bird != null;
    }

    public boolean ismainView() {
        return mainView;
    }

    public boolean isgpsView() {
        return gpsView;
    }

    public boolean isAngulo() {
        return angulo;
    }

    public ImageView getImAxis() {
        return imAxis;
    }

    /**
     * Writes the angle only while angle mode is on and not frozen, formatted with one decimal in
     * the default locale, so 12.345 shows as 12.3.
     */
    public void setAnguloVuelo(double angulo) {
        if (this.angulo && !this.anguloParado) {
            // An angle of exactly -90 is skipped, leaving the previous text and alturaServicio
            // untouched.
            if (angulo != -90) {
                this.tv3.setText(String.format("%.1f", angulo));
                // Snapshots whatever tv4 shows at this moment, the relative altitude written by
                // setDatos, so getalturaServicio returns the altitude that matched the last
                // displayed angle.
                alturaServicio = this.tv4.getText().toString();
            }
        }
    }

    //Altura del pajaro en el momento del GPS
    public String getalturaServicio() {
        return alturaServicio;
    }

    /**
     * Flips the freeze flag and returns its new value. true means frozen, which halts
     * setAnguloVuelo and the tv5 writes in every setDatos variant until the next call or
     * clickLongAngulo clears it.
     */
    public boolean pararAnguloVuelo() {
        if (!this.anguloParado) {
            this.anguloParado = true;
        } else {
            this.anguloParado = false;
        }
        return this.anguloParado;
    }

    public boolean getAnguloParado() {
        return anguloParado;
    }

    public void guardarAnguloVuelo() {
        // Copies the current tv5 text into tv3 as it stands, with no reformatting.
        this.tv3.setText(this.tv5.getText());
    }

    /**
     * Zooms straight onto s at level z. The 1 ms duration makes the animation practically a jump,
     * and a null s or one with a zero coordinate leaves the camera where it is.
     */
    public void animateCamera(GoogleMap mapa, LatLng p, LatLng s, int z) {
        if (s != null && (s.latitude != 0 && s.longitude != 0)) {
            mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(s, z), 1, null);
        }
    }

    public void animateCamera(GoogleMap mapa, LatLng p, LatLng s) {

        // run() is called on the Thread object rather than start(), so the runnable runs
        // synchronously on the calling thread. This keeps the GoogleMap calls on the UI thread
        // when the caller is there. The current zoom is kept, and modes 2 and other values match
        // no case, so nothing moves.
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (camera) {
                    case 0:
                        if (p != null && (p.latitude != 0 && p.longitude != 0)) {
                            mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(p, mapa.getCameraPosition().zoom), 1, null);
                        }
                        break;
                    case 1:
                        if (s != null && (s.latitude != 0 && s.longitude != 0)) {
                            mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(s, mapa.getCameraPosition().zoom), 1, null);
                        }
                        break;
                    case 3:
                        // Needs both points, and at least one of them with both coordinates
                        // non-zero. The bounds come from getBounds and the map keeps 50 px of
                        // padding around them.
                        if (p != null && s != null && ((s.latitude != 0 && s.longitude != 0) || ((p.latitude != 0 && p.longitude != 0)))) {
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(getBounds(p, s), 50);
                            mapa.animateCamera(cu, 1, null);
                        }
                        break;
                }
            }

            private void setGestures(GoogleMap mapa, boolean status, boolean zoom) {
                mapa.getUiSettings().setScrollGesturesEnabled(status);
                mapa.getUiSettings().setTiltGesturesEnabled(status);
                mapa.getUiSettings().setRotateGesturesEnabled(status);
                mapa.getUiSettings().setZoomGesturesEnabled(status);
                mapa.getUiSettings().setZoomControlsEnabled(zoom);
            }
        }).run();
    }

    public void animateCameraToBirdUDP(GoogleMap mapa, int z) {
        // Centres on the marker shared by showBirdUDP and showAntena, at zoom z. Nothing happens
        // before that marker exists or while it sits on a zero coordinate.
        if (antena != null && (antena.getPosition().latitude != 0 && antena.getPosition().longitude != 0)) {
            mapa.animateCamera(CameraUpdateFactory.newLatLngZoom(antena.getPosition(), z), 1, null);
        }
    }

    /**
     * Builds the south-west and north-east corners from two points in any relative position. For
     * me (40.0, -3.0) and bird (41.0, -4.0) the second branch applies and gives SW (40.0, -4.0),
     * NE (41.0, -3.0).
     */
    public LatLngBounds getBounds(LatLng me, LatLng bird) {

        // me is north-east of bird on both axes, so bird is already the south-west corner.
        if (me.longitude > bird.longitude && me.latitude > bird.latitude) {  //ME arriba derecha
            return new LatLngBounds(bird, me);
        } else if (me.longitude > bird.longitude && me.latitude < bird.latitude) { //ME derecha
            Double auxLatSW = me.latitude;
            Double auxLonSW = bird.longitude;
            LatLng auxSW = new LatLng(auxLatSW, auxLonSW);
            Double auxLonNE = me.longitude;
            Double auxLatNE = bird.latitude;
            LatLng auxNE = new LatLng(auxLatNE, auxLonNE);
            return new LatLngBounds(auxSW, auxNE);
        } else if (me.longitude < bird.longitude && me.latitude > bird.latitude) { //ME arriba izquierda
            Double auxLatSW = bird.latitude;
            Double auxLonSW = me.longitude;
            LatLng auxSW = new LatLng(auxLatSW, auxLonSW);
            Double auxLatNE = me.latitude;
            Double auxLonNE = bird.longitude;
            LatLng auxNE = new LatLng(auxLatNE, auxLonNE);
            return new LatLngBounds(auxSW, auxNE);
        } else {                                                                            //ME izquierda
            return new LatLngBounds(me, bird);
        }
    }

    public int getCamera() {
        return this.camera;
    }

    public void clickCamera() {
        // Cycles 0 to 1 to 2 to 3 and back to 0. Any out-of-range value also resets to 0.
        switch (this.camera){
            case 0:
                this.camera++;
                break;
            case 1:
                this.camera++;
                break;
            case 2:
                this.camera++;
                break;
            case 3:
                this.camera=0;
                break;
            default:
                this.camera=0;
                break;
        }
    }

    public void setTitles() {
        // Picks the labels for the four flag combinations. desc4 gets the same text in all four.
        // desc1 follows gpsView alone, desc5 and desc6 follow mainView alone, and desc3 depends on
        // both.
        if(this.mainView && this.gpsView){
            this.desc1.setText(R.string.live_tv_desc_1a);
            this.desc3.setText(R.string.live_tv_desc_3a);
            this.desc4.setText(R.string.live_tv_desc_4a);
            this.desc5.setText(R.string.live_tv_desc_5a);
            this.desc6.setText(R.string.live_tv_desc_6a);
        }
        else if(this.mainView && !this.gpsView){
            this.desc1.setText(R.string.live_tv_desc_1b);
            this.desc3.setText(R.string.live_tv_desc_3a);
            this.desc4.setText(R.string.live_tv_desc_4a);
            this.desc5.setText(R.string.live_tv_desc_5a);
            this.desc6.setText(R.string.live_tv_desc_6a);
        }
        else if(!this.mainView && this.gpsView){
            this.desc1.setText(R.string.live_tv_desc_1a);
            this.desc3.setText(R.string.live_tv_desc_3b);
            this.desc4.setText(R.string.live_tv_desc_4a);
            this.desc5.setText(R.string.live_tv_desc_5b);
            this.desc6.setText(R.string.live_tv_desc_6b);
        }
        else if(!this.mainView && !this.gpsView){
            this.desc1.setText(R.string.live_tv_desc_1b);
            this.desc3.setText(R.string.live_tv_desc_3c);
            this.desc4.setText(R.string.live_tv_desc_4a);
            this.desc5.setText(R.string.live_tv_desc_5b);
            this.desc6.setText(R.string.live_tv_desc_6b);
        }
    }

    /**
     * Shows the bird marker on the map, creating it on first use.
     *
     * @param birdLatLng coordinates of the bird.
     * @param grados     angle of rotation of the bird icon.
     * @param mapa       Map where the icon must be displayed.
     * @param resource   drawable used to paint the bird on the map.
     */
    public void showBirdSimulacion(LatLng birdLatLng, float grados, GoogleMap mapa, int resource) {

        // Skipped when either coordinate is exactly 0. Unlike showBird, an existing marker only
        // moves and turns here, and its icon stays whatever it was created with.
        if (birdLatLng.latitude != 0 && birdLatLng.longitude != 0) {
            if (bird == null) {
                bird = mapa.addMarker(new MarkerOptions().position(birdLatLng).anchor((float) 0.5, (float) 0.5).rotation(grados).flat(true).icon(BitmapDescriptorFactory.fromResource(resource)));
            } else {
                bird.setPosition(birdLatLng);
                bird.setRotation(grados);
            }
        }
    }

    public void showBird(LatLng birdLatLng, float grados, GoogleMap mapa, int resource) {
        // Creates the marker on first use with a centred, flat icon rotated by grados. Later calls
        // move it, turn it and also swap its icon to the given resource.
        if (birdLatLng.latitude != 0 && birdLatLng.longitude != 0) {

            if (bird == null) {
                bird = mapa.addMarker(new MarkerOptions().position(birdLatLng).anchor((float) 0.5, (float) 0.5).rotation(grados).flat(true).icon(BitmapDescriptorFactory.fromResource(resource)));
            } else {
                try {
                    bird.setPosition(birdLatLng);
                    bird.setRotation(grados);
                    bird.setIcon(BitmapDescriptorFactory.fromResource(resource));
                } catch (Exception e) {
                    bird = mapa.addMarker(new MarkerOptions().position(birdLatLng).anchor((float) 0.5, (float) 0.5).rotation(grados).flat(true).icon(BitmapDescriptorFactory.fromResource(resource)));
                }
            }
        }
    }

    public void showBirdUDP(LatLng birdLatLng, float grados, GoogleMap mapa, int resource) {
        // Same create-or-update rules as showBird, applied to the antena marker, which showAntena
        // also moves.
        if (birdLatLng.latitude != 0 && birdLatLng.longitude != 0) {
            if (antena == null) {
                antena = mapa.addMarker(new MarkerOptions().position(birdLatLng).anchor((float) 0.5, (float) 0.5).rotation(grados).flat(true).icon(BitmapDescriptorFactory.fromResource(resource)));
            } else {
                try {
                    antena.setPosition(birdLatLng);
                    antena.setRotation(grados);
                    antena.setIcon(BitmapDescriptorFactory.fromResource(resource));
                } catch (Exception e) {
                    antena = mapa.addMarker(new MarkerOptions().position(birdLatLng).anchor((float) 0.5, (float) 0.5).rotation(grados).flat(true).icon(BitmapDescriptorFactory.fromResource(resource)));
                }
            }
        }
    }

    public void showCetrero(LatLng cetreroLatLng, GoogleMap mapa, int resource) {
        // The marker is centred and flat with no rotation. Later calls only move it, and a zero
        // coordinate leaves it in place.
        if (cetreroLatLng.latitude != 0 && cetreroLatLng.longitude != 0) {
            if (cetrero == null) {
                cetrero = mapa.addMarker(new MarkerOptions().position(cetreroLatLng).anchor((float) 0.5, (float) 0.5).flat(true).icon(BitmapDescriptorFactory.fromResource(resource)));
            } else {
                cetrero.setPosition(cetreroLatLng);
            }
        }
    }

    public void showAntena(LatLng birdLatLng, float grados, GoogleMap mapa, int resource) {
        // A new marker always starts unrotated, and grados takes effect only from the next call.
        // Updates also make the marker visible again if it had been hidden.
        if (birdLatLng.latitude != 0 && birdLatLng.longitude != 0) {
            if (antena == null) {
                antena = mapa.addMarker(new MarkerOptions().position(birdLatLng).anchor((float) 0.5, (float) 0.5).rotation(0).flat(true).icon(BitmapDescriptorFactory.fromResource(resource)));

            } else {
                antena.setVisible(true);
                antena.setPosition(birdLatLng);
                antena.setRotation(grados);
            }
        }
    }

    public void limpiarMapa(GoogleMap mapa) {
        // map.clear() removes every marker and polyline from the map. The references are nulled
        // afterwards so the next show and draw calls add new objects instead of updating removed
        // ones.
        mapa.clear();
        cetrero = null;
        bird = null;
        cetreroLine = null;
        actualLine = null;
        udpLine = null;
        antena = null;
    }

    public void limpiarMapaUdp() {
        // udpLine, when drawn, is removed before antena.
        try {
            if (udpLine != null) udpLine.remove();
            udpLine = null;
            // When antena is null this throws, the exception is swallowed and the method simply
            // ends, with the UDP line already removed and its reference nulled by then.
            antena.remove();
            antena = null;
        } catch (Exception e) {

        }
    }

    /**
     * Draws the track line, or the UDP line when udp is set.
     *
     * @param puntos track coordinates.
     * @param mapa   Map where the line must be displayed.
     * @param udp    whether the points belong to the UDP line.
     */
    public void drawLine(ArrayList<LatLng> puntos, GoogleMap mapa, Boolean udp) {
        int colorin;
        // The Boolean is unboxed here, so null throws. Either line is created once, then given the
        // new point list and colour on later calls.
        if (!udp) {
            colorin = Color.GREEN;
            if (actualLine == null) {
                actualLine = mapa.addPolyline(new PolylineOptions().addAll(puntos).width(6).zIndex(5).color(colorin));
            } else {
                actualLine.setPoints(puntos);
                actualLine.setColor(colorin);
            }
        } else {
            // Orange, nearly opaque. drawLineServer creates the same udpLine with the same colour.
            colorin = Color.argb(254, 254, 163, 0);
            if (udpLine == null) {
                udpLine = mapa.addPolyline(new PolylineOptions().addAll(puntos).width(6).zIndex(5).color(colorin));
            } else {
                udpLine.setPoints(puntos);
                udpLine.setColor(colorin);
            }
        }
    }

    public void drawLineSimulacion(ArrayList<LatLng> puntos, ArrayList<LatLng> gps, GoogleMap mapa) {

        // Calls the RTS trail before the GPS trail. Each takes only the last element of its list.
        drawLineRTS(puntos, mapa);
        drawLineGPS(gps, mapa);

    }

    public void drawLineRTS(ArrayList<LatLng> puntos, GoogleMap mapa) {

        // Only the newest point of puntos is appended, so an empty list throws
        // IndexOutOfBoundsException. The first call creates the polyline without counting.
        points_rts.add(puntos.get(puntos.size() - 1));
        if (simu_rts == null) {
            simu_rts = mapa.addPolyline(new PolylineOptions().addAll(points_rts).width(6).zIndex(999).color(Color.GREEN));
        } else {
            // Counting starts on the second call. When contarts reaches 601 the buffer holds 602
            // points, and from then on each call adds one point and drops the oldest, so the trail
            // stays at 602.
            if (contarts <= 600) {
                contarts++;
            } else {
                points_rts.remove(0);
            }
            simu_rts.setPoints(points_rts);
        }
    }

    public void drawLineGPS(ArrayList<LatLng> gps, GoogleMap mapa) {

        // Same append, cap and trim rules as drawLineRTS, using the GPS buffer and its own
        // counter. The trail is brown at about 80 percent opacity.
        points_gps.add(gps.get(gps.size() - 1));
        if (simu_gps == null) {
            simu_gps = mapa.addPolyline(new PolylineOptions().addAll(points_gps).width(6).zIndex(999).color(Color.argb(204, 150, 62, 0)));
        } else {
            if (contagps <= 600) {
                contagps++;
            } else {
                points_gps.remove(0);
            }
            simu_gps.setPoints(points_gps);
        }
    }

    public void clearSimulationLines() {
        // Empties both buffers, removes both trails from the map and resets both counters, so the
        // next draw calls start new polylines from a single point.
        points_rts.clear();
        if (simu_rts != null) {
            simu_rts.remove();
            simu_rts = null;
        }
        contarts = 0;
        points_gps.clear();
        if (simu_gps != null) {
            simu_gps.remove();
            simu_gps = null;
        }
        contagps = 0;
    }

    public void drawLineSimulacion2(ArrayList<ArrayList<LatLng>> lineas, ArrayList<Integer> tiposlineas, int tipo, ArrayList<LatLng> linea_actual, ArrayList<LatLng> linea_gps, ArrayList<LatLng> para, GoogleMap mapa) {
        int colorin;

        // List.remove(Object) deletes only the first point equal to (0, 0), and it does so in
        // place on the caller's lists.
        linea_actual.remove(new LatLng(0.0, 0.0));
        para.remove(new LatLng(0.0, 0.0));
        linea_gps.remove(new LatLng(0.0, 0.0));

        // The GPS line is created once at zIndex 2, below the tracks, then only given new points.
        if (cetreroLine == null) {
            cetreroLine = mapa.addPolyline(new PolylineOptions().addAll(linea_gps).width(6).zIndex(2).color(Color.argb(204, 150, 62, 0)));
        } else {
            cetreroLine.setPoints(linea_gps);
        }

        // tipo 2 to 7 map to fixed colours. Any other value, including 0 or 1, falls back to
        // green.
        switch (tipo) {
            case 2:
                colorin = Color.parseColor("#F1FE00"); //amarillo claro
                break;
            case 3:
                colorin = Color.parseColor("#FBC300"); //amarillo
                break;
            case 4:
                colorin = Color.parseColor("#FEA200"); //naranja
                break;
            case 5:
                colorin = Color.parseColor("#FE5F1F"); //naranja fuerte
                break;
            case 6:
                colorin = Color.parseColor("#FE3D28"); //rojo
                break;
            case 7:
                colorin = Color.parseColor("#B42522"); //rojo oscuro
                break;
            default:
                colorin = Color.GREEN;
                break;
        }
        // An existing actualLine only receives new points, so it keeps the colour chosen when it
        // was created.
        if (actualLine == null) {
            actualLine = mapa.addPolyline(new PolylineOptions().addAll(linea_actual).width(6).zIndex(5).color(colorin));
        } else {
            actualLine.setPoints(linea_actual);
        }

        // tiposlineas.get(i) supplies the type for lineas.get(i), so tiposlineas must be at least
        // as long as lineas.
        for (int i = 0; i < lineas.size(); i++) {
            lineas.get(i).remove(new LatLng(0.0, 0.0));

            switch (tiposlineas.get(i)) {
                case 2:
                    colorin = Color.parseColor("#F1FE00"); //amarillo claro
                    break;
                case 3:
                    colorin = Color.parseColor("#FBC300"); //amarillo
                    break;
                case 4:
                    colorin = Color.parseColor("#FEA200"); //naranja
                    break;
                case 5:
                    colorin = Color.parseColor("#FE5F1F"); //naranja fuerte
                    break;
                case 6:
                    colorin = Color.parseColor("#FE3D28"); //rojo
                    break;
                case 7:
                    colorin = Color.parseColor("#B42522"); //rojo oscuro
                    break;
                default:
                    colorin = Color.GREEN;
                    break;
            }
            if (lineasSimulacion[i] == null) {
                lineasSimulacion[i] = mapa.addPolyline(new PolylineOptions().addAll(lineas.get(i)).width(6).zIndex(i + 5).color(colorin));
            } else {
                lineasSimulacion[i].setPoints(lineas.get(i));
            }
        }
    }

    public void reinicioSimulacion() {
        // Forgets the simulation polylines and the markers without removing them from the map, so
        // the next draw calls add new objects. udpLine, antena and the RTS and GPS trails are left
        // as they are.
        lineasSimulacion = new Polyline[50];
        actualLine = null;
        cetreroLine = null;
        bird = null;
        cetrero = null;
    }


    public void drawLineServer(ArrayList<LatLng> points, GoogleMap mapa) {
        // Hides the track line and shows the server points on udpLine. When the line already
        // exists it keeps its zIndex and colour from creation and is made visible again.
        lineaServer = true;
        if (actualLine != null) {
            actualLine.setVisible(false);
        }

        if (udpLine == null) {
            udpLine = mapa.addPolyline(new PolylineOptions().addAll(points).width(6).zIndex(2).color(Color.argb(254, 254, 163, 0)));
        } else {
            udpLine.setVisible(true);
            udpLine.setPoints(points);
        }
    }

    public void setCenterCamera(LatLng puntazo, GoogleMap mapa) {

        // Jumps without animation to zoom 19 on the given point.
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(puntazo, 19));
    }

    /**
     * FUNCIONES SEGUN VISTAS
     **/

    public boolean clickmainView(Punto p, Sesion s, LiveMode padre) {
        // Toggles between the main and secondary layouts and returns the new mainView value. The
        // unit texts set here are then rewritten by setUnidades below, and the values by setDatos
        // once a point exists.
        boolean retorno;
        if (mainView) {
            //ocultar, vista secundaria
            mainView = false;
            this.desc5.setText(R.string.live_tv_desc_5b);
            this.tv5.setVisibility(View.VISIBLE);
            this.u5.setVisibility(View.VISIBLE);
            this.tv3.setVisibility(View.VISIBLE);
            this.desc3.setVisibility(View.VISIBLE);
            this.u3.setVisibility(View.VISIBLE);
            this.desc5.setVisibility(View.VISIBLE);
            // u3 is set from gpsView here, but setUnidades runs afterwards and rewrites it for the
            // current format and flags.
            if (gpsView) {
                this.u3.setText("Km/h");
            } else {
                this.u3.setText("m/s");
            }

            this.desc6.setText(R.string.live_tv_desc_6b);
            this.u6.setText("Km/h");
            if (this.u6h != null) {
                this.u6h.setText(this.u6.getText());
            }
            // tv6 is blanked because it changes meaning between distance and max stoop. The
            // placeholder remains until setDatos or printDistancia fills it.
            this.tv6.setText("- - -");
            if (this.tv6h != null) {
                this.tv6h.setText(this.tv6.getText());
            }
            retorno = false;
        } else {
            // muestra, vista principal
            mainView = true;
            imArrow.setVisibility(View.VISIBLE);
            imArrow.setAlpha(1f);
            imBattery.setAlpha(1f);
            this.desc5.setVisibility(View.VISIBLE);
            this.tv5.setVisibility(View.VISIBLE);
            this.u5.setVisibility(View.VISIBLE);
            this.u1.setVisibility(View.VISIBLE);
            this.tv3.setVisibility(View.VISIBLE);
            this.u3.setVisibility(View.VISIBLE);
            this.imBattery.setVisibility(View.VISIBLE);
            this.desc3.setVisibility(View.VISIBLE);
            if (gpsView) {
                this.u3.setText("Km/h");
            } else {
                this.u3.setText("m/s");
            }
            this.desc6.setText(R.string.live_tv_desc_6a);
            this.u6.setText("m");
            if (this.u6h != null) {
                this.u6h.setText(this.u6.getText());
            }
            this.tv6.setText("- - -");
            if (this.tv6h != null) {
                this.tv6h.setText(this.tv6.getText());
            }
            // Distance is recomputed through padre only when the last known location has both
            // coordinates non-zero.
            if (s.getLastKnownLocation().latitude != 0 && s.getLastKnownLocation().longitude != 0) {
                padre.setDistancia(s.getLastKnownLocation());
            }
            retorno = true;
        }
        this.setUnidades(p.getPajaroAscenso(), s.getFormato());
        // When p.getPunteroAnterior() returns -1 the value views keep the placeholders written
        // above.
        if (p.getPunteroAnterior() != -1) {
            setDatos(p, s);
        }
        return retorno;

    }

    public boolean clickSpeed(Punto p, Sesion s) {
        // Toggles gpsView and returns true when the GPS view has just been turned off. The axis
        // icon is shown only in the axis-speed view, and desc3 is relabelled only in the secondary
        // layout.
        boolean retorno;
        if (this.gpsView) {
            this.gpsView = false;
            if (!mainView) {
                this.desc3.setText(R.string.live_tv_desc_3c);
            }
            this.imAxis.setVisibility(View.VISIBLE);
            this.imAxis.setAlpha(1f);
            this.desc1.setText(R.string.live_tv_desc_1b);
            retorno = true;
        } else {
            this.gpsView = true;
            this.desc1.setText(R.string.live_tv_desc_1a);
            this.imAxis.setVisibility(View.GONE);
            this.imAxis.setAlpha(0f);
            if (!mainView) {
                this.desc3.setText(R.string.live_tv_desc_3b);
            }
            retorno = false;
        }
        this.setUnidades(p.getPajaroAscenso(), s.getFormato());
        if (p.getPunteroAnterior() != -1) {
            setDatos(p, s);
        }
        return retorno;

    }

    public boolean clickLongAngulo(Punto p, Sesion s, LiveMode padre, Persona persona) {
        // Any freeze is released on entry, so tv5 and the angle both resume updating whichever way
        // the toggle goes.
        this.anguloParado = false;
        boolean retorno;
        // Leaving angle mode: the labels are restored for the current layout, then units and
        // values are refreshed, and finally tv5 and tv3 are overwritten with the session maxima.
        if (this.angulo) {
            this.angulo = false;
            if (!this.mainView) {
                this.desc5.setText(R.string.live_tv_desc_5b);
                this.tv5.setVisibility(View.VISIBLE);
                this.u5.setVisibility(View.VISIBLE);
                this.tv3.setVisibility(View.VISIBLE);
                this.desc3.setVisibility(View.VISIBLE);
                this.u3.setVisibility(View.VISIBLE);
                this.desc5.setVisibility(View.VISIBLE);
                if (gpsView) {
                    this.u3.setText("Km/h");
                } else {
                    this.u3.setText("m/s");
                }
                this.desc6.setText(R.string.live_tv_desc_6b);
                this.u6.setText("Km/h");
                if (this.u6h != null) {
                    this.u6h.setText(this.u6.getText());
                }
                this.tv6.setText("- - -");
                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }
            } else {
                this.imArrow.setVisibility(View.VISIBLE);
                this.imArrow.setAlpha(1f);
                this.imBattery.setAlpha(1f);
                this.desc5.setVisibility(View.VISIBLE);
                this.tv5.setVisibility(View.VISIBLE);
                this.u5.setVisibility(View.VISIBLE);
                this.u1.setVisibility(View.VISIBLE);
                this.tv3.setVisibility(View.VISIBLE);
                this.u3.setVisibility(View.VISIBLE);
                this.imBattery.setVisibility(View.VISIBLE);
                this.desc3.setVisibility(View.VISIBLE);
                if (gpsView) {
                    this.u3.setText("Km/h");
                } else {
                    this.u3.setText("m/s");
                }
                this.desc6.setText(R.string.live_tv_desc_6a);
                this.u6.setText("m");
                if (this.u6h != null) {
                    this.u6h.setText(this.u6.getText());
                }
                this.tv6.setText("- - -");
                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }
                if (s.getLastKnownLocation().latitude != 0 && s.getLastKnownLocation().longitude != 0) {
                    padre.setDistancia(s.getLastKnownLocation());
                }
            }
            this.setUnidades(p.getPajaroAscenso(), s.getFormato());
            if (p.getPunteroAnterior() != -1) {
                setDatos(p, s);
            }
            // These labels are written after setDatos and override what the layout branch set
            // above.
            this.desc5.setText(R.string.live_tv_desc_5b);
            this.desc3.setText(R.string.live_tv_desc_3b);
            // A session max altitude at or below -200 shows dashes in both views. Otherwise tv5
            // shows it relative to the offset, for example 150 with offset 20 gives 130.
            if (s.getMaxAltura() <= -200) {
                this.tv5.setText("- - -");
                this.tv3.setText("- - -");
            } else {
                this.tv5.setText(Integer.toString(s.getMaxAltura() - s.getOffsetAltura()));
                this.tv3.setText(Integer.toString(s.getMaxSpeed()));
            }
            retorno = true;
        } else {
            // angulo is set before setAnguloVuelo is called, since that method writes nothing
            // unless the flag is already on.
            this.angulo = true;
            this.desc3.setText(R.string.live_tv_desc_3a);
            this.u3.setText("\u00ba");
            // The angle comes from the person, the session distance and the bird altitude relative
            // to the offset. If the result is -90, tv3 keeps its previous text.
            this.setAnguloVuelo(s.getAngleVuelo(persona, s.getDistancia(), p.getAltura() - s.getOffsetAltura()));
            retorno = false;
        }
        return retorno;
    }

    /**
     * pajaroAscenso true selects the climb icon and a vertical-rate unit. false selects the stoop icon and a
     * speed unit. format 2 uses imperial units, and any other value uses metric.
     */
    public void updateUClimbing(boolean pajaroAscenso, int format) {
        // Only u1 and the axis icon are touched. Callers write the other unit views themselves.
        if (format == 2) {
            if (pajaroAscenso) {
                this.u1.setText("ft/s");
                this.imAxis.setImageResource(R.drawable.ic_climb);
            } else {
                this.u1.setText("M/h");
                this.imAxis.setImageResource(R.drawable.ic_stoop);
            }
        } else {
            if (pajaroAscenso) {
                this.u1.setText("m/s");
                this.imAxis.setImageResource(R.drawable.ic_climb);
            } else {
                this.imAxis.setImageResource(R.drawable.ic_stoop);
                this.u1.setText("Km/h");
            }
        }
    }

    public void setUnidades(boolean pajaroAscenso, int format) {
        // Writes the unit views for the four layouts. Format 2 uses feet and miles per hour, and
        // any other value uses metres and kilometres per hour. u1 shows a speed unit in the GPS
        // view and is handed to updateUClimbing in the axis view.
        if (format == 2) {
            if (mainView && !gpsView) {
                updateUClimbing(pajaroAscenso, format);
                this.u4.setText("ft");
                if (this.u4h != null) {
                    this.u4h.setText(this.u4.getText());
                }
                this.u5.setText("ft");
                this.u3.setText("M/h");
            } else if (mainView && gpsView) {
                this.u1.setText("M/h");
                this.u4.setText("ft");
                if (this.u4h != null) {
                    this.u4h.setText(this.u4.getText());
                }
                this.u5.setText("ft");
                this.u3.setText("M/h");
            } else if (!mainView && !gpsView) {
                this.u4.setText("ft");
                if (this.u4h != null) {
                    this.u4h.setText(this.u4.getText());
                }
                this.u5.setText("ft");
                this.u6.setText("M/h");
                if (this.u6h != null) {
                    this.u6h.setText(this.u6.getText());
                }
                // In this branch u3 ends as ft/s, because the later assignment overrides M/h.
                this.u3.setText("M/h");
                updateUClimbing(pajaroAscenso, format);
                this.u3.setText("ft/s");
            } else if (!mainView && gpsView) {
                this.u1.setText("M/h");
                this.u4.setText("ft");
                if (this.u4h != null) {
                    this.u4h.setText(this.u4.getText());
                }
                this.u5.setText("ft");
                this.u6.setText("M/h");
                if (this.u6h != null) {
                    this.u6h.setText(this.u6.getText());
                }
                this.u3.setText("M/h");
            }
        } else {
            if (mainView && !gpsView) {
                updateUClimbing(pajaroAscenso, format);
                this.u4.setText("m");
                if (this.u4h != null) {
                    this.u4h.setText(this.u4.getText());
                }
                this.u5.setText("m");
                this.u3.setText("km/h");
            } else if (mainView && gpsView) {

                this.u1.setText("Km/h");
                this.u4.setText("m");
                if (this.u4h != null) {
                    this.u4h.setText(this.u4.getText());
                }
                this.u5.setText("m");
                this.u3.setText("km/h");
            } else if (!mainView && !gpsView) {
                updateUClimbing(pajaroAscenso, format);
                this.u4.setText("m");
                if (this.u4h != null) {
                    this.u4h.setText(this.u4.getText());
                }
                this.u5.setText("m");
                this.u6.setText("Km/h");
                if (this.u6h != null) {
                    this.u6h.setText(this.u6.getText());
                }
                this.u3.setText("km/h");
            } else if (!mainView && gpsView) {
                this.u1.setText("Km/h");
                this.u5.setText("m");
                this.u6.setText("Km/h");
                if (this.u6h != null) {
                    this.u6h.setText(this.u6.getText());
                }
                this.u3.setText("km/h");
                this.u4.setText("m");
                if (this.u4h != null) {
                    this.u4h.setText(this.u4.getText());
                }
            }
        }
        // Runs last so the degree sign wins over whatever unit the layout branch gave u3.
        if (isAngulo()) {
            this.u3.setText("\u00ba");
        }
    }

    public void setDatos(Punto p, Sesion s) {
        // Fills the value views for the current layout. tv1 shows the GPS speed or the axis speed,
        // and tv4 shows altitude minus the session offset, so 250 with offset 100 shows 150.
        if (mainView && gpsView) {
            this.tv1.setText("" + p.getGpsSpeed());
            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }
            // While the angle is frozen tv5 keeps its last max altitude.
            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }
            // Distance is printed only when the current point has both coordinates non-zero, and
            // dashes are shown otherwise.
            if (p.getLat() != 0 && p.getLon() != 0) {
                printDistancia(s.getDistancia(), s.getFormato());
            } else {
                this.tv6.setText("- - -");
                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }
            }
            // The battery icon is refreshed only in the main layouts.
            this.imBattery.setImageResource(s.getimBattery());
            // In angle mode tv3 holds the angle, so max speed is not written over it.
            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        } else if (mainView && !gpsView) {
            this.tv1.setText("" + p.getAxisSpeed());
            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }
            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }
            if (p.getLat() != 0 && p.getLon() != 0) {
                printDistancia(s.getDistancia(), s.getFormato());
            } else {
                this.tv6.setText("- - -");
                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }
            }
            this.imBattery.setImageResource(s.getimBattery());
            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        } else if (!mainView && gpsView) {
            this.tv1.setText("" + p.getGpsSpeed());
            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }
            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }
            // The secondary layouts use tv6 for the session max stoop instead of the distance.
            this.tv6.setText("" + s.getMaxStoop());
            if (this.tv6h != null) {
                this.tv6h.setText(this.tv6.getText());
            }
            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        } else if (!mainView && !gpsView) {
            this.tv1.setText("" + p.getAxisSpeed());
            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }
            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }
            this.tv6.setText("" + s.getMaxStoop());
            if (this.tv6h != null) {
                this.tv6h.setText(this.tv6.getText());
            }
            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        }
    }

    public void setDatosSim(Punto p, Sesion s) {
        // Uses the same layout and value rules as setDatos, with its own copy of each branch.
        if (mainView && gpsView) {
            this.tv1.setText("" + p.getGpsSpeed());
            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }
            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }
            if (p.getLat() != 0 && p.getLon() != 0) {
                printDistancia(s.getDistancia(), s.getFormato());
            } else {
                this.tv6.setText("- - -");
                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }
            }
            this.imBattery.setImageResource(s.getimBattery());
            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        } else if (mainView && !gpsView) {
            this.tv1.setText("" + p.getAxisSpeed());
            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }
            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }
            if (p.getLat() != 0 && p.getLon() != 0) {
                printDistancia(s.getDistancia(), s.getFormato());
            } else {
                this.tv6.setText("- - -");
                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }
            }
            this.imBattery.setImageResource(s.getimBattery());
            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        } else if (!mainView && gpsView) {
            this.tv1.setText("" + p.getGpsSpeed());
            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }
            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }
            this.tv6.setText("" + s.getMaxStoop());
            if (this.tv6h != null) {
                this.tv6h.setText(this.tv6.getText());
            }
            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        } else if (!mainView && !gpsView) {
            this.tv1.setText("" + p.getAxisSpeed());
            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }
            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }
            this.tv6.setText("" + s.getMaxStoop());
            if (this.tv6h != null) {
                this.tv6h.setText(this.tv6.getText());
            }
            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        }
    }

    public void printDistancia(float d, int format) {
        // Picks the unit by size and shows one decimal at most, with "#.#" dropping a trailing
        // zero, so 2000 m prints as 2 Km. DecimalFormat uses the default locale's decimal
        // separator.
        String pat = "#.#";
        DecimalFormat f;
        if (format == 2) {
            // Under format 2, d is compared with and divided by 1760, so it is taken as yards and
            // no metre conversion happens here. For example, 2640 shows as 1.5 Mi.
            if (d < 1760) {
                this.tv6.setText("" + Math.round(d));
                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }
                this.u6.setText("yd");
                if (this.u6h != null) {
                    this.u6h.setText(this.u6.getText());
                }
            } else {
                f = new DecimalFormat(pat);
                String dist = f.format(d / 1760);
                this.tv6.setText(dist);
                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }
                this.u6.setText("Mi");
                if (this.u6h != null) {
                    this.u6h.setText(this.u6.getText());
                }
            }
        } else {
            // 1234 shows as 1.2 Km. Below 1000 the value is rounded, so 999.6 shows as 1000 with
            // the unit m.
            if (d >= 1000) {
                f = new DecimalFormat(pat);
                String dist = f.format(d / 1000);
                this.tv6.setText(dist);
                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }
                this.u6.setText("Km");
                if (this.u6h != null) {
                    this.u6h.setText(this.u6.getText());
                }
            } else {
                this.tv6.setText("" + Math.round(d));
                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }
                this.u6.setText("m");
                if (this.u6h != null) {
                    this.u6h.setText(this.u6.getText());
                }
            }
        }
    }


    /* ---------Simulation---------*/

    public boolean clickmainView(Punto p, Sesion s, SimulationMode padre) {
        boolean retorno;
        // Mirrors the live-mode clickmainView, with the parent typed as SimulationMode for the
        // distance refresh.
        if (mainView) {
            //ocultar, vista secundaria
            mainView = false;
            this.desc5.setText(R.string.live_tv_desc_5b);
            this.tv5.setVisibility(View.VISIBLE);
            this.u5.setVisibility(View.VISIBLE);
            this.tv3.setVisibility(View.VISIBLE);
            this.desc3.setVisibility(View.VISIBLE);
            this.u3.setVisibility(View.VISIBLE);
            this.desc5.setVisibility(View.VISIBLE);
            if (gpsView) {
                this.u3.setText("Km/h");
            } else {
                this.u3.setText("m/s");
            }

            this.desc6.setText(R.string.live_tv_desc_6b);
            this.u6.setText("Km/h");
            if (this.u6h != null) {
                this.u6h.setText(this.u6.getText());
            }

            this.tv6.setText("- - -");
            if (this.tv6h != null) {
                this.tv6h.setText(this.tv6.getText());
            }
            retorno = false;
        } else {
            // muestra,  vista principal
            mainView = true;
            // imArrow is checked for null before use in this branch.
            if (imArrow != null) {
                imArrow.setVisibility(View.VISIBLE);
                imArrow.setAlpha(1f);
            }
            imBattery.setAlpha(1f);
            this.desc5.setVisibility(View.VISIBLE);
            this.tv5.setVisibility(View.VISIBLE);
            this.u5.setVisibility(View.VISIBLE);
            this.u1.setVisibility(View.VISIBLE);
            this.tv3.setVisibility(View.VISIBLE);
            this.u3.setVisibility(View.VISIBLE);
            this.imBattery.setVisibility(View.VISIBLE);
            this.desc3.setVisibility(View.VISIBLE);
            if (gpsView) {
                this.u3.setText("Km/h");
            } else {
                this.u3.setText("m/s");
            }
            this.desc6.setText(R.string.live_tv_desc_6a);
            this.u6.setText("m");
            if (this.u6h != null) {
                this.u6h.setText(this.u6.getText());
            }

            this.tv6.setText("- - -");
            if (this.tv6h != null) {
                this.tv6h.setText(this.tv6.getText());
            }

            if (s.getLastKnownLocation().latitude != 0 && s.getLastKnownLocation().longitude != 0) {
                padre.setDistancia(s.getLastKnownLocation());
            }
            retorno = true;
        }

        this.setUnidades(p.getPajaroAscenso(), s.getFormato());

        if (p.getPunteroAnterior() != -1) {
            setDatos(p, s);
        }
        return retorno;

    }

    public boolean clickLongAngulo(Punto p, Sesion s, SimulationMode padre, Persona persona) {
        // Same toggle, label restore and maxima override as the live-mode clickLongAngulo, with
        // SimulationMode as the parent.
        anguloParado = false;
        boolean retorno;
        if (angulo) {
            angulo = false;
            if (!mainView) {
                this.desc5.setText(R.string.live_tv_desc_5b);
                this.tv5.setVisibility(View.VISIBLE);
                this.u5.setVisibility(View.VISIBLE);
                this.tv3.setVisibility(View.VISIBLE);
                this.desc3.setVisibility(View.VISIBLE);
                this.u3.setVisibility(View.VISIBLE);
                this.desc5.setVisibility(View.VISIBLE);
                if (gpsView) {
                    this.u3.setText("Km/h");
                } else {
                    this.u3.setText("m/s");
                }
                this.desc6.setText(R.string.live_tv_desc_6b);
                this.u6.setText("Km/h");
                if (this.u6h != null) {
                    this.u6h.setText(this.u6.getText());
                }

                this.tv6.setText("- - -");
                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }
            } else {
                imArrow.setVisibility(View.VISIBLE);
                imArrow.setAlpha(1f);
                imBattery.setAlpha(1f);
                this.desc5.setVisibility(View.VISIBLE);
                this.tv5.setVisibility(View.VISIBLE);
                this.u5.setVisibility(View.VISIBLE);
                this.u1.setVisibility(View.VISIBLE);
                this.tv3.setVisibility(View.VISIBLE);
                this.u3.setVisibility(View.VISIBLE);
                this.imBattery.setVisibility(View.VISIBLE);
                this.desc3.setVisibility(View.VISIBLE);
                if (gpsView) {
                    this.u3.setText("Km/h");
                } else {
                    this.u3.setText("m/s");
                }
                this.desc6.setText(R.string.live_tv_desc_6a);
                this.u6.setText("m");

                if (this.u6h != null) {
                    this.u6h.setText(this.u6.getText());
                }
                this.tv6.setText("- - -");

                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }

                if (s.getLastKnownLocation().latitude != 0 && s.getLastKnownLocation().longitude != 0) {
                    padre.setDistancia(s.getLastKnownLocation());
                }
            }
            this.setUnidades(p.getPajaroAscenso(), s.getFormato());

            if (p.getPunteroAnterior() != -1) {
                setDatos(p, s);
            }
            this.desc5.setText(R.string.live_tv_desc_5b);
            this.desc3.setText(R.string.live_tv_desc_3b);
            if (s.getMaxAltura() <= -200) {
                this.tv5.setText("- - -");
                this.tv3.setText("- - -");
            } else {
                this.tv5.setText(Integer.toString(s.getMaxAltura() - s.getOffsetAltura()));
                this.tv3.setText(Integer.toString(s.getMaxSpeed()));
            }
            retorno = true;
        } else {
            angulo = true;
            this.desc3.setText(R.string.live_tv_desc_3a);
            this.u3.setText("\u00ba");
            this.setAnguloVuelo(s.getAngleVuelo(persona, s.getDistancia(), p.getAltura() - s.getOffsetAltura()));
            retorno = false;
        }
        return retorno;
    }

    /**
     * Simulation METHODS
     **/

    public void animateCameraSimulation(GoogleMap mapa, final LatLng p, final LatLng s, int zoom) {

        // run() executes synchronously on the calling thread. Each mode picks a CameraUpdate, and
        // the default focuses on p at zoom 18 for mode 3 with unusable points and for any mode
        // outside 0 to 3.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new one-element array is created on each call, so the flag starts false each
                // time, and the callbacks write to this call's array only.
                boolean[] animationInProgress = new boolean[] {false};

                CameraUpdate cameraPosition = CameraUpdateFactory.newLatLngZoom(p, 18);
                switch (camera) {
                    case 0:
                        if (p != null && (p.latitude != 0 && p.longitude != 0)) {
                            cameraPosition = CameraUpdateFactory.newLatLngZoom(p, 18);
                        }
                        break;
                    case 1:
                        if (s != null && (s.latitude != 0 && s.longitude != 0)) {
                            cameraPosition = CameraUpdateFactory.newLatLngZoom(s, 18);
                        }
                        break;
                    // Mode 2 sets the flag before the check below, which is how the free camera
                    // skips the animation.
                    case 2:
                        // Camara libre: no se anima
                        animationInProgress[0] = true;
                        break;
                    case 3:
                        if (p != null && s != null && ((s.latitude != 0 && s.longitude != 0) || ((p.latitude != 0 && p.longitude != 0)))) {
                            // Fits both points with 200 px of padding, more than the 50 px used by
                            // live-mode animateCamera.
                            cameraPosition = CameraUpdateFactory.newLatLngBounds(getBounds(p, s), 200);
                        }
                        break;
                }
                GoogleMap.CancelableCallback cancelableCallback =
                        new GoogleMap.CancelableCallback() {

                            @Override
                            public void onFinish() {
                                animationInProgress[0] = false;
                            }

                            @Override
                            public void onCancel() {
                                animationInProgress[0] = false;
                            }
                        };

                // Outside mode 2 the flag is still false here, so the animation runs with a 1 ms
                // duration.
                if (!animationInProgress[0]) {
                    animationInProgress[0] = true;
                    mapa.animateCamera(cameraPosition, 1, cancelableCallback);
                }
            }
        }).run();
    }

    public void animateCameraBounds(GoogleMap mapa, LatLng SW, LatLng NE, Activity activity) {
        // The second argument of newLatLngBounds is padding in pixels, so 17 here is padding, not
        // a zoom level.
        try {

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(getBounds(SW, NE), 17);
            mapa.animateCamera(cu, 1, null);
        } catch (Exception e) {
            // Sin mapa medido todavia: se usa el tamaño de la pantalla
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = activity.getResources().getDisplayMetrics().heightPixels;

            // Padding is 30 percent of the screen width, so 1080 px gives 324 px. moveCamera jumps
            // with no animation.
            int padding = (int) (width * 0.3);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
                    getBounds(SW, NE),
                    width,
                    height,
                    padding);
            mapa.moveCamera(cu);
        }
    }

    public void setDatosNuevo(Punto p, Sesion s) {
        // Same layout rules as setDatos, except that axis speed and max stoop come from the
        // session's Nuevo getters. The three GPS views are written at the end.
        if (mainView && gpsView) {
            this.tv1.setText("" + p.getGpsSpeed());
            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }
            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }
            if (p.getLat() != 0 && p.getLon() != 0) {
                printDistancia(s.getDistancia(), s.getFormato());
            } else {
                this.tv6.setText("- - -");
                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }
            }
            this.imBattery.setImageResource(s.getimBattery());
            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        } else if (mainView && !gpsView) {
            // In the axis view the speed comes from the session rather than the point.
            this.tv1.setText("" + (s.getAxisSpeedNuevo()));
            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }
            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }
            if (p.getLat() != 0 && p.getLon() != 0) {
                printDistancia(s.getDistancia(), s.getFormato());
            } else {
                this.tv6.setText("- - -");
                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }
            }
            this.imBattery.setImageResource(s.getimBattery());
            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        } else if (!mainView && gpsView) {
            this.tv1.setText("" + p.getGpsSpeed());
            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }
            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }
            this.tv6.setText("" + s.getMaxStoopNuevo());
            if (this.tv6h != null) {
                this.tv6h.setText(this.tv6.getText());
            }
            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        } else if (!mainView && !gpsView) {
            this.tv1.setText(s.getAxisSpeedNuevo());
            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }
            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }
            this.tv6.setText(s.getMaxStoopNuevo());
            if (this.tv6h != null) {
                this.tv6h.setText(this.tv6.getText());
            }
            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        }

        // These three views have no null check, so this method needs an instance built with the
        // constructor that takes them. The GPS altitude is shown relative to the session's GPS
        // offset.
        this.tv_altura_gps.setText(String.valueOf(s.getAlturaIntGpsNuevo() - s.getOffsetGPS()));
        this.tv_vertspeed_gps.setText(s.getAxisSpeedGpsNuevo());
        this.tv_maxstoop_gps.setText(s.getMaxStoopGpsNuevo());

    }

    public void setDatosSimulacionNuevo(Punto p, Sesion s) {
        // Extends setDatosNuevo with orientation. In landscape, tv6 shows the distance in every
        // layout and the extra view from setLandscapeOrientation shows max stoop. In portrait, tv6
        // follows the usual mainView split.
        if (mainView && gpsView) {
            this.tv1.setText("" + p.getGpsSpeed());
            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }
            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }
            // Both branches show the distance in the main layouts, and landscape additionally
            // writes max stoop to its own view.
            if (!isLandscape) {
                if (p.getLat() != 0 && p.getLon() != 0) {
                    printDistancia(s.getDistancia(), s.getFormato());
                } else {
                    this.tv6.setText("- - -");
                    if (this.tv6h != null) {
                        this.tv6h.setText(this.tv6.getText());
                    }
                }
            } else {
                if (p.getLat() != 0 && p.getLon() != 0) {
                    printDistancia(s.getDistancia(), s.getFormato());
                } else {
                    this.tv6.setText("- - -");
                    if (this.tv6h != null) {
                        this.tv6h.setText(this.tv6.getText());
                    }
                }
                // This view is assigned only by setLandscapeOrientation, which also sets
                // isLandscape, so this branch runs only after it.
                this.tv_max_stoop_value.setText("" + s.getMaxStoopNuevo());
            }
            this.imBattery.setImageResource(s.getimBattery());
            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        } else if (mainView && !gpsView) {
            this.tv1.setText(s.getAxisSpeedNuevo());
            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }

            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }

            if (!isLandscape) {
                if (p.getLat() != 0 && p.getLon() != 0) {
                    printDistancia(s.getDistancia(), s.getFormato());
                } else {
                    this.tv6.setText("- - -");
                    if (this.tv6h != null) {
                        this.tv6h.setText(this.tv6.getText());
                    }
                }
            } else {
                if (p.getLat() != 0 && p.getLon() != 0) {
                    printDistancia(s.getDistancia(), s.getFormato());
                } else {
                    this.tv6.setText("- - -");
                    if (this.tv6h != null) {
                        this.tv6h.setText(this.tv6.getText());
                    }
                }
                this.tv_max_stoop_value.setText("" + s.getMaxStoopNuevo());
            }
            this.imBattery.setImageResource(s.getimBattery());
            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        } else if (!mainView && gpsView) {
            this.tv1.setText("" + p.getGpsSpeed());

            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }
            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }

            // In portrait the secondary layout shows max stoop in tv6. In landscape, tv6 switches
            // to the distance and max stoop moves to the extra view.
            if (!isLandscape) {
                this.tv6.setText("" + s.getMaxStoopNuevo());
                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }
            } else {

                if (p.getLat() != 0 && p.getLon() != 0) {
                    printDistancia(s.getDistancia(), s.getFormato());
                } else {
                    this.tv6.setText("- - -");
                    if (this.tv6h != null) {
                        this.tv6h.setText(this.tv6.getText());
                    }
                }

                this.tv_max_stoop_value.setText("" + s.getMaxStoopNuevo());
            }

            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        } else if (!mainView && !gpsView) {
            this.tv1.setText(s.getAxisSpeedNuevo());
            this.tv4.setText("" + (p.getAltura() - s.getOffsetAltura()));
            if (this.tv4h != null) {
                this.tv4h.setText(this.tv4.getText());
            }
            if (!this.getAnguloParado()) {
                this.tv5.setText("" + (s.getMaxAltura() - s.getOffsetAltura()));
            }
            if (!isLandscape) {
                this.tv6.setText(s.getMaxStoopNuevo());
                if (this.tv6h != null) {
                    this.tv6h.setText(this.tv6.getText());
                }
            } else {
                if (p.getLat() != 0 && p.getLon() != 0) {
                    printDistancia(s.getDistancia(), s.getFormato());
                } else {
                    this.tv6.setText("- - -");
                    if (this.tv6h != null) {
                        this.tv6h.setText(this.tv6.getText());
                    }
                }


                this.tv_max_stoop_value.setText("" + s.getMaxStoopNuevo());
            }


            if (!this.isAngulo()) {
                this.tv3.setText("" + s.getMaxSpeed());
            }
        }


        // Needs the GPS views from the longer constructor, as in setDatosNuevo.
        this.tv_altura_gps.setText(String.valueOf(s.getAlturaIntGpsNuevo() - s.getOffsetGPS()));
        this.tv_vertspeed_gps.setText(s.getAxisSpeedGpsNuevo());
        this.tv_maxstoop_gps.setText(s.getMaxStoopGpsNuevo());
    }

    /**
     * Dibuja el tramo entre los dos primeros puntos con el color dado y actualiza la linea del GPS.
     */

    public void dibujarLineasSimulacionNuevo(LatLng[] puntos, int color, ArrayList<LatLng> comunes, GoogleMap mapa) {

        // Only an exactly (0, 0) first point is skipped, and either non-zero coordinate is enough
        // to draw. puntos must hold at least two entries.
        if (puntos[0].latitude != 0 || puntos[0].longitude != 0) {

            // Removes only the first (0, 0) entry, in place on the caller's list.
            comunes.remove(new LatLng(0.0, 0.0));

            // The GPS line is created once and then given the full updated list on each call.
            if (cetreroLine == null) {
                cetreroLine = mapa.addPolyline(new PolylineOptions().addAll(comunes).width(6).zIndex(2).color(Color.argb(204, 150, 62, 0)));
            } else {
                cetreroLine.setPoints(comunes);
            }

            // Each call adds a new two-point polyline and replaces the actualLine reference with
            // it. Earlier segments stay on the map as separate polylines. They disappear only when
            // the whole map is cleared, because this class keeps no reference to them.
            // color is used directly as the ARGB line colour.
            actualLine = mapa.addPolyline(new PolylineOptions().add(new LatLng(puntos[0].latitude, puntos[0].longitude), new LatLng(puntos[1].latitude, puntos[1].longitude)).width(6).zIndex(5).color(color));


        }
    }

    public void setLandscapeOrientation(TextView lower_label, TextView lower_units) {
        // Stores the landscape views and switches setDatosSimulacionNuevo to landscape output. No
        // method in the class sets isLandscape back to false.
        this.tv_max_stoop_value = lower_label;
        this.tv_max_stoop_unit = lower_units;
        isLandscape = true;
    }

}
