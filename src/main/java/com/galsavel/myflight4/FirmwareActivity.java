/*
 * Loads a firmware image as hex text lines, turns each line into a framed packet with hexToBinary,
 * and streams the packets to a board over a BluetoothSPP link through a reply-driven state
 * machine. Pressing update starts a Timer that resends the packet for the current update_status
 * every 250 ms. Each reply from the data listener goes to updateFirmware, which checks it and
 * moves update_status from bridge setup (0) through bootloader entry (1), erase (2), line-by-line
 * sending (3) and jump vector (4) to the final packet (5). update_status, current_line,
 * firmware_data, vector_de_salto and timer are shared by the Timer task, the Bluetooth callbacks
 * and the button handlers. Every packet except the 4-byte bridge frame starts with device_id's two
 * bytes, high byte first.
 */
package com.galsavel.myflight4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.galsavel.myflight4.Class.FileChooser;
import com.galsavel.myflight4.Rest.ClienteFirmware;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FirmwareActivity extends AppCompatActivity {

    private final String TAG = "FirmwareActivity";
    private BluetoothSPP bluetooth;
    /**
     * Device name handed to autoConnect, picked from the check_box_autoinicio preference and
     * replaced by the connected device's name once a connection is made, so a later autoConnect in
     * onStart targets that device.
     */
    private String name_bluetooth = "";
    private SharedPreferences pref;
    private String username = "";
    /**
     * Board id from the rtsid preference; calcLSBMSB splits it into the two leading bytes of each
     * id-carrying packet, and replies in state 0 are accepted only when they carry the same
     * number.
     */
    private int device_id = 0;
    /**
     * Cleared by each 2 s bootloader check the timer starts and set by the bootloader replies 'P',
     * '`' and '!'; a check that still finds it false when it fires sends the reset packet.
     */
    private boolean respuesta_bootloader;

    //COMPONENTES DE LA INTERFAZ
    private ImageView img_bluetooth;
    private TextView txt_test_id;
    private TextView tv_update_status;
    private Button btn_update;
    private Button btn_stop;
    private Button btn_load_file;
    private LinearLayout buttons_container;

    //GESTION DEL FIRMWARE
    private int contador_linea_firmware = 0;
    /**
     * One framed packet per hex line, in the order read; current_line indexes it while in state 3.
     */
    private List<byte[]> firmware_data = new ArrayList<>(); //Datos el firmware
    /**
     * detenerTimer also stores -1, which no timer case handles, so ticks send nothing until the
     * next state is stored.
     */
    private int update_status = 0; //0->Radiotransparente, 1->Reset-Bloader, 2->Erase, 3->Enviar Programa, 4->Vector Salto, 5-> INICIO FLASH, ...
    private int current_line = 0; //Posicion actual del envio del firmware
    /**
     * cont0 to cont5 go up once per timer tick in their state, and cont0 to cont4 are zeroed when
     * that state is left; none of them is checked against a limit here.
     */
    private int cont0 = 0; //Intento Inicio Trama Radiotransparente
    private int cont1 = 0; //Intento InicioBootloader
    private int cont2 = 0; //Mensaje de Borrado Flash
    private int cont3 = 0; //Mensaje Envio Programa
    private int cont4 = 0;//Mensaje de Inicro Vector Salto
    private int cont5 = 0;
    /**
     * Null whenever no Timer exists; iniciarTimer only builds one when it is null and borrarTimer
     * cancels and nulls it, so there is at most one resend task.
     */
    private Timer timer = null;
    /**
     * Packet of the last loaded line whose first data byte is positive and the next two are zero;
     * enviarVectorSalto takes its payload from here, and it stays null until such a line is
     * loaded.
     */
    private byte vector_de_salto[] = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG,"Lifecycle - onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware);

        // Settings come first because configureComponents displays device_id and
        // configureBluetooth connects to name_bluetooth; views are looked up before the Bluetooth
        // listeners are set because those listeners change them.
        configureSettings();
        configureComponents();
        configureBluetooth();
    }

    @Override
    protected void onStart() {
        Log.v(TAG,"Lifecycle - onStart()");
        super.onStart();
        // Repeats the service setup each time the activity becomes visible, but only when no
        // service is running; if Bluetooth was off it is only switched on here and no service is
        // started in this call.
        if(!bluetooth.isBluetoothEnabled()) {
            bluetooth.enable();
        } else {
            if(!bluetooth.isServiceAvailable()) {
                bluetooth.setupService();
                bluetooth.startService(false);
                bluetooth.autoConnect(name_bluetooth);
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG,"Lifecycle - onDestroy()");
        super.onDestroy();
        // The Timer is cancelled before the link is stopped so no tick tries to send on a stopped
        // service.
        borrarTimer();
        bluetooth.stopAutoConnect();
        bluetooth.disconnect();
        bluetooth.stopService();
    }

    private void configureSettings() {
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An unchecked or missing preference picks the first name, a checked one the second.
        name_bluetooth = (!pref.getBoolean("check_box_autoinicio", false)) ? "MicroF" : "MicroTrainer";
        username = pref.getString("usuario", "error");
        // An id without digits reads as 0, the default.
        device_id = Integer.parseInt("0" + pref.getString("rtsid", "0").replaceAll("[\\D]", ""));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void configureComponents() {
        txt_test_id = findViewById(R.id.txt_test_id);
        txt_test_id.setText(String.valueOf(device_id));
        tv_update_status = findViewById(R.id.tv_update_status);
        tv_update_status.setText("{{ ACTUALIZACION }} [0]");
        img_bluetooth = findViewById(R.id.img_bluetooth);
        buttons_container = findViewById(R.id.buttons_container);
        btn_update = findViewById(R.id.btn_update);
        // Starts disabled; the connected-state callback enables it while update_status is 0.
        btn_update.setEnabled(false);
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old timer is cancelled first because iniciarTimer only builds a timer when
                // none exists; the bridge-on frame goes out here and again on the new timer's
                // first tick, which runs at once.
                borrarTimer();
                update_status = 0;
                current_line = 0;
                configRadioTransparentBridge(1);
                iniciarTimer();
                btn_update.setEnabled(false);
                btn_stop.setEnabled(true);
            }
        });
        btn_stop = findViewById(R.id.btn_stop);
        btn_stop.setEnabled(false);
        btn_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                borrarTimer();
                update_status = 0;
                current_line = 0;
                configRadioTransparentBridge(0);
                btn_stop.setEnabled(false);
                btn_update.setEnabled(true);
            }
        });
        btn_load_file = findViewById(R.id.btn_load_file);
        btn_load_file.setEnabled(true);
        btn_load_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadProgramFromServer();
            }
        });
    }

    private void configureBluetooth() {

        bluetooth = new BluetoothSPP(this);

        if(!bluetooth.isBluetoothEnabled()) {
            bluetooth.enable();
        }

        if(!bluetooth.isServiceAvailable()) {
            bluetooth.setupService();
            bluetooth.startService(false);
            bluetooth.autoConnect(name_bluetooth);
        }

        // Set bluetooth state listener
        bluetooth.setBluetoothStateListener(new BluetoothSPP.BluetoothStateListener() {
            @Override
            public void onServiceStateChanged(int state) {
                // The handled values are shown by the off, searching and on icons; any other value
                // changes nothing.
                switch (state){

                    case 0:
                        img_bluetooth.setImageResource(R.drawable.blueoff);
                        btn_update.setEnabled(false);
                        btn_stop.setEnabled(false);
                        break;

                    case 2:
                        img_bluetooth.setImageResource(R.drawable.bluesearch);
                        btn_update.setEnabled(false);
                        btn_stop.setEnabled(false);
                        break;

                    case 3:

                        img_bluetooth.setImageResource(R.drawable.blueon);
                        // update_status 0 allows a new update; any other value, including -1
                        // between states or after the final reply, enables stop instead so a
                        // running update can be halted after reconnecting.
                        if (update_status == 0) btn_update.setEnabled(true);
                        else btn_stop.setEnabled(true);

                        // Kept so a later autoConnect from onStart reaches the device that was
                        // connected.
                        name_bluetooth = bluetooth.getConnectedDeviceName();

                        break;

                    default:
                        break;
                }
            }
        });


        bluetooth.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            @Override
            public void onDataReceived(byte[] data, String message) {
                // Every incoming message is fed to the state machine; one that does not fit the
                // current state is dropped inside updateFirmware.
                Log.v(TAG, message);
                updateFirmware(message);
            }
        });
    }

    /**
     * Lets the user pick a local file and converts it line by line like actualizarFirmware, except
     * that packets are appended to firmware_data without clearing it and read failures get their
     * own toasts.
     */
    private void loadPorgramFromFile() {
        tv_update_status.setText("SELECCIONANDO FICHERO...");
        FileChooser fileChooser = new FileChooser(this);
        fileChooser.setFileListener(new FileChooser.FileSelectedListener() {

            @Override
            public void fileSelected(final File file) {
                String extension = getFileExtension(file);

                // The comparison is case-sensitive, so "FW.OMF" yields "OMF" and is rejected,
                // which also hides the button container.
                if (!extension.equals("omf")) {
                    Toast.makeText(getApplicationContext(), "Fichero no soportado", Toast.LENGTH_SHORT).show();
                    buttons_container.setVisibility(View.INVISIBLE);
                } else {
                    tv_update_status.setText("CARGANDO FICHERO...");
                    try {

                        FileInputStream fstream = new FileInputStream(file);
                        BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

                        String strLine;

                        while ((strLine = br.readLine()) != null) {
                            Log.v(TAG, strLine.substring(1));
                            // The first character of each line is dropped and the rest is read as
                            // hex pairs; a bad pair throws NumberFormatException, reported by the
                            // last catch.
                            byte[] buf = hexToBinary(strLine.substring(1));

                            // A line whose first data byte (packet byte 5) is 1 to 127 and whose
                            // next two bytes are zero is taken as the jump vector; bytes are
                            // signed, so 0x80 and above fail the first test, and a later match
                            // replaces an earlier one.
                            if (buf[5] > 0) {
                                if (buf[6] == 0 && buf[7] == 0) {
                                    Log.v(TAG, "VECTOR DE SALTO");
                                    vector_de_salto = buf;
                                }
                            }

                            firmware_data.add(buf);
                        }

                        fstream.close();

                        tv_update_status.setText("PROGRAMA CARGADO...");
                        btn_load_file.setEnabled(false);
                        buttons_container.setVisibility(View.VISIBLE);

                    } catch (FileNotFoundException e) {
                        Toast.makeText(getApplicationContext(), "Fichero no disponible", Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(), "Fichero no accesible", Toast.LENGTH_SHORT).show();
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "Fichero no compatible", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        fileChooser.showDialog();
    }

    /**
     * Returns the text after the last dot, or "" for null, a name without a dot or one whose only
     * dot is the first character: "fw.omf" gives "omf", "a.b.omf" gives "omf" and ".omf" gives "".
     */
    private String getFileExtension(File file) {
        if (file == null) return "";
        String ext = "";
        String name = file.getName();
        int i = name.lastIndexOf('.');
        if (i > 0){ ext = name.substring(i+1); }
        return ext;
    }

    /**
    // VARIABLE UPDATE_STATUS: integer
    //
    UPDATE_STATUS: INFORMACION
    // 0->Radiotransparente (Se utilizara para enviar al MicroF inicio de trama radiotransparente)
    // 1->InicioBootloader (InicioBootloader al MicroF)
    // 2->Erase Flash (Borrado de Flash y EEPROM)
    // 3->Enviar Programa (Envio de lineas 1 a 1. Se envia la siguiente cuando el MicroF confirma la anterior)
    // 4->Vector Salto (Envio del vector de salto. Se envia hasta que MicroF da codigo de Vector de salto recibido)
    // 5->FINAL de programacion (Envio del mensaje FINAL de programacion y Write Flash)

    **/

    private void updateFirmware(String msg) {
        // A reply is checked only against the current update_status; one that fails to parse
        // throws inside the try and is ignored, so a garbled message changes neither the state nor
        // the resending. With -1 nothing matches.
        switch (update_status) {
            case 0: //Inicio Trama Radiotransparente
                try {
                    // The last three comma fields are board id, bridge state and acknowledgement:
                    // with device_id 12, "x,12,1,K" enables stop and, while a timer exists, moves
                    // to state 1; "x,12,0,K" enables update instead but still advances. Fewer than
                    // three fields throw and are ignored.
                    String[] response = msg.split(",");
                    if (device_id == Integer.parseInt(response[response.length-3])) {
                        if (Integer.parseInt(response[response.length-2]) == 1) {
                            btn_update.setEnabled(false);
                            btn_stop.setEnabled(true);
                        } else {
                            btn_update.setEnabled(true);
                            btn_stop.setEnabled(false);
                        }

                        //Si confirmacion OK -> SIGUIENTE ESTADO (1)
                        if (timer != null && response[response.length-1].equals("K")) {
                            detenerTimer();
                            cont0 = 0;
                            update_status = 1;
                            tv_update_status.setText("{{ ACTUALIZACION }} [1]");
                            // The bootloader packet goes out once here; from state 1 on, the timer
                            // resends it every tick.
                            enableBootLoaderModeAndErase();
                        }
                    }
                } catch (Exception e) { // Ignorar mensajes de respuesta no validos
                }
                break;
            case 1: //Reset InicioBootloader
                try {
                    // The code is the character right after the first K: "xK!" gives '!'. A
                    // message with no K, or whose only K is last, splits into fewer than two
                    // parts, so resp_code[1] throws and the reply is ignored.
                    String[] resp_code = msg.split("K");
                    char code = resp_code[1].charAt(0);

                    if (code == 'P') {
                        respuesta_bootloader = true;
                        detenerTimer();
                        cont1 = 0;
                        update_status = 2;
                        tv_update_status.setText("{{ ACTUALIZACION }} [2]");
                    } else if (code == '`') {
                        respuesta_bootloader = true;
                        // '`' ends the update through the stop button, which cancels the timer and
                        // turns the bridge off, before the low-battery dialog appears.
                        btn_stop.performClick();
                        mostrarMensajeBajaBateria();
                    } else if (code == '!') {
                        respuesta_bootloader = true;
                        detenerTimer();
                        cont1 = 0;
                        cont2 = 0;
                        update_status = 3;
                        tv_update_status.setText("{{ ACTUALIZACION }} [3]");
                        enviarLinea();
                    }
                } catch (Exception e) { // Ignorar mensajes de respuesta no validos
                }
                break;
            case 2: //Erase Flash
                try {
                    String[] resp_code = msg.split("K");
                    char code = resp_code[1].charAt(0);
                    if (code == '!') {
                        respuesta_bootloader = true;
                        detenerTimer();
                        cont2 = 0;
                        update_status = 3;
                        tv_update_status.setText("{{ ACTUALIZACION }} [3]");
                        enviarLinea();
                    }
                } catch (Exception e) { // Ignorar mensajes de respuesta no validos
                }
                break;
            case 3: //Enviar Programa Linea1 a Linea N (Formato: Codigo respuesta)
                try {
                    String[] resp_code = msg.split("K");
                    char code = resp_code[1].charAt(0);
                    // Only a code of value 17 advances; until it arrives the timer resends the
                    // same line every 250 ms.
                    if (code == 17)
                    {
                        // With 10 packets, acknowledgements raise current_line up to 8, so indexes
                        // 0 to 8 are sent and the acknowledgement for index 8 moves on to the jump
                        // vector.
                        if (current_line < firmware_data.size() - 2) {
                            current_line++;
                            enviarLinea();
                        } else {
                            detenerTimer();
                            cont3 = 0;
                            update_status = 4;
                            tv_update_status.setText("{{ ACTUALIZACION }} [4]");
                            enviarVectorSalto();
                        }
                    }
                } catch (Exception e) { // Ignorar mensajes de respuesta no validos
                }
                break;
            case 4: //Enviar Vector de salto (FORMATO: Codigo respuesta)
                try {
                    String[] resp_code = msg.split("K");
                    char code = resp_code[1].charAt(0);
                    // On 'A' the final packet goes out at once and the timer then resends it in
                    // state 5.
                    if (code == 'A') {
                        detenerTimer();
                        cont4 = 0;
                        update_status = 5;
                        tv_update_status.setText("{{ ACTUALIZACION }} [FINAL]");
                        enviarFinal();
                    }
                } catch (Exception e) { // Ignorar mensajes de respuesta no validos
                }
                break;
            case 5: //FINAL de programacion (respuesta al mensaje FINAL)
                // Any message containing K ends the update: the timer is cancelled and
                // update_status stays at -1, so only pressing update, which resets it to 0, starts
                // again.
                if (msg.contains("K")) {
                    detenerTimer();
                    borrarTimer();
                    btn_stop.setEnabled(false);
                    btn_update.setEnabled(true);
                    tv_update_status.setText("{{ ACTUALIZACION }} [OK]");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the 4-byte bridge frame, the only packet without the id header; nothing is sent while
     * the service is unavailable, and in state 0 the timer's next tick retries.
     */
    private void configRadioTransparentBridge(int state) {
        try {
            byte[] data = new byte[4];
            data[0] = 79; // INICIO TRAMA RT: O
            data[1] = (byte) state; // ESTADO RT (1: Activo, 0: Inactivo)
            data[2] = 15; // (1111)
            data[3] = 1; // 1

            if (bluetooth.isServiceAvailable()) {
                bluetooth.send(data, true);
            }
        } catch (Exception e) {// Ignorar mensajes de respuesta no validos
            Log.v(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Builds the 35-byte bootloader request: id high and low byte, 'F', 'S', 'B', bytes 5 to 28
     * left at zero, then 1, 9, 6, 7 and two '?'. States 1 and 2 both resend this same packet, so
     * only the reply code moves between them.
     */
    private void enableBootLoaderModeAndErase() {
        try {
            byte[] id = calcLSBMSB(device_id);
            byte[] data = new byte[35];

            //ID
            data[0] = id[1];
            data[1] = id[0];
            data[2] = 'F';
            data[3] = 'S';
            data[4] = 'B';

            // Version Hardware-Software
            data[29] = 1;
            data[30] = 9;
            data[31] = 6;
            data[32] = 7;
            data[33] = '?';
            data[34] = '?';

            if (bluetooth.isServiceAvailable()) {
                bluetooth.send(data, true);
            }

        } catch (Exception e) { // Ignorar mensajes de respuesta no validos
            Log.v(TAG,"enableBootLoaderMode - "+e.getLocalizedMessage());
        }
    }

    /**
     * Clears respuesta_bootloader and posts a check to the main thread that sends the reset packet
     * 2 s later if the flag is still false. The timer calls this on every tick in states 1 and 2,
     * clearing the flag each time, so a check stays quiet only if a bootloader reply arrived after
     * the latest tick.
     */
    private void iniciarComprobadorRespuestaBootloader() {
        Log.v(TAG,"iniciarComprobadorRespuestaBootloader()");
        respuesta_bootloader = false;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!respuesta_bootloader) {
                    enviarResetBootloader();
                }
            }
        }, 2000);
    }

    /**
     * Splits a non-negative number into {LSB, MSB}; callers write index 1 first, so packets carry
     * the high byte first. 300 gives MSB 1 and LSB 300 - 256 = 44; 0xFFFF and above give 255 and
     * 255. Byte casts keep the low eight bits, so even when MSB reads negative (from 32768 up) LSB
     * is still the number mod 256.
     */
    public byte[] calcLSBMSB(int numero) {
        byte MSB;
        byte LSB;
        if (numero >= 0xFFFF) {
            MSB = (byte) 255;
            LSB = (byte) 255;
        } else {
            if (numero > 0xFF) {
                MSB = (byte) (numero / 256);
                LSB = (byte) (numero - (MSB*256));
            } else {
                MSB = 0x00;
                LSB = (byte) numero;
            }
        }
        return new byte[]{LSB, MSB};
    }

    /**
     * Builds one line packet: id high and low byte, 'F', 's', 'G', the line's hex pairs as bytes,
     * two control bytes holding the data index of each rewritten pair, then '1', '9', '6', '7',
     * '?', '?'.
     */
    public byte[] hexToBinary(String S ) {
        int campo_control_1 = 0;
        int campo_control_2 = 0;
        // Se sustituyen las dos primeras apariciones de "3F3F" por "3E3E" y se guarda su posicion en los campos de control
        for (int i = 0; i < S.length(); i += 2) {
            // Pairs are compared on byte boundaries and in upper case only. For "003F3F3F3F" the
            // first match at i = 4 gives index 4/2 - 1 = 1, and because the next check sees the
            // "3E" just written, the second match is at index 3, leaving "003E3E3E3E".
            if (campo_control_1 == 0) { // PRIMERA PASADA
                if (i >= 2 && S.substring(i, i + 2).equals("3F") && S.substring((i - 2), (i - 2) + 2).equals("3F")) {
                    S = S.substring(0, i - 2) + "3E3E" + S.substring(i + 2);
                    campo_control_1 = (i / 2) - 1;   // ME QUEDO CON LA POSICIÓN DEL PRIMER BYTE-WORD CONSECUTIVO
                }
            } else {                // SEGUNDA PASADA
                if (S.substring(i, i + 2).equals("3F") && S.substring((i - 2), (i - 2) + 2).equals("3F")) {
                    S = S.substring(0, i - 2) + "3E3E" + S.substring(i + 2);
                    campo_control_2 = (i / 2) - 1;   // ME QUEDO CON LA POSICIÓN DEL PRIMER BYTE-WORD CONSECUTIVO
                    break;
                }
            }
        }

        // The array is data bytes + 13 long: eight hex characters give 17 bytes, with header 0 to
        // 4, data 5 to 8, control bytes 9 and 10 and trailer 11 to 16.
        byte[] bytes = new byte[(S.length() / 2) + 2 + 11];
        byte[] id = calcLSBMSB(device_id);

        //ID
        bytes[0] = id[1]; //MSB
        bytes[1] = id[0]; //LSB
        bytes[2] = 'F';
        bytes[3] = 's';
        bytes[4] = 'G';

        //DATOS HEXADECIMAL-ASCII
        int k = 5;
        // The k guard stops short of the trailer, but with this length the data always ends first,
        // at index length - 9.
        for (int i = 0; i < S.length() && k < bytes.length - 6; i += 2) {
            bytes[k] = (byte) Integer.parseInt(S.substring(i, i + 2), 16);
            k++;
        }

        //CAMPO_CONTROL_1
        bytes[bytes.length-8] = (byte) campo_control_1;

        //CAMPO_CONTROL_2
        bytes[bytes.length-7] = (byte) campo_control_2;

        // Identificador Firmware
        bytes[bytes.length-6] = '1';
        bytes[bytes.length-5] = '9';

        //FIN
        bytes[bytes.length-4] = '6';
        bytes[bytes.length-3] = '7';
        bytes[bytes.length-2] = '?';
        bytes[bytes.length-1] = '?';

        return bytes;
    }

    /**
     * Does nothing if a timer exists; otherwise starts one task, first run at once and then every
     * 250 ms, that resends the packet for the current update_status on the Timer's own thread
     * while replies change that field.
     */
    private void iniciarTimer() {
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // -1 from detenerTimer matches no case, so a tick that sees it sends nothing.
                    switch (update_status) {
                        case 0: // Inicio Trama Radiotransparente
                            cont0++;
                            configRadioTransparentBridge(1);
                            break;
                        case 1: // InicioBootloader
                            cont1++;
                            enableBootLoaderModeAndErase();
                            // States 1 and 2 send the same packet and restart the 2 s reset check
                            // on each tick.
                            iniciarComprobadorRespuestaBootloader();
                            break;
                        case 2: // Erase Flash
                            enableBootLoaderModeAndErase();
                            iniciarComprobadorRespuestaBootloader();
                            cont2++;
                            break;
                        case 3: // Enviar Programa Linea1 a Linea N
                            enviarLinea();
                            cont3++;
                            break;
                        case 4: // Vector de Salto
                            enviarVectorSalto();
                            cont4++;
                            break;
                        case 5: // Inicio FLASH
                            enviarFinal();
                            cont5++;
                            break;
                        default:
                            break;
                    }
                }
            }, 0, 250);
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is nulled to let iniciarTimer build a
     * new one; with no timer nothing happens.
     */
    private void borrarTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Pauses resending without stopping the Timer: -1 matches no tick case, and callers store the
     * next state right after, so the following tick resends for that state.
     */
    private void detenerTimer() {
        update_status = -1;
    }

    /**
     * Sends the packet at current_line while the service is up; an index past the list end throws
     * and is ignored, so nothing goes out.
     */
    private void enviarLinea() {
        try {
            if (bluetooth.isServiceAvailable()) {
                Log.v(TAG,"Envio -> "+String.valueOf(current_line));
                bluetooth.send(firmware_data.get(current_line), true);
            }
        } catch (Exception e) {
            // Ignorar mensajes de respuesta no validos
        }
    }

    /**
     * Builds a 9-byte packet: id high and low byte, 'F', 's', 'F', two payload bytes, '?', '?'.
     * The payload is the two bytes after the first value 2 in vector_de_salto from index 9 on;
     * with no 2 found both stay 0. With no vector loaded, or a 2 in one of the last two slots, it
     * throws and nothing is sent.
     */
    private void enviarVectorSalto() {
        try {
            byte id[] = calcLSBMSB(device_id);

            byte[] data = new byte[9];

            data[0] = id[1]; //MSB Para identificar la placa
            data[1] = id[0]; //LSB Para identificar la placa
            data[2] = 'F';
            data[3] = 's';
            data[4] = 'F';

            for (int i=9;i<vector_de_salto.length;i++) {
                if (vector_de_salto[i]==2) {
                    data[5] = vector_de_salto[i+1];
                    data[6] = vector_de_salto[i+2];
                    break;
                }
            }
            data[7] = '?';
            data[8] = '?';

            if (bluetooth.isServiceAvailable()) {
                Log.v(TAG, "Vector de salto... \n");
                bluetooth.send(data, true);
            }
        } catch (Exception e) {
            // Ignorar mensajes de respuesta no validos
        }
    }

    /**
     * Sends only the 5-byte header id high byte, low byte, 'F', 's', 'F', the same start as the
     * jump vector packet without its payload; called by the 2 s check when no bootloader reply has
     * arrived.
     */
    private void enviarResetBootloader() {
        try {
            byte id[] = calcLSBMSB(device_id);
            byte[] data = new byte[5];

            data[0] = id[1]; //MSB Para identificar la placa
            data[1] = id[0]; //LSB Para identificar la placa
            data[2] = 'F';
            data[3] = 's';
            data[4] = 'F';

            if (bluetooth.isServiceAvailable()) {
                Log.v(TAG, "Envio Reset Bootloader... \n");
                bluetooth.send(data, true);
            }
        } catch (Exception e) {
            // Ignorar mensajes de respuesta no validos
        }
    }

    /**
     * Builds the 7-byte closing packet, id high and low byte, 'F', 's', 'R', '?', '?', resent
     * every tick in state 5 until a reply containing K.
     */
    private void enviarFinal() {
        try {
            byte id[] = calcLSBMSB(device_id);
            byte[] data = new byte[7];

            data[0] = id[1]; //MSB Para identificar la placa
            data[1] = id[0]; //LSB Para identificar la placa
            data[2] = 'F';
            data[3] = 's';
            data[4] = 'R';
            data[5] = '?';
            data[6] = '?';

            if (bluetooth.isServiceAvailable()) {
                Log.v(TAG, "Envio FINAL... \n");
                bluetooth.send(data, true);
            }
        } catch (Exception e) {
            // Ignorar mensajes de respuesta no validos
        }
    }

    /**
     * The usuario preference must be two dot-separated parts, used as org and pass; placeholder,
     * empty, missing or dotless values open the configuration dialog. "club.key" gives "club" and
     * "key"; "a.b.c" gives three parts and "x." gives one, since split drops trailing empty
     * strings, so both open the dialog, while ".x" passes with an empty org.
     */
    private void loadProgramFromServer() {

        if (username.equals("ejemplo.ejemplo") || !username.contains(".")||username.equals("")||username.equals("error")) {
            showConfigureUserDialog();
        } else {
            //COMPROBACIÓN DE ENVIO
            String[] parametrosUDP = username.split("\\.");
            //SI NO HAY EXACTAMENTE DOS PARTES SE MUESTRA DIALOGO PIDIENDO QUE SE CONFIGURE

            if(parametrosUDP.length==2) {
                String org = parametrosUDP[0];
                String pass = parametrosUDP[1];

                tv_update_status.setText("DESCARGANDO FIRMWARE...");
                new ClienteFirmware(this, org, pass, device_id).execute();
            } else {
                showConfigureUserDialog();
            }
        }
    }

    /**
     * Reached from loadProgramFromServer for every user value it rejects.
     */
    public void showConfigureUserDialog(){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_checkuser_dialog, null);
        dialogBuilder.setView(dialogView);
        TextView tv_message= dialogView.findViewById(R.id.custom_checkuser_message);
        tv_message.setText(R.string.dialog_usercheck_config_user);

        // set positive button: closes the activity
        dialogBuilder.setPositiveButton(getResources().getString(R.string.daidalos_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                FirmwareActivity.this.finish();
            }
        });

        // set negative button: keeps the activity open
        dialogBuilder.setNegativeButton(getResources().getString(R.string.keepApp),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        AlertDialog b = dialogBuilder.create();
        b.show();
    }


    public void mostrarErrorDescarga(String error) {
        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts downloaded hex lines into packets as the file loader does, dropping each line's
     * first character and picking out the jump vector, then shows the buttons and disables
     * loading.
     */
    public void actualizarFirmware(ArrayList<String> firm) {
        tv_update_status.setText("FIRMWARE DESCARGADO...");
        // A download that broke off before this one leaves none of its lines behind.
        firmware_data.clear();
        try {
            for (String linea : firm) {
                Log.v(TAG, linea.substring(1));
                byte[] buf = hexToBinary(linea.substring(1));

                if (buf[5] > 0) {
                    if (buf[6] == 0 && buf[7] == 0) {
                        Log.v(TAG, "VECTOR DE SALTO");
                        vector_de_salto = buf;
                    }
                }
                firmware_data.add(buf);
            }

            tv_update_status.setText("PROGRAMA CARGADO...");
            btn_load_file.setEnabled(false);
            buttons_container.setVisibility(View.VISIBLE);

        } catch (NumberFormatException e) {
            Toast.makeText(getApplicationContext(), "Fichero no compatible", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Not cancelable, so only its single button closes it; by the time it appears the update has
     * already been stopped.
     */
    private void mostrarMensajeBajaBateria()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.bootloader_low_battery))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // cierre del dialogo
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

}
