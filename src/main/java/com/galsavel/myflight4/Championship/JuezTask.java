/*
 * Scores a recorded flight in the background. It scans comma-separated telemetry frames for climbs
 * and dives, then combines the first of each with the caller's maximum height and top dive speed
 * into a point total. doInBackground walks the frames with the shared cursor posTr. When altitude
 * rises or falls by more than 10 against reference values, it hands the cursor to ascenso or
 * descenso, which advance it past the movement, may record a Movimiento and reset the baseline
 * primeraAltura. The scoring phase turns the first climb and first dive into value/points pairs
 * and text lines, and onPostExecute delivers them to whichever screen the constructor received.
 */
package com.galsavel.myflight4.Championship;

import android.location.Location;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight4.Backup.bdPunto;
import com.galsavel.myflight4.ChampionActivity;
import com.galsavel.myflight4.Grafica;

import io.realm.RealmList;

import java.util.ArrayList;

/**
 * Results are written on the background thread and only read in onPostExecute, which AsyncTask
 * runs on the UI thread after doInBackground returns.
 */
public class JuezTask extends AsyncTask {
    private ChampionActivity padre;
    private Grafica padreGrafica;
    /**
     * Set to 2 by the activity constructor and 1 by the chart constructor; onPostExecute picks its
     * callbacks from it.
     */
    private int destino;
    /**
     * One frame per element, fields separated by commas: field 4 holds the time as hhmmss, fields
     * 5 to 8 the position, and field 18 an altitude reading (also fields 23, 28 and 33 when a
     * frame has more than 36 fields).
     */
    private String[] vueloGuardado;
    /**
     * Indexed like vueloGuardado; a null entry leaves the service distance at 0.
     */
    private LatLng[] posCetrero;
    private final String TAG = "JuezTask";

    /**
     * Seconds since midnight of the first frame, handed to every Movimiento.
     */
    private int inicioVuelo;
    int alturaActual;
    private int alturaServ;
    private double anguloServ;
    /**
     * Taken from the caller (converted in the constructor when formato is 2) and scored directly;
     * no frame changes them.
     */
    private int picadoMax, alturaMax;
    private int inicioAsc, finAsc;
    private int inicioDesc, finDesc;
    /**
     * Subtracted from the service height before both the angle and the service-height scores.
     */
    private int offset;
    private double sumaP = 0;
    private ArrayList<String> bdpuntos = new ArrayList<>();


    private int formato;

    /**
     * Text lines in the order scoring adds them; only the activity receives them.
     */
    private ArrayList<String> puntos = new ArrayList<>();
    /**
     * Scoring reads only element 0 of each list, so later climbs and dives are listed but not
     * scored.
     */
    private ArrayList<Movimiento> ascensos = new ArrayList<>();
    private ArrayList<Movimiento> descensos = new ArrayList<>();
    /**
     * Each pair is [measured value, points]; pairs not reached by scoring stay {0,0}, and
     * pTotal[0] is always 0.
     */
    double[] pTotal = new double[]{0,0},
            pAltura = new double[]{0,0},
            pEsfuerzo = new double[]{0,0},
            pAngulo = new double[]{0,0},
            pServicio = new double[]{0,0},
            pPicado = new double[]{0,0};

    private double velocidadMediaAsc = 0, velocidadMediaDesc = 0;
    /**
     * alturaPrevia is the altitude 15 frames back (frame 0 during the first 15), relative to the
     * baseline; posTr is the frame cursor shared by doInBackground, ascenso and descenso, which
     * move it both forward and back.
     */
    int alturaPrevia, posTr = 0;
    /**
     * Baseline subtracted from every reading; set from frame 0, then reset by ascenso and
     * descenso.
     */
    private int primeraAltura;
    private float puntuacion = 0;
    /**
     * Holds the altitude of the frame just processed, so the next pass tests a dive against the
     * previous frame; it stays 0 until posTr reaches 2.
     */
    int alturaPreviaDesc = 0;
    /**
     * fin of the first dive minus inicio of the first climb; 0 unless both exist.
     */
    private int duracionVuelo = 0;


    /**
     * Copies the inputs for the activity target; the Realm times copied into bdpuntos are read
     * nowhere below.
     */
    public JuezTask(ChampionActivity padre, String[] vueloGuardado, LatLng[] cetreroPos, RealmList<bdPunto> bdP, int formato, int picadoMax, int alturaMax, int offset) {
        this.padre = padre;
        this.vueloGuardado = vueloGuardado;
        this.posCetrero = cetreroPos;
        this.formato = formato;
        this.picadoMax = picadoMax;
        this.alturaMax = alturaMax;
        this.offset = offset;
        this.destino = 2;
        for (int i=0; i<bdP.size(); i++){
            bdpuntos.add(bdP.get(i).getTiempo());
        }

        // Both maxima are rescaled and truncated to int, for example alturaMax 1000 gives 304 and
        // picadoMax 100 gives 160 (100 / 0.621371 = 160.93).
        if (this.formato == 2){
            this.alturaMax = (int) (alturaMax*0.3048);
            this.picadoMax = (int) (picadoMax/0.621371);
        }
    }

