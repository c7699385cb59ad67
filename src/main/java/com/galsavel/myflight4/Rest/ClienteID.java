/*
 * Fetches, on a background thread, the list of ids for an organismo, username and password login,
 * and hands it to the LiveMode screen. doInBackground builds the request and reads the whole JSON
 * reply. It turns known error codes into a localized message and collects ids into idList, and if
 * anything throws it repeats the same request and parsing once. onPostExecute then runs on the UI
 * thread: it passes idList to padre.setAdaptador, resets the direction icons and progress bars,
 * and shows mensaje if one was set. The background step writes idList and mensaje, and the UI step
 * only reads them.
 */
package com.galsavel.myflight4.Rest;

import android.os.AsyncTask;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Consultas al servidor en AsyncTask
 */
public class ClienteID extends AsyncTask<Void, Void, Void> {

    /**
     * Screen that receives the results; every UI use is guarded by a null check, so with null the
     * request still runs but nothing is shown.
     */
    LiveMode padre;

    String username,organismo,password;
    String cmd ="TGSM";
    /**
     * Stays empty unless a known error code or a timeout is recognised; onPostExecute relies on
     * this emptiness to decide whether to show a message.
     */
    String mensaje = "";
    ArrayList<String> idList = new ArrayList<String>();

    Long tiempoRestante;
    Vista vista;
    GoogleMap mapa;

    Float direccion;
    String velocidad;
    String altura;
    String fecha;
    String bateria;
    String celda;

    String tramas;
    String dias;
    String rtsid;


    /**
     *Consultas del listado de ids
     */
    public ClienteID(boolean avisarUsuario, String organismo, String username, String password, LiveMode padre) {

        this.organismo = organismo;
        // A username of "." is sent as "movil", so ("A", ".", "c") requests A+movil+c.
        if(username.equals("."))
            this.username = "movil";
        else
            this.username = username;
        this.password = password;
        this.padre = padre;

        tiempoRestante = new Long(0);

        idList = new ArrayList<String>();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if(padre != null) {

            // Called even when the list is empty, for example after an error, so the adapter
            // always receives this task's result.
            padre.setAdaptador(idList);

            padre.getImgDireccion().setImageResource(R.drawable.inteoff);
            padre.getImgDireccionh().setImageResource(R.drawable.inteoff);
            padre.getRestProgressBar().setVisibility(View.GONE);
            padre.getRestProgressBar2().setVisibility(View.GONE);

            if(!mensaje.isEmpty()){
                padre.showMessage(mensaje);
                // cmd is never reassigned in this class, so here the label always reads "TGSM".
                padre.getTiempoGprs().setText(cmd);
            }

        }

    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            // The three credentials are joined with "+" into the path: organismo "A", username "b"
            // and password "c" give ".../appId/A+b+c". The string then passes through ServerUrl.of
            // before the connection is opened.
            URL url = new URL(ServerUrl.of(padre, "https://api.tracking.example/v1/appId/"+ organismo + "+" + username + "+" + password));

            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

            // Lines are concatenated without separators and parsed as one JSON object; a body that
            // is not JSON throws, which leads to the second attempt.
            JSONObject jsoncompleto = (new JSONObject(result.toString()));

            if (jsoncompleto.has("error")) {
                // The code is read as text and then parsed, so both "-1" and -1 are accepted; a
                // non-numeric value throws. Codes other than the four below leave mensaje empty,
                // and parsing continues with "id" in every case.
                int error = Integer.parseInt(jsoncompleto.getString("error"));
                switch (error) {
                    case -14:
                        if (padre != null)
                            mensaje = padre.getResources().getString(R.string.noIDList);
                        break;
                    case -2:
                        if (padre != null)
                            mensaje = padre.getResources().getString(R.string.noID);
                        break;
                    case -1:
                        if (padre != null)
                            mensaje = padre.getResources().getString(R.string.noLogin);
                        break;
                    case -100:
                        if (padre != null)
                            mensaje = padre.getResources().getString(R.string.noBBDD);
                        break;
                }
            }

            if (jsoncompleto.has("id")) {

                // Each element must be an object with its own "id" member, and its value is turned
                // into text, so [{"id":7},{"id":"X"}] yields "7" and "X".
                JSONArray arrayId = jsoncompleto.getJSONArray("id");
                for (int i = 0; i < arrayId.length(); i++) {
                    idList.add(arrayId.getJSONObject(i).get("id").toString());
                }
            }


        }catch (Exception e) {
            // Reintento sin TLS
            try {
                // Second attempt with the same URL, opened through the base HttpURLConnection type
                // and parsed exactly as above; ids already added by the first attempt remain in
                // idList.
                URL url = new URL(ServerUrl.of(padre, "https://api.tracking.example/v1/appId/"+ organismo + "+" + username + "+" + password));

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
                    switch (error) {
                        case -14:
                            if (padre != null)
                                mensaje = padre.getResources().getString(R.string.noIDList);
                            break;
                        case -2:
                            if (padre != null)
                                mensaje = padre.getResources().getString(R.string.noID);
                            break;
                        case -1:
                            if (padre != null)
                                mensaje = padre.getResources().getString(R.string.noLogin);
                            break;
                        case -100:
                            if (padre != null)
                                mensaje = padre.getResources().getString(R.string.noBBDD);
                            break;
                    }
                }

                if (jsoncompleto.has("id")) {

                    JSONArray arrayId = jsoncompleto.getJSONArray("id");
                    for (int i = 0; i < arrayId.length(); i++) {
                        idList.add(arrayId.getJSONObject(i).get("id").toString());
                    }
                }

            } catch (Exception ec){
                // Only the first attempt's exception is tested. A message of exactly "Connection
                // timed out" yields the noService text, and any other failure leaves mensaje
                // empty, so no message is shown.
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

}
