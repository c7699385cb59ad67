/*
 * Sends a numbered command for one device (rtsid) to the commands endpoint and turns the reply
 * into a confirmation text and a short mode label for a LiveMode screen. doInBackground tries
 * HTTPS first. On any exception, including a parse failure, it repeats the whole request and
 * parsing over a plain HTTP connection. The mode label comes from the first entry of the reply's
 * comando array, while the confirmation text depends only on which command was sent. onPostExecute
 * swaps in localised text for most commands, shows it, writes the label to the GPRS time view and
 * clicks two direction images.
 */
package com.galsavel.myflight4.Rest;

import android.os.AsyncTask;

import com.galsavel.myflight4.LiveMode;
import com.galsavel.myflight4.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClienteCommands extends AsyncTask<Void, Void, Void> {
    private final String TAG = "ClienteCommands";
    //para gestionar la respuesta del servicio REST
    String comando, sleeptime;
    /**
     * Stays null when both attempts fail for a reason other than a timeout, and then onPostExecute
     * skips both the message and the label.
     */
    private String respuesta;
    /**
     * Default label, kept when the reply has no comando key; otherwise it is replaced by TRACK,
     * SAVE, SAVE+ or SLEEP.
     */
    String cmd = "TGSM";
    //la info que usaremos para identificarnos contra el servicio REST
    String organismo, username, password;
    String rtsid;
    //referencia a quien nos ha ejecutado y que se tiene que actualizar al final
    LiveMode padre;

    //constructor, recibimos los parametros
    public ClienteCommands(boolean bShowProgress, String org, String user, String pass, String rtsid, String comando, String sleeptime, LiveMode padre) //constructor
    {
        organismo = org;
        // A lone dot as the user name is sent as "movil" instead.
        if (user.equals("."))
            username = "movil";
        else
            username = user;
        password = pass;
        this.rtsid = rtsid;
        this.padre = padre;
        this.comando = comando;
        // An empty sleep time is sent as "8"; any other value goes through unchanged.
        this.sleeptime = (sleeptime.equals("") ? "8" : sleeptime);
    }

    protected void onPostExecute(Void aresult) {
        super.onPostExecute(aresult);
        if (padre != null) {
            if (respuesta != null && !respuesta.isEmpty()) {
                // Commands "1", "3", "4" and "5" replace the text built in doInBackground with a
                // string resource; for "2" the literal text from doInBackground is shown
                // unchanged.
                switch (this.comando) {
                    case "1":
                        this.respuesta = padre.getResources().getString(R.string.modoSleepResponse);
                        break;
                    case "3":
                        this.respuesta = padre.getResources().getString(R.string.clearCMDResponse);
                        break;
                    case "4":
                        this.respuesta = padre.getResources().getString(R.string.modoBatterySaveResponse);
                        break;
                    case "5":
                        this.respuesta = padre.getResources().getString(R.string.modoTrackResponse);
                        break;
                }

                padre.showMessage(this.respuesta);

                // The label reaches the view only when there was reply text to show.
                padre.getTiempoGprs().setText(cmd);
            }

            // Both clicks happen even when no message was shown, so the screen's click handlers
            // run after every command.
            padre.getImgDireccion().performClick();
            padre.getImgDireccionh().performClick();
        }

    }

    protected Void doInBackground(Void... params) {

        try {
            // The fields are joined with "+" into the path, followed by a fixed "+0+0" tail. For
            // example, org A, user movil, pass p, rtsid 7, command 5 and sleep 8 give a path
            // ending in A+movil+p+7+5+8+0+0.
            URL url = new URL(ServerUrl.of(padre, "https://www.api-service.example/v1/commands/" + this.organismo + "+" + this.username + "+" + this.password + "+" + this.rtsid + "+" + this.comando + "+" + this.sleeptime + "+0+0"));
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line);
            }
            JSONObject jsoncompleto = new JSONObject(sb.toString());

            JSONArray jsonComandos;
            String str, com1;

            if (jsoncompleto.has("comando")) {


                jsonComandos = new JSONArray(jsoncompleto.getString("comando"));
                // The first array entry is handled as raw text rather than as JSON. It is cut at
                // commas, then the second and third pieces are each cut at the colon, and the
                // value is kept with its quotes removed. For {"a":"1","b":"SLEEP 2Min
                // ","c":"APPSLEEP"} this gives str "SLEEP 2Min " and com1 "APPSLEEP". The parsing
                // therefore relies on that field order and on those values holding no commas or
                // colons.
                String cadenaTempo = jsonComandos.get(0).toString();
                String[] cadenaTemporal = cadenaTempo.split(",");


                str = cadenaTemporal[1].split(":")[1].replace("\"", "");

                com1 = cadenaTemporal[2].split(":")[1].replace("\"", "");

                // The matches include the trailing space. "SLEEP 2Min " gives TRACK, and "SLEEP
                // 1Min " gives SAVE when com1 is exactly APPSLEEP and SAVE+ otherwise. Any other
                // text gives SLEEP.
                if (str.equals("SLEEP 2Min ")) {
                    cmd = "TRACK";
                } else if (str.equals("SLEEP 1Min ")) {
                    if (com1.equals("APPSLEEP")) {
                        cmd = "SAVE";
                    } else {
                        cmd = "SAVE+";
                    }
                } else {
                    cmd = "SLEEP";
                }
            }

            // The confirmation text is chosen from the command sent, not from the reply; an
            // unlisted command leaves respuesta null.
            switch (comando) {
                case "1":
                    respuesta = "Comando aceptado: Sleep";
                    break;
                case "2":
                    respuesta = "Comando aceptado: Battery Safe+";
                    break;
                case "4":
                    respuesta = "Comando aceptado: Battery Safe";
                    break;
                case "5":
                    respuesta = "Comando aceptado: Track";
                    break;
                case "3":
                    respuesta = "Comando aceptado: Clear";
                    break;
            }
        } catch (Exception ex) {
            // The fallback uses the same address and label logic, so a reply that could not be
            // parsed over HTTPS is fetched and parsed once more over plain HTTP.
            try {
                URL url = new URL(ServerUrl.of(padre, "https://www.api-service.example/v1/commands/" + this.organismo + "+" + this.username + "+" + this.password + "+" + this.rtsid + "+" + this.comando + "+" + this.sleeptime + "+0+0"));
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                for (String line; (line = reader.readLine()) != null; ) {
                    sb.append(line);
                }
                JSONObject jsoncompleto = new JSONObject(sb.toString());

                JSONArray jsonComandos;
                int i;
                String str, com1;

                if (jsoncompleto.has("comando")) {


                    jsonComandos = new JSONArray(jsoncompleto.getString("comando"));
                    String cadenaTempo = jsonComandos.get(0).toString();
                    String[] cadenaTemporal = cadenaTempo.split(",");


                    str = cadenaTemporal[1].split(":")[1].replace("\"", "");

                    com1 = cadenaTemporal[2].split(":")[1].replace("\"", "");

                    if (str.equals("SLEEP 2Min ")) {
                        cmd = "TRACK";
                    } else if (str.equals("SLEEP 1Min ")) {
                        if (com1.equals("APPSLEEP")) {
                            cmd = "SAVE";
                        } else {
                            cmd = "SAVE+";
                        }
                    } else {
                        cmd = "SLEEP";
                    }
                }

                // The command is mapped first to an index and then to text. These pairs give the
                // same text per command as the HTTPS branch, and -1, for an unlisted command, sets
                // nothing.
                i = -1;

                switch (comando) {
                    case "1":
                        i = 0;
                        break;
                    case "2":
                        i = 1;
                        break;
                    case "4":
                        i = 3;
                        break;
                    case "5":
                        i = 4;
                        break;
                    case "3":
                        i = 2;
                        break;
                }

                switch (i) {
                    case 0:
                        respuesta = "Comando aceptado: Sleep";
                        break;
                    case 1:
                        respuesta = "Comando aceptado: Battery Safe+";
                        break;
                    case 3:
                        respuesta = "Comando aceptado: Battery Safe";
                        break;
                    case 4:
                        respuesta = "Comando aceptado: Track";
                        break;
                    case 2:
                        respuesta = "Comando aceptado: Clear";
                        break;
                }
            } catch (Exception ex2) {
                // A no-service text is set only when the first attempt's exception message is
                // exactly "Connection timed out". The retry's own exception is not inspected, and
                // padre is checked because getResources is called on it.
                if ("Connection timed out".equals(ex.getMessage())) {
                    if (padre != null)
                        respuesta = padre.getResources().getString(R.string.noService);
                }
            }
        }

        return null;
    }


}