    /**
     * Same setup as the activity constructor, but the chart's callback receives only the total and
     * the duration.
     */
    public JuezTask(Grafica padreGrafica, String[] vueloGuardado, LatLng[] cetreroPos, RealmList<bdPunto> bdP, int formato, int picadoMax, int alturaMax, int offset){
        this.padreGrafica = padreGrafica;
        this.vueloGuardado = vueloGuardado;
        this.posCetrero = cetreroPos;
        this.formato = formato;
        this.picadoMax = picadoMax;
        this.alturaMax = alturaMax;
        this.offset = offset;
        this.destino = 1;
        for (int i=0; i<bdP.size(); i++){
            bdpuntos.add(bdP.get(i).getTiempo());
        }

        if (this.formato == 2){
            this.alturaMax = (int) (alturaMax*0.3048);
            this.picadoMax = (int) (picadoMax/0.621371);
        }
    }

    /**
     * Runs two phases, each inside its own catch-all: frame scanning, then scoring. A frame
     * missing a field or holding a non-numeric time or altitude ends the task with null, and
     * onPostExecute still reports whatever was scored, which is all zeros if scanning failed. The
     * return value is always null.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            boolean multipos = false;

            // The first frame alone decides whether the main loop averages four readings.
            String[] buffer_trama_recibida = vueloGuardado[0].split(",");
            if (buffer_trama_recibida.length > 36) {
                multipos = true;
            }
            int hora, minuto, segundo;
            // Field 4 is hhmmss, for example "143025" gives 14*3600 + 30*60 + 25 = 52225 seconds.
            hora = Integer.parseInt(vueloGuardado[0].split(",")[4].substring(0, 2));
            minuto = Integer.parseInt(vueloGuardado[0].split(",")[4].substring(2, 4));
            segundo = Integer.parseInt(vueloGuardado[0].split(",")[4].substring(4));

            inicioVuelo = (hora * 3600) + (minuto * 60) + segundo;

            primeraAltura = Integer.parseInt(buffer_trama_recibida[18]);

            // Frames with more than 36 fields carry four altitude readings, at fields 18, 23, 28
            // and 33. Each is sign-corrected (Movimiento.corrige) and they are averaged with
            // integer division, for example (10+11+11+11)/4 = 10.
            if (multipos) {
                primeraAltura = (Movimiento.corrige(buffer_trama_recibida[18]) +
                        Movimiento.corrige(buffer_trama_recibida[23]) +
                        Movimiento.corrige(buffer_trama_recibida[28]) +
                        Movimiento.corrige(buffer_trama_recibida[33])) / 4;
            }
            // Readings are 16-bit unsigned, so values above 32767 are mapped to negatives, for
            // example 65530 becomes -6.
            if (primeraAltura > 32767) primeraAltura = (65536 - primeraAltura) * -1;

            // The loop index is the shared posTr, so each ascenso or descenso call moves this loop
            // forward past the movement it scanned, or back to the frame that triggered it.
            for (posTr = 0; posTr < vueloGuardado.length; posTr++) {

                tramaActual = vueloGuardado[posTr].split(",");

                alturaActual = Integer.parseInt(tramaActual[18]);

                if (multipos) {
                    alturaActual = (Movimiento.corrige(tramaActual[18]) +
                            Movimiento.corrige(tramaActual[23]) +
                            Movimiento.corrige(tramaActual[28]) +
                            Movimiento.corrige(tramaActual[33])) / 4;
                }
                if (alturaActual > 32767) {
                    alturaActual = (65536 - alturaActual) * -1;
                }

                // Relative to the current baseline, which changes after every scanned movement.
                alturaActual = alturaActual - primeraAltura;

                // A climb is tested first: a gain of more than 10 over the altitude 15 frames back
                // starts ascenso, for example 25 now against 12 gives 13. Only otherwise is a drop
                // of more than 10 below the previous frame checked.
                if (alturaActual - alturaPrevia > 10) {
                    ascenso();
                } else if (alturaPreviaDesc - alturaActual > 10) {
                    descenso();
                }


                //alturaPrevia
                if (posTr<15){
                    // These references are computed after the tests, so they serve the next frame:
                    // during the first 15 frames the climb reference is frame 0, later it is posTr
                    // - 15, for example frame 25 when posTr is 40.
                    buffer_trama_recibida = vueloGuardado[0].split(",");

                    alturaPrevia = Integer.parseInt(buffer_trama_recibida[18]);

                    if (multipos) {
                        alturaPrevia = (Movimiento.corrige(buffer_trama_recibida[18]) +
                                Movimiento.corrige(buffer_trama_recibida[23]) +
                                Movimiento.corrige(buffer_trama_recibida[28]) +
                                Movimiento.corrige(buffer_trama_recibida[33])) / 4;
                    }
                    if (alturaPrevia > 32767) {
                        alturaPrevia = (65536 - alturaPrevia) * -1;
                    }
                    alturaPrevia = alturaPrevia - primeraAltura;
                }
                else {
                    buffer_trama_recibida = vueloGuardado[posTr - 15].split(",");

                    alturaPrevia = Integer.parseInt(buffer_trama_recibida[18]);

                    if (multipos) {
                        alturaPrevia = (Movimiento.corrige(buffer_trama_recibida[18]) +
                                Movimiento.corrige(buffer_trama_recibida[23]) +
                                Movimiento.corrige(buffer_trama_recibida[28]) +
                                Movimiento.corrige(buffer_trama_recibida[33])) / 4;
                    }
                    if (alturaPrevia > 32767) {
                        alturaPrevia = (65536 - alturaPrevia) * -1;
                    }
                    alturaPrevia = alturaPrevia - primeraAltura;
                }

                //alturaPreviaDescenso

                if (posTr > 1) {
                    // After a movement scan posTr can equal the array length; the catch then reads
                    // the last frame, and the loop's increment ends the scan.
                    try {
                        buffer_trama_recibida = vueloGuardado[posTr].split(",");
                    }
                    catch (ArrayIndexOutOfBoundsException e){
                        buffer_trama_recibida = vueloGuardado[vueloGuardado.length - 1].split(",");
                    }
                    alturaPreviaDesc = Integer.parseInt(buffer_trama_recibida[18]);

                    if (multipos) {
                        alturaPreviaDesc = (Movimiento.corrige(buffer_trama_recibida[18]) +
                                Movimiento.corrige(buffer_trama_recibida[23]) +
                                Movimiento.corrige(buffer_trama_recibida[28]) +
                                Movimiento.corrige(buffer_trama_recibida[33])) / 4;
                    }
                    if (alturaPreviaDesc > 32767) {
                        alturaPreviaDesc = (65536 - alturaPreviaDesc) * -1;
                    }
                    alturaPreviaDesc -= primeraAltura;
                }

            }
        }
        catch (Exception e){
            return null;
        }

        try {
            try {
                // If either list is empty, only the movement lines are listed. In that case both
                // averages and duracionVuelo stay 0, so the climb-rate score below is 0.
                velocidadMediaAsc = (descensos.get(0).getAlturaInicio() - ascensos.get(0).getAlturaInicio()) / ((descensos.get(0).getInicio() - ascensos.get(0).getInicio()) / 60.0);
                // The descent figure is the first dive's getVerticalMedia, labelled km/h below.
                velocidadMediaDesc = descensos.get(0).getVerticalMedia();
                for (int i = 0; i < ascensos.size(); i++) {
                    puntos.add(ascensos.get(i).toString());
                }
                for (int i = 0; i < descensos.size(); i++) {
                    puntos.add(descensos.get(i).toString());
                }
                puntos.add("Media ascenso: " + String.format("%.2f", velocidadMediaAsc) + " m/m");
                puntos.add("Media descenso: " + String.format("%.2f", velocidadMediaDesc) + " km/h");
                int iniVuelo = ascensos.get(0).inicio;
                int finVuelo = descensos.get(0).fin;
                duracionVuelo = finVuelo - iniVuelo;
            } catch (IndexOutOfBoundsException e) {
                for (int i = 0; i < ascensos.size(); i++) {
                    puntos.add(ascensos.get(i).toString());
                }
                for (int i = 0; i < descensos.size(); i++) {
                    puntos.add(descensos.get(i).toString());
                }
            }
            catch (ArithmeticException e) {
                for (int i = 0; i < ascensos.size(); i++) {
                    puntos.add(ascensos.get(i).toString());
                }
                for (int i = 0; i < descensos.size(); i++) {
                    puntos.add(descensos.get(i).toString());
                }
            }

            // pAltura[1] takes the running total, which equals this term only because nothing is
            // added before it; for example alturaMax 250 gives (250 - 100) * 0.1 = 15.0.
            if (alturaMax > 100) {
                puntuacion += (alturaMax - 100) * 0.1;
                puntos.add("Altura Maxima: " + alturaMax);
                puntos.add("Puntos por alturaMaxima:" + String.format("%.2f", ((alturaMax - 100) * 0.1)));
                pAltura[0] = alturaMax;
                pAltura[1] = puntuacion;
            } else {
                puntos.add("Altura Maxima: " + alturaMax);
                puntos.add("Puntos por alturaMaxima:0");
                pAltura[0] = alturaMax;
                pAltura[1] = 0;
            }

            // Each unit of climb rate between 25 and 69 earns 0.22 and each unit above 69 earns
            // 0.26, for example 80 gives 44 * 0.22 + 11 * 0.26 = 9.68 + 2.86 = 12.54, and 40 gives
            // 15 * 0.22 = 3.30. Inside this branch neither term is negative, so the clamps leave
            // them unchanged.
            if (velocidadMediaAsc > 25) {
                sumaP = ((velocidadMediaAsc - 25) - ((velocidadMediaAsc - 69) < 0 ? 0 : (velocidadMediaAsc - 69))) * 0.22;
                if (sumaP < 0) sumaP = 0;
                puntuacion += sumaP;

                sumaP = ((velocidadMediaAsc - 69) < 0 ? 0 : (velocidadMediaAsc - 69)) * 0.26;
                if (sumaP < 0) sumaP = 0;
                puntuacion += sumaP;

                puntos.add("Velocidad media Ascenso: " + velocidadMediaAsc);
                // The label and pEsfuerzo recompute the same two terms that were added to
                // puntuacion.
                puntos.add("Puntos por Velocidad media Ascenso:" + String.format("%.2f", (((velocidadMediaAsc - 25) - ((velocidadMediaAsc - 69) < 0 ? 0 : (velocidadMediaAsc - 69))) * 0.22) + (((velocidadMediaAsc - 69) < 0 ? 0 : (velocidadMediaAsc - 69)) * 0.26)));
                pEsfuerzo[0] = velocidadMediaAsc;
                pEsfuerzo[1] = (((velocidadMediaAsc - 25) - ((velocidadMediaAsc - 69) < 0 ? 0 : (velocidadMediaAsc - 69))) * 0.22) + (((velocidadMediaAsc - 69) < 0 ? 0 : (velocidadMediaAsc - 69)) * 0.26);
            } else {
                puntos.add("Velocidad media Ascenso: " + velocidadMediaAsc);
                puntos.add("Puntos por Velocidad media Ascenso:" + String.format("%.2f", 0.0));
                pEsfuerzo[0] = velocidadMediaAsc;
                pEsfuerzo[1] = 0;
            }


            // Angle, service height and dive points need a recorded dive, which descenso only
            // records after a climb; otherwise those pairs stay {0,0}.
            if (!descensos.isEmpty()) {

                //angulo de vuelo
                Location ubPadre = new Location("");
                // The bird's position comes from fields 5 to 8 of the frame where the first dive
                // starts, and the handler's from posCetrero at that same index.
                Location ubLoro = new Location("");
                double latAve, lonAve;
                float distancia = 0;
                latAve = setLat(vueloGuardado[descensos.get(0).getInicio()].split(",")[5], vueloGuardado[descensos.get(0).getInicio()].split(",")[6]);
                lonAve = setLon(vueloGuardado[descensos.get(0).getInicio()].split(",")[7], vueloGuardado[descensos.get(0).getInicio()].split(",")[8]);

                // Service height is the first dive's stored starting height, not a value read here
                // from the frame.
                alturaServ = descensos.get(0).alturaInicio;
                LatLng cetrero = posCetrero[descensos.get(0).getInicio()];

                LatLng ave = new LatLng(latAve, lonAve);

                if (cetrero != null) {
                    ubPadre.setLatitude(cetrero.latitude);
                    ubPadre.setLongitude(cetrero.longitude);
                }

                ubLoro.setLatitude(ave.latitude);
                ubLoro.setLongitude(ave.longitude);

                // Location.distanceTo gives metres; with no handler position distancia stays 0, so
                // a positive height yields atan of infinity, 90 degrees.
                if (cetrero != null) distancia = ubPadre.distanceTo(ubLoro);
                anguloServ = getAngleVuelo(distancia, alturaServ - offset);

                puntos.add("Angulo de servicio: " + String.format("%.2f", anguloServ));

                // For example 45 degrees gives (45 - 40) * 0.2 = 1.0, and 90 degrees gives 10.0.
                if (anguloServ > 40) {
                    sumaP = (anguloServ - 40) * 0.2;
                    if (sumaP < 0) sumaP = 0;
                    puntuacion += sumaP;
                    puntos.add("Puntuacion por angulo de servicio: " + String.format("%.2f", (anguloServ - 40) * 0.2));
                    pAngulo[0] = anguloServ;
                    pAngulo[1] = (anguloServ - 40) * 0.2;
                } else {
                    puntos.add("Puntuacion por angulo de servicio: 0");
                    pAngulo[0] = anguloServ;
                    pAngulo[1] = 0;
                }

                //altura de servicio
                puntos.add("Altura de servicio: " + (alturaServ - offset));

                // Integer division floors the excess to whole steps of 5 before scaling, and a
                // fixed 6.06 is added on top; for example 227 gives 127 / 5 = 25, 25 * 0.3 = 7.5,
                // plus 6.06 is 13.56.
                if (alturaServ - offset > 100) {
                    sumaP = ((alturaServ - offset - 100) / 5) * 0.3;
                    if (sumaP < 0. ) sumaP = 0;
                    puntuacion += sumaP;
                    puntuacion += 6.06;
                    puntos.add("Puntuacion por altura de servicio: " + String.format("%.2f", (sumaP+6.06)));
                    pServicio[0] = alturaServ - offset;
                    pServicio[1] = sumaP+6.06;
                } else {
                    puntos.add("Puntuacion por altura de servicio: 0");
                    pServicio[0] = alturaServ - offset;
                    pServicio[1] = 0;
                }


                //picado max
                puntos.add("Velocidad de picado Max: " + picadoMax);

                // Integer division again: 175 gives 75 / 20 = 3 points, and anything up to 119
                // gives 0.
                if (picadoMax > 100) {
                    sumaP = (picadoMax - 100) / 20;
                    if (sumaP < 0) sumaP = 0;
                    puntuacion += sumaP;
                    puntos.add("Puntuacion por picado Max: " + ((picadoMax - 100) / 20));
                    pPicado[0] = picadoMax;
                    pPicado[1] = ((picadoMax - 100) / 20);
                } else {
                    puntos.add("Puntuacion por picado Max: 0");
                    pPicado[0] = picadoMax;
                    pPicado[1] = 0;
                }
            }

            puntos.add("Puntuacion final:" + String.format("%.2f", puntuacion));
            pTotal[0] = 0;
            pTotal[1] = puntuacion;
        }
        catch (Exception e){
            return null;
        }

        return null;
    }

    /**
     * Split fields of the frame being examined, shared by the main loop and both scanners.
     */
    private String[] tramaActual;

