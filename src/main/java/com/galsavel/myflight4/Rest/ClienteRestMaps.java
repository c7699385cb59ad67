/*
 * Fetches the ground elevation at one coordinate from the Google Maps Elevation web service on a
 * background thread and hands it back to the screen that started the task. Each constructor stores
 * the caller, the coordinate and a mode number. doInBackground parses the JSON reply into altura,
 * then onPostExecute, on the UI thread, switches on modo to call back into the Grafica screen or,
 * in backup mode, to copy the value into offset. Live mode does nothing with the result; a failed
 * request leaves altura at 0.
 */
package com.galsavel.myflight4.Rest;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight4.BackupActivity;
import com.galsavel.myflight4.Grafica;
import com.galsavel.myflight4.LiveMode;
import com.galsavel.myflight4.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClienteRestMaps extends AsyncTask<Void, Void, Void> {

    private final String TAG = "ClienteRestMaps";

    /**
     * Set to the localized no-service text only after a connection timeout in modes 1, 2 or 3;
     * stays empty otherwise.
     */
    String mensaje = "";
    /**
     * Elevation rounded toward zero plus 2, or 0 when the request fails or the reply has no OK
     * status.
     */
    int altura = 0;

    /**
     * Each constructor fills exactly one of these three parent references; the other two stay
     * null.
     */
    LiveMode padreLiveMode;
    Grafica padreGrafica;
    BackupActivity padreBackupActivity;

    double latitud = 0;
    double longitud = 0;

    int modo;

    boolean backupPreparado = false;

    /**
     * Holds -9999 until a backup-mode task finishes, then takes altura.
     */
    int offset = -9999;


    // 0 -> Nuevo KML
    // 1 -> Editar
    // 2 -> Live
    // 3 -> Backup
    //10 -> Enviar KML

    public ClienteRestMaps() {
    }

    /**
     * Edit mode (1): on completion calls padreGrafica.showEdit with the elevation.
     */
    public ClienteRestMaps (Grafica padre, double latitud, double longitud){
        System.out.println(TAG+" --> "+ TAG +"() 1");
        this.padreGrafica = padre;
        this.latitud = latitud;
        this.longitud = longitud;
        this.modo = 1;
    }

    /**
     * nuevo true gives mode 0, which opens the map; false gives mode 10, which sends the KML, both
     * with the fetched elevation.
     */
    public ClienteRestMaps (Grafica padre, double latitud, double longitud, boolean nuevo){
        System.out.println(TAG+" --> "+ TAG +"() 2");
        this.padreGrafica = padre;
        this.latitud = latitud;
        this.longitud = longitud;

        if(nuevo) {
            this.modo = 0;
        }
        else{
            this.modo = 10;
        }
    }

    public ClienteRestMaps (LiveMode padre, LatLng latilong){
        System.out.println(TAG+" --> "+ TAG +"() 3");
        this.padreLiveMode = padre;
        this.latitud = latilong.latitude;
        this.longitud = latilong.longitude;
        this.modo = 2;
    }

    public ClienteRestMaps (BackupActivity padre, LatLng latilong){
        System.out.println(TAG+" --> "+ TAG +"() 4");
        this.padreBackupActivity = padre;
        this.latitud = latilong.latitude;
        this.longitud = latilong.longitude;
        this.modo = 3;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        System.out.println(TAG+" --> onProgressUpdate()");
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        System.out.println(TAG+" --> " + "onPostExecute()");

        // Runs on the UI thread after doInBackground returns, so the parent's UI methods can be
        // called here.
        switch (modo) {

            case 0:
                padreGrafica.abrirMapa(altura);
                break;

            case 1:
                padreGrafica.showEdit(altura);
                break;

            case 2:
                break;

            case 3:
                offset = altura;
                break;

            case 10:
                padreGrafica.sendKml(altura);
                break;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        System.out.println(TAG+" --> " + "doInBackground()");

        try {

            // The first non-null parent is passed to ServerUrl.of together with the query; the
            // coordinates use Java's default double text, e.g. 40.4168 and -3.7038 become
            // locations=40.4168,-3.7038.
            URL url = new URL(ServerUrl.of(padreGrafica != null ? padreGrafica : padreLiveMode != null ? padreLiveMode : padreBackupActivity, "https://maps.googleapis.com/maps/api/elevation/json?locations=" + latitud + "," + longitud + "&key=" + "YOUR_API_KEY"));

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder result = new StringBuilder();
            String line;
            // readLine drops the line breaks, which the JSON parser does not need.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

            JSONObject jsoncompleto = new JSONObject(result.toString());

            if (jsoncompleto.has("status")) {

                if (jsoncompleto.getString("status").equals("OK")) {

                    if (jsoncompleto.has("results")) {

                        JSONArray array = jsoncompleto.getJSONArray("results");

                        // Only the first result is read because a single location is requested;
                        // the int cast truncates toward zero, e.g. 657.9 becomes 657 and then 659,
                        // and -3.7 becomes -3 and then -1.
                        altura = (int) array.getJSONObject(0).getDouble("elevation");
                        altura = altura + 2;
                    }
                }
            }


        } catch (Exception e) {

            // Only an exception whose message is exactly this text sets mensaje; any other
            // failure, such as a parse error, is swallowed and altura keeps its value.
            if ("Connection timed out".equals(e.getMessage())) {

                switch (modo) {
                    case 0:

                        break;

                    case 1:
                        mensaje = padreGrafica.getResources().getString(R.string.noService);
                        break;

                    case 2:
                        // Unlike cases 1 and 3, the live parent is checked, so a null LiveMode
                        // cannot throw from inside the catch block.
                        if (padreLiveMode != null)
                            mensaje = padreLiveMode.getResources().getString(R.string.noService);
                        break;

                    case 3:
                        mensaje = padreBackupActivity.getResources().getString(R.string.noService);
                        break;
                }

            }

        }
        return null;
    }
}
