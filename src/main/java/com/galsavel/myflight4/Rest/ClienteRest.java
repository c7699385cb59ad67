/*
 * Queries a server for one device (rtsid) and shows its positions, status readings and a
 * remaining-minutes countdown on the LiveMode screen. doInBackground reads the reply's "error",
 * "coordenadas", "comando", "tiempo" and "datos" sections by splitting each element's JSON text on
 * commas and colons. It therefore depends on field order, not field names, and if any step throws
 * it clears puntos and repeats the request once. onPostExecute shows either the message or the
 * data. When minutes remain, empezarOtraVez and calculoTiempo count down, sharing tiempoRestante
 * and stopping by cancelling the task.
 */
package com.galsavel.myflight4.Rest;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight4.Class.Vista;
import com.galsavel.myflight4.LiveMode;
import com.galsavel.myflight4.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields below are filled by doInBackground and read by onPostExecute. After that, the
 * countdown on the UI thread still changes tiempoRestante.
 */
public class ClienteRest extends AsyncTask<Void, Void, Void> {

    LiveMode padre;

    String username,organismo,password;
    /**
     * Text for the GPRS time label; it stays "TGSM" unless a "comando" section maps the device
     * command to TRACK, SAVE, SAVE+ or SLEEP.
     */
    String cmd ="TGSM";
    String mensaje = "";
    /**
     * Positions in the order the server sent them; onPostExecute passes the first entry separately
     * as the current one.
     */
    ArrayList<LatLng> puntos = new ArrayList<>();

    /**
     * Minutes left in the server's time window; 0 means there is none, and onPostExecute then
     * shows cmd instead of a countdown.
     */
    Long tiempoRestante;
    Vista vista;
    GoogleMap mapa;

    Float direccion;
    String velocidad;
    String altura;
    String fecha;
    String bateria;
    String celda;
    String modo_funcionamiento;
    String firmware;

    String tramas;
    String dias;
    String rtsid;