    /**
     * AsyncTask calls this on the UI thread after doInBackground, including after its early null
     * returns.
     */
    @Override
    protected void onPostExecute(Object o) {

        // The activity gets every pair, the duration and then the text lines; the chart gets only
        // the total and the duration.
        if (destino == 2) padre.mostrarResultado(pTotal, pAltura, pEsfuerzo, pAngulo, pServicio, pPicado, duracionVuelo);
        else padreGrafica.setPuntuacion(puntuacion, duracionVuelo);
        if (destino == 2) padre.configAdapter(puntos);


        super.onPostExecute(o);
    }


    /**
     * Steps back one frame so the climb starts just before the triggering frame, takes that frame
     * as the new baseline and advances posTr until the climb flattens or data ends. The climb is
     * recorded only if its net gain exceeds 10; the baseline then moves to the frame after the
     * end. Otherwise posTr returns to the triggering frame and the baseline keeps the start
     * frame's altitude.
     */
    private void ascenso () throws Exception {
        boolean bAscenso = false;

        String[] buffer_trama_recibida;
        boolean multipos = false;

        posTr--;
        buffer_trama_recibida = vueloGuardado[posTr].split(",");
        // The mode is decided again from the start frame, not taken from the main loop.
        if (buffer_trama_recibida.length > 36) {
            multipos = true;
        }

        primeraAltura = Integer.parseInt(buffer_trama_recibida[18]);

        if (multipos) {
            primeraAltura = (Movimiento.corrige(buffer_trama_recibida[18]) +
                    Movimiento.corrige(buffer_trama_recibida[23]) +
                    Movimiento.corrige(buffer_trama_recibida[28]) +
                    Movimiento.corrige(buffer_trama_recibida[33])) / 4;
        }
        if (primeraAltura > 32767) primeraAltura = (65536 - primeraAltura) * -1;

        inicioAsc = posTr;

        do {
            tramaActual = vueloGuardado[posTr].split(",");

            alturaActual = Integer.parseInt(tramaActual[18]);

            if (multipos) {
                alturaActual = (Movimiento.corrige(tramaActual[18]) +
                        Movimiento.corrige(tramaActual[23]) +
                        Movimiento.corrige(tramaActual[28]) +
                        Movimiento.corrige(tramaActual[33])) / 4;
            }
            if (alturaActual > 32767) alturaActual = (65536 - alturaActual) * -1;

            alturaActual = alturaActual - primeraAltura;

            // The end test waits for more than 15 frames, so a climb covers at least frames
            // inicioAsc to inicioAsc + 16 unless data runs out.
            if (posTr - inicioAsc > 15) {
                // Ends once the gain over alturaPrevia is under 6, for example 70 against 66. On
                // the first test alturaPrevia still holds the main loop's value; afterwards it is
                // the frame 16 back, loaded on the previous pass.
                if (alturaActual - alturaPrevia < 6) {
                    bAscenso = true;
                }


                if (posTr - inicioAsc < 15) {
                    buffer_trama_recibida = vueloGuardado[inicioAsc].split(",");

                    alturaPrevia = Integer.parseInt(buffer_trama_recibida[18]);

                    if (multipos) {
                        alturaPrevia = (Movimiento.corrige(buffer_trama_recibida[18]) +
                                Movimiento.corrige(buffer_trama_recibida[23]) +
                                Movimiento.corrige(buffer_trama_recibida[28]) +
                                Movimiento.corrige(buffer_trama_recibida[33])) / 4;
                    }
                    if (alturaPrevia > 32767) {
                        alturaPrevia = (65536 - alturaPrevia) * -1;
                    }
                    alturaPrevia = alturaPrevia - primeraAltura;
                } else {
                    // Loads the frame 15 behind the current one, which the next pass compares
                    // against.
                    buffer_trama_recibida = vueloGuardado[posTr - 15].split(",");

                    alturaPrevia = Integer.parseInt(buffer_trama_recibida[18]);

                    if (multipos) {
                        alturaPrevia = (Movimiento.corrige(buffer_trama_recibida[18]) +
                                Movimiento.corrige(buffer_trama_recibida[23]) +
                                Movimiento.corrige(buffer_trama_recibida[28]) +
                                Movimiento.corrige(buffer_trama_recibida[33])) / 4;
                    }
                    if (alturaPrevia > 32767) {
                        alturaPrevia = (65536 - alturaPrevia) * -1;
                    }
                    alturaPrevia = alturaPrevia - primeraAltura;

                }
            }

            // The frame that ended the climb is included, so the loop exits with posTr one past
            // it.
            posTr++;
        }
        while (bAscenso == false && posTr < vueloGuardado.length);

        finAsc = posTr - 1;

        // Start and end heights are rebuilt from the raw fields, each folded from 16 bits and
        // averaged without Movimiento.corrige; with a single reading field 18 counts four times,
        // so the average is that reading.
        buffer_trama_recibida = vueloGuardado[inicioAsc].split(",");
        int altura1, altura2, altura3, altura4, alturaInicio;
        altura1 = Integer.parseInt(buffer_trama_recibida[18]);
        altura2 = Integer.parseInt(multipos ? buffer_trama_recibida[23] : buffer_trama_recibida[18]);
        altura3 = Integer.parseInt(multipos ? buffer_trama_recibida[28] : buffer_trama_recibida[18]);
        altura4 = Integer.parseInt(multipos ? buffer_trama_recibida[33] : buffer_trama_recibida[18]);
        if (altura1 > 32767) altura1 = (65536 - altura1) * -1;
        if (altura2 > 32767) altura2 = (65536 - altura2) * -1;
        if (altura3 > 32767) altura3 = (65536 - altura3) * -1;
        if (altura4 > 32767) altura4 = (65536 - altura4) * -1;
        alturaInicio = (altura1 + altura2 + altura3 + altura4) / 4;

        buffer_trama_recibida = vueloGuardado[finAsc].split(",");
        int alturaFinal;
        altura1 = Integer.parseInt(buffer_trama_recibida[18]);
        altura2 = Integer.parseInt(multipos ? buffer_trama_recibida[23] : buffer_trama_recibida[18]);
        altura3 = Integer.parseInt(multipos ? buffer_trama_recibida[28] : buffer_trama_recibida[18]);
        altura4 = Integer.parseInt(multipos ? buffer_trama_recibida[33] : buffer_trama_recibida[18]);
        if (altura1 > 32767) altura1 = (65536 - altura1) * -1;
        if (altura2 > 32767) altura2 = (65536 - altura2) * -1;
        if (altura3 > 32767) altura3 = (65536 - altura3) * -1;
        if (altura4 > 32767) altura4 = (65536 - altura4) * -1;
        alturaFinal = (altura1 + altura2 + altura3 + altura4) / 4;

        // Net gain must exceed 10, for example 50 to 58 is rejected.
        if (alturaFinal - alturaInicio > 10) {
            ascensos.add(new Movimiento(1, vueloGuardado[inicioAsc], vueloGuardado[finAsc], inicioAsc, finAsc, inicioVuelo));
            try {


                // posTr is now the frame after finAsc; at the end of the data the index throws and
                // the baseline stays at the climb's start.
                buffer_trama_recibida = vueloGuardado[posTr].split(",");

                altura1 = Integer.parseInt(buffer_trama_recibida[18]);
                altura2 = (multipos ? Integer.parseInt(buffer_trama_recibida[23]) : Integer.parseInt(buffer_trama_recibida[18]));
                altura3 = (multipos ? Integer.parseInt(buffer_trama_recibida[28]) : Integer.parseInt(buffer_trama_recibida[18]));
                altura4 = Integer.parseInt(multipos ? buffer_trama_recibida[33] : buffer_trama_recibida[18]);
                if (altura1 > 32767) altura1 = (65536 - altura1) * -1;
                if (altura2 > 32767) altura2 = (65536 - altura2) * -1;
                if (altura3 > 32767) altura3 = (65536 - altura3) * -1;
                if (altura4 > 32767) altura4 = (65536 - altura4) * -1;
                primeraAltura = (altura1 + altura2 + altura3 + altura4) / 4;

            }
            catch (ArrayIndexOutOfBoundsException e){
            }
        }
        else{
            // The main loop then recomputes references for the triggering frame and continues from
            // the next one.
            posTr = inicioAsc + 1;
        }
    }


