/*
 * Asks the user-check endpoint whether an organisation, password and IP combination is accepted,
 * first over HTTPS and then, if opening or reading that connection fails, again over a plain HTTP
 * connection to the same address built through ServerUrl.of. The background step reduces the JSON
 * reply to two fields, a result string and a granted flag. onPostExecute then hands both to
 * MainActivity.checkUserResponse on the UI thread. The result string is "errorlogin" for server
 * error "-6" and "error" for any other server error or unreadable reply; otherwise it is the
 * reply's url value or empty.
 */
package com.galsavel.myflight4.Rest;

import android.os.AsyncTask;
import android.util.Log;

import com.galsavel.myflight4.MainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class ClienteCheck extends AsyncTask {
    private final String TAG = "ClienteCheck";
    private MainActivity padre;
    private String org, pass, ip;
    /**
     * Result string read by checkUserResponse; it stays empty when the reply carries neither an
     * error key nor a url key.
     */
    private String url = "";
    /**
     * Stays false on every error path, because the error branch returns before the granted key is
     * read.
     */
    private boolean granted = false;

    public ClienteCheck (MainActivity padre, String org, String pass, String ip) {
        this.padre = padre;
        this.org = org;
        this.pass = pass;
        this.ip = ip;
    }

    @Override
    protected Void doInBackground(Object[] objects) {
        Log.v(TAG, "doInBackground");
        try {
            URL url = new URL(ServerUrl.of(padre, "https://www.api-service.example/v1/usercheck/" + this.org + "+" + this.pass + "+" + this.ip));
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line);
            }
            // Parsing has its own catch, so a malformed body sets "error" without starting the
            // plain HTTP retry; only failures opening or reading the connection reach the outer
            // catch.
            try {
                JSONObject jsoncompleto = new JSONObject(sb.toString());

                if (jsoncompleto.has("error")) {
                    String strError = jsoncompleto.getString("error");
                    if (strError.equals("-6")) {
                        this.url = "errorlogin";
                    } else {
                        this.url = "error";
                    }

                    return null;
                }

                if (jsoncompleto.has("granted")) {
                    String strGranted = jsoncompleto.getString("granted");
                    // Any value other than the exact string "0" counts as granted, so "1", "yes"
                    // or "" all give true.
                    this.granted = !strGranted.equals("0");
                }

                if (jsoncompleto.has("url")) {
                    this.url = jsoncompleto.getString("url");
                    if (this.url == null) this.url = "";
                    // A JSON null read through getString comes back as the text "null", so it is
                    // turned into empty as well.
                    if (this.url.equals("null")) this.url = "";
                }
            } catch (Exception ex2) {
                this.url = "error";
            }

        } catch (Exception ex) {
            // The second attempt repeats the request over HttpURLConnection and applies the same
            // parsing rules.
            try {
                URL url = new URL(ServerUrl.of(padre, "https://www.api-service.example/v1/usercheck/" + this.org + "+" + this.pass + "+" + this.ip));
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
                        String strError = jsoncompleto.getString("error");
                        if (strError.equals("-6")) {
                            this.url = "errorlogin";
                        } else {
                            this.url = "error";
                        }

                        return null;
                    }

                    if (jsoncompleto.has("granted")) {
                        String strGranted = jsoncompleto.getString("granted");
                        this.granted = !strGranted.equals("0");
                    }

                    if (jsoncompleto.has("url")) {
                        this.url = jsoncompleto.getString("url");
                        if (this.url == null) this.url = "";
                        if (this.url.equals("null")) this.url = "";
                    }
                } catch (Exception ex2) {
                    this.url = "error";
                }
            } catch (Exception ex2) {
                // Here url is the String field, because the URL local belongs to the try block, so
                // a failed retry reports "error".
                url = "error";
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Runs on the UI thread after doInBackground returns, whichever path set the two fields.
        this.padre.checkUserResponse(this.url, this.granted);
    }
}
