/*
 * Checks with the firmware service whether a device id is current and, when it is not, downloads
 * the new firmware as a list of text lines for FirmwareActivity. The query carries organisation,
 * password and id as URL parameters and goes over HTTPS. It falls back to plain HTTP only when
 * opening or reading that connection fails. The JSON reply is checked for error, updated and
 * outdated keys in that order, and only an outdated reply leads to a second download from the URL
 * it contains. The boolean result selects between actualizarFirmware with the lines and
 * mostrarErrorDescarga with a message.
 */
package com.galsavel.myflight4.Rest;

import android.os.AsyncTask;
import android.util.Log;

import com.galsavel.myflight4.FirmwareActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ClienteFirmware extends AsyncTask<Void, Void, Boolean> {
    private final String TAG = "ClienteFirmware";
    private String org, pass;
    private int id;
    /**
     * Text passed to mostrarErrorDescarga. It holds the server's own error or updated value, or
     * one of the fixed Spanish messages.
     */
    private String response_message;
    /**
     * Created fresh before each download, with one entry per line and line endings dropped;
     * onPostExecute reads it only when the result is true.
     */
    private ArrayList<String> firmware;
    private FirmwareActivity padre;

    public ClienteFirmware(FirmwareActivity padre, String org, String pass, int id) {
        this.padre = padre;
        this.org = org;
        this.pass = pass;
        this.id = id;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Log.v(TAG, "doInBackground");
        // Becomes true only after the firmware file has been read to the end, so every other path
        // reports through response_message.
        boolean response = false;

        try {
            URL url = new URL(ServerUrl.of(padre, "https://www.firmware-service.example/firmware/?organismo=" + this.org + "&password=" + this.pass + "&id=" + this.id));

            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line);
            }

            try {
                JSONObject jsoncompleto = new JSONObject(sb.toString());

                // The keys are tested in order, so a reply with both error and outdated is treated
                // as an error and nothing is downloaded.
                if (jsoncompleto.has("error")) {
                    this.response_message = jsoncompleto.getString("error");
                } else if (jsoncompleto.has("updated")) {
                    // An up-to-date device also produces a false result, and its text goes to
                    // mostrarErrorDescarga.
                    this.response_message = jsoncompleto.getString("updated");
                } else if (jsoncompleto.has("outdated")) {
                    String file_url = jsoncompleto.getString("outdated");

                    try {
                        this.firmware = new ArrayList<>();
                        // The file address comes from the reply and is passed through
                        // ServerUrl.of. The cast to HttpURLConnection works for both http and
                        // https addresses because HttpsURLConnection extends it.
                        URL firm_url = new URL(ServerUrl.of(padre, file_url));
                        HttpURLConnection firm_con = (HttpURLConnection) firm_url.openConnection();

                        InputStream is = firm_con.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        String line;
                        while ((line = br.readLine()) != null) {
                            this.firmware.add(line);
                        }
                        br.close();

                        response = true;
                    } catch (Exception ex3) {
                        // A failure part way through leaves the lines read so far in firmware, but
                        // the false result keeps onPostExecute from passing them on.
                        this.response_message = "Error durante la descarga.";
                    }
                } else {
                    this.response_message = "Error en el formato de la respuesta.";
                }
            } catch (Exception ex2) {
                // A body that is not valid JSON is handled here and does not start the plain HTTP
                // retry.
                this.response_message = "Error en el formato de la respuesta.";
            }

        } catch (Exception ex) {
            // The second attempt repeats the query and the same reply handling over
            // HttpURLConnection.
            try {
                URL url = new URL(ServerUrl.of(padre, "https://www.firmware-service.example/firmware/?organismo=" + this.org + "&password=" + this.pass + "&id=" + this.id));

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    sb.append(line);
                }

                try {
                    JSONObject jsoncompleto = new JSONObject(sb.toString());

                    if (jsoncompleto.has("error")) {
                        this.response_message = jsoncompleto.getString("error");
                    } else if (jsoncompleto.has("updated")) {
                        this.response_message = jsoncompleto.getString("updated");
                    } else if (jsoncompleto.has("outdated")) {
                        String file_url = jsoncompleto.getString("outdated");

                        try {
                            this.firmware = new ArrayList<>();
                            URL firm_url = new URL(ServerUrl.of(padre, file_url));
                            HttpURLConnection firm_con = (HttpURLConnection) firm_url.openConnection();

                            InputStream is = firm_con.getInputStream();
                            BufferedReader br = new BufferedReader(new InputStreamReader(is));
                            String line;
                            while ((line = br.readLine()) != null) {
                                this.firmware.add(line);
                            }
                            br.close();

                            response = true;
                        } catch (Exception ex3) {
                            this.response_message = "Error durante la descarga.";
                        }
                    } else {
                        this.response_message = "Error en el formato de la respuesta.";
                    }
                } catch (Exception ex2) {
                    this.response_message = "Error en el formato de la respuesta.";
                }

            } catch (Exception ex2) {
                // Reached only when the plain HTTP query itself cannot be opened or read.
                this.response_message = "Error de conexi\u00f3n al servidor.";
            }
        }

        return  response;
    }

    protected void onPostExecute(Boolean response) {
        super.onPostExecute(response);
        Log.v(TAG, "onPostExecute");
        // doInBackground returns a boxed primitive on every path, so unboxing here never meets
        // null.
        if (response) {
            this.padre.actualizarFirmware(this.firmware);
        } else {
            this.padre.mostrarErrorDescarga(this.response_message);
        }
    }
}