    /**
     * Mirrors ascenso for a drop: it starts one frame before the trigger, rebases on it and
     * continues while each frame sits at least 10 below the frame two positions back. The dive is
     * recorded only if the net drop exceeds 10 and a climb already exists; then the baseline moves
     * to the frame after the end, otherwise posTr returns to the triggering frame.
     */
    private void descenso () throws Exception {
        boolean bDescenso = false;

        String[] buffer_trama_recibida;
        boolean multipos = false;

        posTr--;
        buffer_trama_recibida = vueloGuardado[posTr].split(",");
        if (buffer_trama_recibida.length > 36) {
            multipos = true;
        }

        primeraAltura = Integer.parseInt(buffer_trama_recibida[18]);

        if (multipos) {
            primeraAltura = (Movimiento.corrige(buffer_trama_recibida[18]) +
                    Movimiento.corrige(buffer_trama_recibida[23]) +
                    Movimiento.corrige(buffer_trama_recibida[28]) +
                    Movimiento.corrige(buffer_trama_recibida[33])) / 4;
        }

        if (primeraAltura > 32767) primeraAltura = (65536 - primeraAltura) * -1;
            inicioDesc = posTr;

        do {
            tramaActual = vueloGuardado[posTr].split(",");
            alturaActual = Integer.parseInt(tramaActual[18]);
            if (multipos) {
                alturaActual = (Movimiento.corrige(tramaActual[18]) +
                        Movimiento.corrige(tramaActual[23]) +
                        Movimiento.corrige(tramaActual[28]) +
                        Movimiento.corrige(tramaActual[33])) / 4;
            }
            if (alturaActual > 32767) alturaActual = (65536 - alturaActual) * -1;

            alturaActual = alturaActual - primeraAltura;

            // The first test comes at inicioDesc + 2, so a dive covers at least three frames; that
            // first test still uses the value left by the main loop.
            if (posTr - inicioDesc > 1) {
                // For example -30 against -15 gives -15, so the dive continues, while -20 against
                // -15 gives -5, which is above -10 and ends it.
                if (alturaActual - alturaPreviaDesc > -10) {
                    bDescenso = true;
                }

                // Loads the previous frame after the test, so the next pass compares against two
                // frames back.
                buffer_trama_recibida = vueloGuardado[posTr - 1].split(",");

                alturaPreviaDesc = Integer.parseInt(buffer_trama_recibida[18]);

                if (multipos) {
                    alturaPreviaDesc = (Movimiento.corrige(buffer_trama_recibida[18]) +
                            Movimiento.corrige(buffer_trama_recibida[23]) +
                            Movimiento.corrige(buffer_trama_recibida[28]) +
                            Movimiento.corrige(buffer_trama_recibida[33])) / 4;
                }
                if (alturaPreviaDesc > 32767)
                    alturaPreviaDesc = (65536 - alturaPreviaDesc) * -1;
                alturaPreviaDesc = alturaPreviaDesc -primeraAltura;
            }

            posTr++;

        }
        while (bDescenso == false && posTr < vueloGuardado.length);

        finDesc = posTr - 1;

        buffer_trama_recibida = vueloGuardado[inicioDesc].split(",");
        int altura1, altura2, altura3, altura4, alturaInicio;
        altura1 = Integer.parseInt(buffer_trama_recibida[18]);
        altura2 = Integer.parseInt(multipos ? buffer_trama_recibida[23] : buffer_trama_recibida[18]);
        altura3 = Integer.parseInt(multipos ? buffer_trama_recibida[28] : buffer_trama_recibida[18]);
        altura4 = Integer.parseInt(multipos ? buffer_trama_recibida[33] : buffer_trama_recibida[18]);
        if (altura1 > 32767) altura1 = (65536 - altura1) * -1;
        if (altura2 > 32767) altura2 = (65536 - altura2) * -1;
        if (altura3 > 32767) altura3 = (65536 - altura3) * -1;
        if (altura4 > 32767) altura4 = (65536 - altura4) * -1;
        alturaInicio = (altura1 + altura2 + altura3 + altura4) / 4;

        buffer_trama_recibida = vueloGuardado[finDesc].split(",");
        int alturaFinal;
        altura1 = Integer.parseInt(buffer_trama_recibida[18]);
        altura2 = Integer.parseInt(multipos ? buffer_trama_recibida[23] : buffer_trama_recibida[18]);
        altura3 = Integer.parseInt(multipos ? buffer_trama_recibida[28] : buffer_trama_recibida[18]);
        altura4 = Integer.parseInt(multipos ? buffer_trama_recibida[33] : buffer_trama_recibida[18]);
        if (altura1 > 32767) altura1 = (65536 - altura1) * -1;
        if (altura2 > 32767) altura2 = (65536 - altura2) * -1;
        if (altura3 > 32767) altura3 = (65536 - altura3) * -1;
        if (altura4 > 32767) altura4 = (65536 - altura4) * -1;
        alturaFinal = (altura1 + altura2 + altura3 + altura4) / 4;

        // A dive before any recorded climb is discarded and the cursor rewinds.
        if (alturaInicio - alturaFinal > 10 && !ascensos.isEmpty()) {

            descensos.add(new Movimiento(2, vueloGuardado[inicioDesc], vueloGuardado[finDesc], inicioDesc, finDesc, inicioVuelo));
            try {


                // Baseline moves to the frame after finDesc; at the end of the data it stays at
                // the dive's start.
                buffer_trama_recibida = vueloGuardado[posTr].split(",");

                altura1 = Integer.parseInt(buffer_trama_recibida[18]);
                altura2 = (multipos ? Integer.parseInt(buffer_trama_recibida[23]) : Integer.parseInt(buffer_trama_recibida[18]));
                altura3 = (multipos ? Integer.parseInt(buffer_trama_recibida[28]) : Integer.parseInt(buffer_trama_recibida[18]));
                altura4 = Integer.parseInt(multipos ? buffer_trama_recibida[33] : buffer_trama_recibida[18]);
                if (altura1 > 32767) altura1 = (65536 - altura1) * -1;
                if (altura2 > 32767) altura2 = (65536 - altura2) * -1;
                if (altura3 > 32767) altura3 = (65536 - altura3) * -1;
                if (altura4 > 32767) altura4 = (65536 - altura4) * -1;
                primeraAltura = (altura1 + altura2 + altura3 + altura4) / 4;

            }
            catch (ArrayIndexOutOfBoundsException e){
            }

        }
        else{
            posTr = inicioDesc + 1;
        }
    }