    /**
     * A username of "." is replaced by "movil". rtsid, tramas and dias go into the request path,
     * vista and mapa are only stored, and puntos is recreated so each task starts with no points.
     */
    public ClienteRest(boolean avisarUsuario, String organismo, String username, String password, String rtsid, String tramas, String dias, Vista vista, GoogleMap map, LiveMode padre) {

        this.organismo = organismo;
        if(username.equals("."))
            this.username = "movil";
        else
            this.username = username;
        this.password = password;
        this.rtsid = rtsid;
        this.vista = vista;
        this.mapa = map;
        this.padre = padre;

        tiempoRestante = new Long(0);

        this.tramas = tramas;
        this.dias = dias;

        puntos = new ArrayList<LatLng>();
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            // Six values are joined with "+" into the path in fixed order: organismo, username,
            // password, rtsid, dias, tramas.
            URL url = new URL(ServerUrl.of(padre, "https://api.tracking.example/v1/aplicacion/"+ organismo + "+" + username + "+" + password + "+" + rtsid + "+" + dias + "+" + tramas));

            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

            // The reply is concatenated without line breaks and parsed as one object; a body that
            // is not JSON throws and leads to the second attempt.
            JSONObject jsoncompleto = (new JSONObject(result.toString()));

            // Known codes pick a localized message, and -14 here selects the noCoordenadas text.
            // Unknown codes leave mensaje empty. Parsing continues either way, so the other
            // sections are still read.
            if (jsoncompleto.has("error")) {
                int error = Integer.parseInt(jsoncompleto.getString("error"));
                if (padre != null) {
                    switch (error) {
                        case -14:
                            mensaje = padre.getResources().getString(R.string.noCoordenadas);
                            break;
                        case -2:
                            mensaje = padre.getResources().getString(R.string.noID);
                            break;
                        case -1:
                            mensaje = padre.getResources().getString(R.string.noLogin);
                            break;
                        case -100:
                            mensaje = padre.getResources().getString(R.string.noBBDD);
                            break;
                    }
                }
            }

            if (jsoncompleto.has("coordenadas")) {

                // The value is fetched as text and parsed again, so it may arrive either as an
                // array or as a string holding one.
                JSONArray jsonCoordenadas = new JSONArray(jsoncompleto.getString("coordenadas"));

                for (int i = 0; i < jsonCoordenadas.length(); i++) {

                    String cadenaCompleta = jsonCoordenadas.get(i).toString();
                    String[] cadenaTemporal = cadenaCompleta.split(",");

                    // Positional parse: for an element whose text is
                    // {"k":1,"a":"40.5","b":"-3.7"}, splitting on commas gives {"k":1 then
                    // "a":"40.5" then "b":"-3.7"}. The part after the first colon of pieces 1 and
                    // 2, with quotes and braces removed, gives 40.5 and -3.7. A comma inside an
                    // earlier value would shift these positions.
                    String latitud = cadenaTemporal[1].split(":")[1];
                    latitud = latitud.replace("{", "");
                    latitud = latitud.replace("\"", "");
                    latitud = latitud.replace("}", "");

                    String longitud = cadenaTemporal[2].split(":")[1];
                    longitud = longitud.replace("{", "");
                    longitud = longitud.replace("\"", "");
                    longitud = longitud.replace("}", "");

                    puntos.add(new LatLng(Double.parseDouble(latitud), Double.parseDouble(longitud)));
                }
            }

            if (jsoncompleto.has("comando")) {

                // Only the first element is used, and its second and third fields are compared as
                // text.
                JSONArray jsonComandos = new JSONArray(jsoncompleto.getString("comando"));

                String cadenaCompleta = jsonComandos.get(0).toString();
                String[] cadenaTemporal = cadenaCompleta.split(",");

                String com0;
                // Only quotes are stripped here, so matching is on exact text, including the
                // trailing space in "SLEEP 2Min " and "SLEEP 1Min ".
                com0 = cadenaTemporal[1].split(":")[1].replace("\"", "");

                String com1  = cadenaTemporal[2].split(":")[1].replace("\"", "");

                // "SLEEP 2Min " gives TRACK. "SLEEP 1Min " gives SAVE when the next field is
                // APPSLEEP, and SAVE+ otherwise. Any other value gives SLEEP.
                if(com0.equals("SLEEP 2Min ")) {
                    cmd = "TRACK";
                } else  if (com0.equals("SLEEP 1Min ")) {
                    if(com1.equals("APPSLEEP")) {
                        cmd = "SAVE";
                    } else {
                        cmd = "SAVE+";
                    }
                } else {
                    cmd = "SLEEP";
                }
            }

            if (jsoncompleto.has("tiempo")) {

                // Read like "comando": first element only, fields 1 and 2 with braces and quotes
                // removed. Long.parseLong then requires whole numbers.
                JSONArray jsonTiempo = new JSONArray(jsoncompleto.getString("tiempo"));

                String cadenaCompleta = jsonTiempo.get(0).toString();
                String[] cadenaTemporal = cadenaCompleta.split(",");

                // t0: fin, t1: inicio (segundos)
                String t0 = cadenaTemporal[1].split(":")[1];
                t0 = t0.replace("{", "");
                t0 = t0.replace("\"", "");
                t0 = t0.replace("}", "");

                String t1 = cadenaTemporal[2].split(":")[1];
                t1 = t1.replace("{", "");
                t1 = t1.replace("\"", "");
                t1 = t1.replace("}", "");

                // The countdown is set only while the current time in seconds lies strictly
                // between t1 and t0; outside that window tiempoRestante keeps its value, 0 on a
                // fresh task.
                if((System.currentTimeMillis()/1000) < Long.parseLong(t0) && (System.currentTimeMillis()/1000) > Long.parseLong(t1)){

                    tiempoRestante = Long.parseLong(t0)-(System.currentTimeMillis()/1000);
                    // Integer division truncates: with now 1000, t0 1300 and t1 900 the result is
                    // 300 s, so 5 minutes; with t0 1359 it is 359 s, still 5.
                    tiempoRestante = tiempoRestante/60;
                }
            }

            if (jsoncompleto.has("datos")) {

                JSONArray jsonDatos = new JSONArray(jsoncompleto.getString("datos"));

                String cadenaCompleta = jsonDatos.get(0).toString();
                String[] cadenaTemporal = cadenaCompleta.split(",");

                // Field 1 is not split on ':'. After removing braces and quotes, its first 11
                // characters, counted from the start of the key, are dropped. A field of fewer
                // than 11 characters throws and sends control to the second attempt.
                String tiempo = cadenaTemporal[1].replace("{", "");
                tiempo = tiempo.replace("\"", "");
                tiempo = tiempo.replace("}", "");
                tiempo = tiempo.substring(11,tiempo.length());
                fecha = tiempo;

                // Fields 2 to 5 and 7 to 9 are read by position and field 6 is skipped, so each
                // element needs at least ten comma-separated fields; fewer throws
                // ArrayIndexOutOfBoundsException.
                String alt = cadenaTemporal[2].split(":")[1];
                alt = alt.replace("{", "");
                alt = alt.replace("\"", "");
                alt = alt.replace("}", "");
                altura = alt;

                String vel = cadenaTemporal[3];
                vel = vel.split(":")[1];
                vel = vel.replace("{", "");
                vel = vel.replace("\"", "");
                vel = vel.replace("}", "");
                velocidad = vel;

                String dir = cadenaTemporal[4];
                dir = dir.split(":")[1];
                dir = dir.replace("{", "");
                dir = dir.replace("\"", "");
                dir = dir.replace("}", "");
                // Direction is the only reading converted to a number, so a non-numeric value
                // throws after fecha, altura and velocidad were already set.
                direccion = Float.parseFloat(dir);

                String bat = cadenaTemporal[5];
                bat = bat.split(":")[1];
                bat = bat.replace("{", "");
                bat = bat.replace("\"", "");
                bat = bat.replace("}", "");
                bateria = bat;

                String cel = cadenaTemporal[7].split(":")[1];
                cel = cel.replace("{", "");
                cel = cel.replace("\"", "");
                cel = cel.replace("}", "");
                celda = cel;

                String mod_fun = cadenaTemporal[8].split(":")[1];
                mod_fun = mod_fun.replace("{", "");
                mod_fun = mod_fun.replace("\"", "");
                mod_fun = mod_fun.replace("}", "");
                modo_funcionamiento = mod_fun;

                String firm = cadenaTemporal[9].split(":")[1];
                firm = firm.replace("{", "");
                firm = firm.replace("\"", "");
                firm = firm.replace("}", "");
                firmware = firm;
            }

        }catch (Exception e) {
            // Reintento sin TLS
            try {
                puntos.clear(); // what the first attempt read before failing
                // Same request and parsing as the first attempt, through the base
                // HttpURLConnection type. Fields the first attempt set, such as fecha, cmd or
                // tiempoRestante, keep their values until this pass overwrites them.
                URL url = new URL(ServerUrl.of(padre, "https://api.tracking.example/v1/aplicacion/"+ organismo + "+" + username + "+" + password + "+" + rtsid + "+" + dias + "+" + tramas));

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                JSONObject jsoncompleto = (new JSONObject(result.toString()));

                if (jsoncompleto.has("error")) {
                    int error = Integer.parseInt(jsoncompleto.getString("error"));
                    if (padre != null) {
                        switch (error) {
                            case -14:
                                mensaje = padre.getResources().getString(R.string.noCoordenadas);
                                break;
                            case -2:
                                mensaje = padre.getResources().getString(R.string.noID);
                                break;
                            case -1:
                                mensaje = padre.getResources().getString(R.string.noLogin);
                                break;
                            case -100:
                                mensaje = padre.getResources().getString(R.string.noBBDD);
                                break;
                        }
                    }
                }

                if (jsoncompleto.has("coordenadas")) {

                    JSONArray jsonCoordenadas = new JSONArray(jsoncompleto.getString("coordenadas"));

                    for (int i = 0; i < jsonCoordenadas.length(); i++) {

                        String cadenaCompleta = jsonCoordenadas.get(i).toString();
                        String[] cadenaTemporal = cadenaCompleta.split(",");

                        String latitud = cadenaTemporal[1].split(":")[1];
                        latitud = latitud.replace("{", "");
                        latitud = latitud.replace("\"", "");
                        latitud = latitud.replace("}", "");

                        String longitud = cadenaTemporal[2].split(":")[1];
                        longitud = longitud.replace("{", "");
                        longitud = longitud.replace("\"", "");
                        longitud = longitud.replace("}", "");

                        puntos.add(new LatLng(Double.parseDouble(latitud), Double.parseDouble(longitud)));
                    }

                }

                if (jsoncompleto.has("comando")) {

                    JSONArray jsonComandos = new JSONArray(jsoncompleto.getString("comando"));
                    String cadenaCompleta = jsonComandos.get(0).toString();
                    String[] cadenaTemporal = cadenaCompleta.split(",");

                    String com0;
                    com0 = cadenaTemporal[1].split(":")[1].replace("\"", "");

                    String com1  = cadenaTemporal[2].split(":")[1].replace("\"", "");

                    if(com0.equals("SLEEP 2Min ")) {
                        cmd = "TRACK";
                    } else  if (com0.equals("SLEEP 1Min ")) {
                        if(com1.equals("APPSLEEP")) {
                            cmd = "SAVE";
                        } else {
                            cmd = "SAVE+";
                        }
                    } else {
                        cmd = "SLEEP";
                    }
                }

                if (jsoncompleto.has("tiempo")) {

                    JSONArray jsonTiempo = new JSONArray(jsoncompleto.getString("tiempo"));

                    String cadenaCompleta = jsonTiempo.get(0).toString();
                    String[] cadenaTemporal = cadenaCompleta.split(",");

                    String t0 = cadenaTemporal[1].split(":")[1];
                    t0 = t0.replace("{", "");
                    t0 = t0.replace("\"", "");
                    t0 = t0.replace("}", "");

                    String t1 = cadenaTemporal[2].split(":")[1];
                    t1 = t1.replace("{", "");
                    t1 = t1.replace("\"", "");
                    t1 = t1.replace("}", "");

                    if((System.currentTimeMillis()/1000) < Long.parseLong(t0) && (System.currentTimeMillis()/1000) > Long.parseLong(t1)){

                        tiempoRestante = Long.parseLong(t0)-(System.currentTimeMillis()/1000);
                        tiempoRestante = tiempoRestante/60;
                    }
                }

                if (jsoncompleto.has("datos")) {

                    JSONArray jsonDatos = new JSONArray(jsoncompleto.getString("datos"));

                    String cadenaCompleta = jsonDatos.get(0).toString();
                    String[] cadenaTemporal = cadenaCompleta.split(",");

                    String tiempo = cadenaTemporal[1].replace("{", "");
                    tiempo = tiempo.replace("\"", "");
                    tiempo = tiempo.replace("}", "");
                    tiempo = tiempo.substring(11,tiempo.length());
                    fecha = tiempo;

                    String alt = cadenaTemporal[2].split(":")[1];
                    alt = alt.replace("{", "");
                    alt = alt.replace("\"", "");
                    alt = alt.replace("}", "");
                    altura = alt;

                    String vel = cadenaTemporal[3].split(":")[1];
                    vel = vel.replace("{", "");
                    vel = vel.replace("\"", "");
                    vel = vel.replace("}", "");
                    velocidad = vel;

                    String dir = cadenaTemporal[4].split(":")[1];
                    dir = dir.replace("{", "");
                    dir = dir.replace("\"", "");
                    dir = dir.replace("}", "");
                    direccion = Float.parseFloat(dir);

                    String bat = cadenaTemporal[5].split(":")[1];
                    bat = bat.replace("{", "");
                    bat = bat.replace("\"", "");
                    bat = bat.replace("}", "");
                    bateria = bat;

                    String cel = cadenaTemporal[7].split(":")[1];
                    cel = cel.replace("{", "");
                    cel = cel.replace("\"", "");
                    cel = cel.replace("}", "");
                    celda = cel;

                    String mod_fun = cadenaTemporal[8].split(":")[1];
                    mod_fun = mod_fun.replace("{", "");
                    mod_fun = mod_fun.replace("\"", "");
                    mod_fun = mod_fun.replace("}", "");
                    modo_funcionamiento = mod_fun;

                    String firm = cadenaTemporal[9].split(":")[1];
                    firm = firm.replace("{", "");
                    firm = firm.replace("\"", "");
                    firm = firm.replace("}", "");
                    firmware = firm;
                }

            } catch (Exception ec){
                // The test reads e, the first attempt's exception, not ec. For any other failure
                // mensaje stays empty, and onPostExecute acts on whatever this second attempt
                // gathered before failing.
                if("Connection timed out".equals(e.getMessage()) && padre != null)
                    mensaje = padre.getResources().getString(R.string.noService);
            }

        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if(padre != null) {

            // A message takes priority: even when points were parsed, only the message and cmd are
            // shown.
            if(!mensaje.isEmpty()){
                padre.showMessage(mensaje);
                padre.getTiempoGprs().setText(cmd);
            } else {

                // With neither a message nor points, for example a reply with only "comando", no
                // data is shown and the time label keeps its previous text.
                if (!puntos.isEmpty()) {
                    if(!puntos.isEmpty()) {
                        // The first point is passed on its own as well as inside the full list,
                        // both in server order.
                        padre.showDatos(fecha, altura, velocidad, direccion, bateria, cmd, celda, modo_funcionamiento, firmware,  puntos.get(0), puntos);
                    } else {
                        padre.showMessage(padre.getResources().getString(R.string.noCoordenadas));
                        padre.getTiempoGprs().setText(cmd);
                    }

                    // The Long is unboxed for the comparison; a non-zero value shows the minutes
                    // at once, and the first countdown tick comes 60 seconds later.
                    if (tiempoRestante != 0) {
                        padre.getTiempoGprs().setText(tiempoRestante + " min.");

                        // Cuenta atrás de minuto en minuto
                        empezarOtraVez();

                    } else {
                        // With no active time window, the label shows the command name, for
                        // example "TRACK".
                        padre.getTiempoGprs().setText(cmd);
                    }

                }
            }

            // Icons and progress bars are reset in every branch, after the message or the data is
            // shown.
            padre.getImgDireccion().setImageResource(R.drawable.inteoff);
            padre.getImgDireccionh().setImageResource(R.drawable.inteoff);
            padre.getRestProgressBar().setVisibility(View.GONE);
            padre.getRestProgressBar2().setVisibility(View.GONE);

        }
    }

