/*
 * Downloads the list of events from the appEvento endpoint and hands it to
 * MainActivity.configAdapter once the background work finishes. The reply is read as JSON, and a
 * known error code is turned into a localised message. Each entry of the eventos array becomes an
 * Evento: id and name are required, while date, info link and image link are copied only when
 * present. Any failure in the HTTPS attempt, whether connecting, reading or parsing, leads to the
 * same request over a plain HTTP connection after the partial list is cleared.
 */
package com.galsavel.myflight4.Rest;

import android.os.AsyncTask;

import com.galsavel.myflight4.Class.Evento;
import com.galsavel.myflight4.MainActivity;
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

public class ClienteEventos extends AsyncTask {
    private MainActivity padre;
    private String mensaje = "";
    /**
     * Filled in doInBackground and passed to configAdapter; it is empty when both attempts fail or
     * the reply has no eventos key.
     */
    private ArrayList<Evento> eventos = new ArrayList<Evento>();

    public ClienteEventos(MainActivity padre) {
        this.padre = padre;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            URL url = new URL(ServerUrl.of(padre, "https://www.api-service.example/v1/appEvento"));
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line);
            }

            JSONObject jsoncompleto = new JSONObject(sb.toString());

            // An error key does not stop processing, so a reply holding both an error and an
            // eventos array still yields the events.
            if (jsoncompleto.has("error")) {
                // The error value must be numeric text; something like "abc" makes parseInt throw
                // and sends control to the plain HTTP retry. Codes other than -100, -14, -2 and -1
                // leave mensaje as it was.
                int error = Integer.parseInt(jsoncompleto.getString("error"));
                switch (error) {
                    case -100:
                        mensaje = padre.getResources().getString(R.string.noBBDD);
                        break;
                    case -14:
                        mensaje = padre.getResources().getString(R.string.noIDList);
                        break;
                    case -2:
                        mensaje = padre.getResources().getString(R.string.noID);
                        break;
                    case -1:
                        mensaje = padre.getResources().getString(R.string.noLogin);
                        break;
                }
            }

            if (jsoncompleto.has("eventos")) {
                JSONArray array = jsoncompleto.getJSONArray("eventos");

                for (int i = 0; i < array.length(); i++) {
                    Evento evento = new Evento();
                    // Each entry must have an integer id and a string nombre. If either is
                    // missing, the loop throws part way through and the whole download is repeated
                    // over plain HTTP.
                    evento.setId(array.getJSONObject(i).getInt("id"));
                    evento.setNombre(array.getJSONObject(i).getString("nombre"));

                    // Optional fields are set only when their key exists; for an absent key the
                    // matching setter is never called.
                    if (array.getJSONObject(i).has("fecha")) {
                        evento.setFecha(array.getJSONObject(i).getString("fecha"));
                    }

                    if (array.getJSONObject(i).has("urlinfo")) {
                        evento.setUrlInfo(array.getJSONObject(i).getString("urlinfo"));
                    }

                    if (array.getJSONObject(i).has("urlimagen")) {
                        evento.setUrlImg(array.getJSONObject(i).getString("urlimagen"));
                    }

                    eventos.add(evento);
                }
            }
        }catch(Exception ex){
            try {
                eventos.clear(); // what the first attempt read before failing
                URL url = new URL(ServerUrl.of(padre, "https://www.api-service.example/v1/appEvento"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    sb.append(line);
                }

                JSONObject jsoncompleto = new JSONObject(sb.toString());

                if (jsoncompleto.has("error")) {
                    int error = Integer.parseInt(jsoncompleto.getString("error"));
                    switch (error) {
                        case -100:
                            mensaje = padre.getResources().getString(R.string.noBBDD);
                            break;
                        case -14:
                            mensaje = padre.getResources().getString(R.string.noIDList);
                            break;
                        case -2:
                            mensaje = padre.getResources().getString(R.string.noID);
                            break;
                        case -1:
                            mensaje = padre.getResources().getString(R.string.noLogin);
                            break;
                    }
                }

                if (jsoncompleto.has("eventos")) {
                    JSONArray array = jsoncompleto.getJSONArray("eventos");

                    for (int i = 0; i < array.length(); i++) {
                        Evento evento = new Evento();
                        evento.setId(array.getJSONObject(i).getInt("id"));
                        evento.setNombre(array.getJSONObject(i).getString("nombre"));

                        if (array.getJSONObject(i).has("fecha")) {
                            evento.setFecha(array.getJSONObject(i).getString("fecha"));
                        }

                        if (array.getJSONObject(i).has("urlinfo")) {
                            evento.setUrlInfo(array.getJSONObject(i).getString("urlinfo"));
                        }

                        if (array.getJSONObject(i).has("urlimagen")) {
                            evento.setUrlImg(array.getJSONObject(i).getString("urlimagen"));
                        }

                        eventos.add(evento);
                    }
                }
            } catch (Exception ex2) {
                // The no-service text depends on the first attempt's exception message being
                // exactly "Connection timed out"; other failures leave mensaje unchanged.
                if ("Connection timed out".equals(ex.getMessage())) {
                    mensaje = padre.getResources().getString(R.string.noService);
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Runs on the UI thread and passes the list even when it is empty, so the adapter is
        // configured whatever the outcome.
        padre.configAdapter(this.eventos);
    }
}