    /**
     * A 9-character value is two degree digits followed by minutes, for example "4025.1234" gives
     * 40 + 25.1234 / 60, about 40.41872. Any other length returns 0.0, and a non-numeric part
     * turns the value into 0. The sum is kept as a float and passed through its string form, so
     * the double carries only float precision.
     */
    public double setLat (String valor, String dir){
        double result = 0.0f;

        if (valor.length() == 9) {
            String grados = valor.substring(0, 2);
            String minutos = valor.substring(2, valor.length());
            Float transformar;
            try {
                transformar = Float.parseFloat(minutos) / 60;
                transformar = Float.parseFloat(grados) + transformar;
            }
            catch (NumberFormatException e){
                transformar = 0.0f;
            }
            String transformar_string;
            // Only an exact "S" makes the value negative; any other direction counts as positive.
            if (dir.contentEquals("S")) {
                transformar_string = (Float.valueOf(transformar * -1).toString());
                result = Double.valueOf(transformar_string);
            }
            else {
                transformar_string = transformar.toString();
                result = Double.valueOf(transformar_string);
            }
        }
        return result;
    }

    /**
     * Same as setLat, but with 10 characters and three degree digits, for example "00342.5000"
     * gives 3 + 42.5 / 60, about 3.70833; only "W" makes it negative.
     */
    public double setLon (String valor, String dir){
        double result = 0.0f;

        if (valor.length() == 10) {
            String grados = valor.substring(0, 3);
            String minutos = valor.substring(3, valor.length());
            Float transformar;
            try {
                transformar = Float.parseFloat(minutos) / 60;
                transformar = Float.parseFloat(grados) + transformar;
            }
            catch (NumberFormatException e){
                transformar = 0.0f;
            }
            String transformar_string;
            if (dir.contentEquals("W")) {
                transformar_string = (Float.valueOf(transformar * -1).toString());
                result = Double.valueOf(transformar_string);
            }
            else {
                transformar_string = transformar.toString();
                result = Double.valueOf(transformar_string);
            }
        }
        return result;
    }

    /**
     * Elevation angle in degrees, atan(height / distance): 100 over 100 gives 45. A distance of 0
     * gives 90 for a positive height, -90 for a negative one and NaN for a height of 0.
     */
    public double getAngleVuelo(float distancia, int alturavuelo) {

        return Math.toDegrees(Math.atan((double)(alturavuelo) / distancia));
    }

}