    /**
     * Schedules one tick per minute: a new Timer waits 60000 ms, then posts to the Handler, which
     * runs calculoTiempo and calls this method again to chain the next minute. The Handler binds
     * to the thread that calls this method; from onPostExecute that is the UI thread, so the label
     * updates run there.
     */
    public void empezarOtraVez(){
        // calculoTiempo cancels the task once the countdown is over: then no further minute.
        if (isCancelled()) return;

        final Handler handler = new Handler();

        Timer timer = new Timer(false);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        calculoTiempo();
                        empezarOtraVez();
                    }
                });
                // Each Timer serves a single tick and is cancelled right after posting, so its
                // background thread ends instead of lingering.
                timer.cancel();
            }};

        timer.schedule(timerTask, 60000);
    }

    /**
     * Trace for tiempoRestante 2: onPostExecute shows "2 min.", the ticks then show "1 min." and
     * "0 min." The third tick finds a value below 1, shows "TGSM" and cancels, so empezarOtraVez
     * schedules nothing more.
     */
    public void calculoTiempo(){
        if(tiempoRestante < 1){
            if(padre != null)
                padre.getTiempoGprs().setText("TGSM");
            // The task has already finished by now, so this interrupts no work; it only sets the
            // cancelled flag that empezarOtraVez checks.
            cancel(true);
        } else {
            tiempoRestante--;
            if(padre != null)
                padre.getTiempoGprs().setText(tiempoRestante+" min.");
        }
    }


}
