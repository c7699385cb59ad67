/*
 * Keeps the state of one tracking session for a transmitter and turns each comma-separated frame
 * it receives into a Punto, the running maxima and the map polylines. Frames come in through
 * setTrama or setTramaSimulacion, which split with StringTokenizer, or through setTramaNuevo or
 * setTramaSimulacionNuevo, which split with String.split, pass tramavalida and also work out
 * vertical speed from frames one second apart. Each caller fills btdata first and then calls
 * setPunto or setPuntoNuevo, which read btdata, so the parsing step must come before filling the
 * point. After that, checkMaxAltura, checkMaxGPS and checkMaxAxis update the maxima and close
 * coloured line segments. Points, text lines and map positions are stored only while init is true
 * and pause is false. getBdSession then copies the stored points into a Realm bdSession and builds
 * KML coordinate strings.
 */
package com.galsavel.myflight4.Class;

import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight4.Backup.bdPunto;
import com.galsavel.myflight4.Backup.bdSession;
import com.galsavel.myflight4.R;

import io.realm.RealmList;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

public class Sesion {

    /**
     * Ground altitude that getBdSession aligns the first track point to. It is set through
     * setAlturaGoogle and stays 0 until then.
     */
    private int alturaGoogle = 0;
    private int offsetPreciso;
    private double angle = 0;
    private ArrayList<LatLng> birdLatLngUdp;


    /**
     * Fields of the most recently parsed frame. setPunto, setPuntoNuevo, generarTXTNuevo,
     * addTramaBL and getUltimaHora all read this array, so it must be filled before they run.
     */
    private String[] btdata, udpdata;

    /**
     * Raw frame strings that addTramaBL keeps, handed by reference to the bdSession built in
     * getBdSession.
     */
    private ArrayList<String> tramasBL = new ArrayList<String>();
    private ArrayList<LatLng> userGPS = new ArrayList<LatLng>();
    private ArrayList<LatLng> actual = new ArrayList<LatLng>();
    /**
     * lineas and tiposLineas grow together in checkMaxAxis, so entry i of tiposLineas is the type
     * code, 1 to 7, of polyline i. actual is the segment still open.
     */
    private ArrayList<ArrayList<LatLng>> lineas = new ArrayList<ArrayList<LatLng>>();

    private ArrayList<Integer> tiposLineas = new ArrayList<Integer>();

    DecimalFormat df = new DecimalFormat("#.#"); // Para formatear a 1 decimal

    DateFormat fecha_format = new SimpleDateFormat("yyMMddhhmmss");

    /**
     * True when field 4 of the last frame starts with "25". It changes how setPunto reads
     * altitudes and time, and how getDuracion measures length.
     */
    private boolean espuntero = false;
    /**
     * A colour resource id that setTramaNuevo and setTramaSimulacionNuevo switch to red on the
     * first dive over FILTRO_VELOCIDAD. No method in this class sets it back to green.
     */
    public int colorpicadomax = R.color.green;


    public int tiempo_entre_tramas = 0;

    /**
     * While true, setTramaSimulacionNuevo does not append frames to tramas.
     */
    public boolean pararTramas = false;
    /**
     * Set while the last one-second drop was faster than FILTRO_VELOCIDAD. checkMaxAxis then tags
     * closed segments as type 7.
     */
    public boolean espicado = false;
    public boolean milisegundos = false; // La hora de la trama incluye fracción de segundo

    /**
     * Barometric vertical speed in metres per second over the last one-second pair of frames. It
     * is positive when the altitude drops and negative when it rises.
     */
    public double vert_speed = 0;
    public boolean en_picado = false, en_ascenso = false;
    /**
     * How many frames back the vertical speed compares against. 0 means no valid frame has arrived
     * yet, and tramavalida sets it once from the first one.
     */
    public int incr_calc_vert_speed = 0;
    /**
     * max_climb only ever takes smaller values, because climbs give a negative vert_speed, so it
     * holds the fastest climb as a negative number.
     */
    public double max_stoop = 0, max_stoop_anterior = 0, max_climb = 0;
    public double max_stoop_gps = 0, vert_speed_gps = 0;

    /**
     * The previous and the new position of the last simulated frame, for drawing one line piece.
     */
    public LatLng[] linea = new LatLng[2];
    /**
     * One text entry per fast drop: both timestamps, barometric (a:) and GPS (g:) altitudes, and
     * both speeds in km/h.
     */
    public ArrayList<String> lista_picados = new ArrayList<>();

    // Tramas recibidas. Se usan para calcular la velocidad vertical
    public ArrayList<String[]> tramas = new ArrayList<String[]>();

    /**
     * Threshold in metres per second that vert_speed must exceed for a drop to count as a dive.
     */
    public final int
            FILTRO_VELOCIDAD = 14;

    /**
     * Signed GPS altitude taken from field 11 of the newest stored frame.
     */
    public int altura_gps = 0;

    /**
     * Averages the altitude field of each sensor block, found at 18 + 5·i; for example, 3 sensors
     * read fields 18, 23 and 28. Integer division truncates, and a count of 0 (a position-only
     * frame) gives 0.
     */
    public int getBarometricPitch(String[] t){

        int n_elem = Integer.parseInt(t[16]);
        int valor = 0;

        for (int i = 0; i < n_elem; i++) valor += formatPitch(t[17 + 1 + (i * 5)]);

        return n_elem == 0 ? 0 : (valor / n_elem);
    }


    /**
     * Reads the number as a signed 16-bit value: "65526" gives (65536 - 65526) * -1 = -10, and
     * "100" stays 100.
     */
    private int formatPitch(String v) {

        int value;

        if (Integer.parseInt(v) > 32767) value = (65536 - Integer.parseInt(v)) * (-1);
        else value = Integer.parseInt(v);

        return value;
    }

    /**
     * Does the same wrap as formatPitch but returns the input string itself when it is at most
     * 32767, so "007" stays "007".
     */
    private String formatPitchString(String v) {

        String value;

        if (Integer.parseInt(v) > 32767) value = String.valueOf(((65536 - Integer.parseInt(v)) * (-1)));
        else value = v;

        return value;
    }

    /**
     * Values over 512 are shifted down by 1024 and scaled by 0.0039. For example, 1000 gives -24 *
     * 0.0039 = -0.0936.
     */
    private float formatAccelerometer(String v) {

        double auxfloat;

        if (Double.parseDouble(v) > 512) auxfloat = Double.parseDouble(v) - 1024;
        else auxfloat = Double.parseDouble(v);

        // String.format uses the default locale, which may write a decimal comma. The comma is
        // turned into a dot so Float.parseFloat accepts it.
        return Float.parseFloat(String.format("%.4f", auxfloat * 0.0039).replaceAll(",", "."));
    }

    /**
     * Picks a colour from vert_speed in metres per second. Each band includes its lower bound, so
     * exactly 13.8 falls in the second yellow.
     */
    public int getLineColor(){

        int valor;

        // A climbing bird is drawn green whatever the speed, because en_ascenso is checked first.
        if (en_ascenso) valor = Color.GREEN; // Verde
        else if (vert_speed < 8.3) valor = Color.GREEN; // Verde
        else if (vert_speed >=8.3 && vert_speed < 13.8) valor = Color.parseColor("#F1FE00"); //AMARILLO01
        else if (vert_speed >=13.8 && vert_speed < 27.7) valor = Color.parseColor("#FBC300"); //AMARILLO02
        else if (vert_speed >=27.7 && vert_speed < 41.6) valor = Color.parseColor("#FEA200"); //NARANJA
        else if (vert_speed >=41.6 && vert_speed < 55.5) valor = Color.parseColor("#FE5F1F"); //ROJO01
        else if (vert_speed >=55.5 && vert_speed < 69.4) valor = Color.parseColor("#FE3D28"); //ROJO02
        else valor = Color.parseColor("#B42522"); //ROJO03

        return valor;
    }

    /** Constructor vacío */
    public Sesion(){
        // The empty session starts at stoop level 1, with no point list and an empty current
        // frame.
        actualStoop = 1;
        puntos = new ArrayList<Punto>();
        punto = new Punto();
        trama="";
        // Starting at -9999 lets the first altitude checkMaxAltura sees become the maximum, even a
        // negative one.
        maxAltura = -9999;
        birdLatLng = new ArrayList<LatLng>();
        // Sessions start paused, so frames update the current point and maxima but store nothing
        // until setPause(false) and setInit(true).
        pause = true;
        // (0, 0) marks an unknown location. checkMaxAxis and the position maxima test for it
        // before using a fix.
        lastKnownLocation = new LatLng(0, 0);
        lastKnownLocationUdp = new LatLng(0, 0);
        txtData = new ArrayList<String>();
        kmlData = "";
        kmlDataCero = "";
        posMaxAltura = new LatLng(0, 0);
        posMaxSpeed = new LatLng(0, 0);
        posMaxStoop = new LatLng(0, 0);
        posMaxClimb = new LatLng(0, 0);
        // -1 in both pointers means no frame has been accepted yet. setPunto and setPuntoNuevo
        // take their first-frame branch on it.
        punteroAnterior = -1;
        puntero = -1;
        alturaAnterior = -1;
        rtsModel = 1;
        LeeRDSI = "";
    }


    public ArrayList<LatLng> getBirdLatLng() { return birdLatLng; }

    public ArrayList<LatLng> getBirdLatLngUdp() { return birdLatLngUdp; }

    public ArrayList<Punto> getPuntos() { return puntos; }

    public void addBirdLatLng(LatLng posicion) {
        birdLatLng.add(posicion);
    }

    public void addBirdLatLngUdp(LatLng posicion) {
        birdLatLngUdp.add(posicion);
    }
    /**
     * Replaces the list instead of copying into it, so later addBirdLatLngUdp calls also add to
     * the caller's list.
     */
    public void addBirdLatLngUdp(ArrayList<LatLng> posiciones) { birdLatLngUdp = posiciones; }

    public boolean isGuardado() {
        return guardado;
    }

    public void setGuardado(boolean guardado) {
        this.guardado = guardado;
    }

    public int getGpsAltAnterior() {
        return gpsAltAnterior;
    }

    public void setGpsAltAnterior(int gpsAltAnterior) {
        this.gpsAltAnterior = gpsAltAnterior;
    }

    public float getDistancia() {
        return distancia;
    }

    /**
     * When either location is null, distancia keeps its previous value.
     */
    public void setDistancia(Location persona, Location pajaro) {
        if(persona != null && pajaro != null){
            this.distancia = persona.distanceTo(pajaro);
            if(formato == 2){
                // With formato 2 the metre distance from distanceTo is multiplied by 1.0936133.
                this.distancia *= 1.0936133f;
            }
        }
    }

    public int getRtsModel() {
        return rtsModel;
    }

    public void setRtsModel(int rtsModel) {
        this.rtsModel = rtsModel;
    }

    /**
     * With formato 2 the altitudes are compared in feet; the caller's array is left in metres. The
     * position is kept only when both coordinates are nonzero.
     */
    public void checkMaxAltura(int[]aux, LatLng posicion) {
        for (int i=0; i<aux.length;i++){
            int altura = aux[i];
            if(formato == 2){
                altura = (int)(aux[i] * 3.28084f);
            }
            if(altura>getMaxAltura()){
                setMaxAltura(altura);
                if(posicion.latitude!=0 && posicion.longitude!=0) posMaxAltura= posicion;
            }
        }
    }

    /**
     * Only a strictly greater speed moves the maximum. Its position is stored even when it is (0,
     * 0).
     */
    public void checkMaxGPS(int gps,LatLng posicion) {
        if(gps>getMaxGPS()){
            setMaxGPS(gps);
            posMaxSpeed=posicion;
        }
    }

    /**
     * Updates the climb or stoop maximum and splits the polyline whenever the stoop level changes.
     * The closing point is repeated as the last point of the old segment and the first point of
     * the new one, so segments join up.
     */
    public void checkMaxAxis(int axis, boolean eje,LatLng posicion, int altura) {

        // The level before this reading, used both as the type of the segment being closed and to
        // detect a change.
        int anteriorStoop = actualStoop;
        if(eje){
            if(axis>getMaxClimb()){
                setMaxClimb(axis);
                if(posicion.latitude!=0 && posicion.longitude!=0) posMaxClimb= posicion;
                else posMaxClimb= getLastKnownLocation();
            }

            // A climb always sets level 1, so a segment closes here only if the previous level was
            // a dive level and a real location is known.
            actualStoop = 1;
            if(actualStoop !=anteriorStoop && getLastKnownLocation().latitude!=0 && getLastKnownLocation().longitude!=0) {
                if(espicado) tiposLineas.add(7);
                else tiposLineas.add(anteriorStoop);
                actual.add(getLastKnownLocation());
                lineas.add(actual);
                actual=new ArrayList<LatLng>();
            }

            // Locations still at (0, 0) are not added to the open segment while climbing.
            if(getLastKnownLocation().latitude!=0 && getLastKnownLocation().longitude!=0) actual.add(getLastKnownLocation());

        }else{
            // Uses >= so an equal reading still updates the altitude and position of the maximum
            // stoop, although setMaxStoop only stores strictly greater values.
            if(axis>=getMaxStoop()){
                setMaxStoop(axis);
                alturaMaxStoop=altura;
                if(posicion.latitude!=0 && posicion.longitude!=0) posMaxStoop= posicion;
                else posMaxStoop= getLastKnownLocation();
            }

            // Buckets the stoop reading into levels 1 to 7. For example, 120 gives 4 and 250 or
            // more gives 7.
            if(axis < 30) actualStoop = 1;
            if(axis >=30 && axis < 60) actualStoop = 2;
            if(axis >=60 && axis < 100) actualStoop = 3;
            if(axis >=100 && axis < 150) actualStoop = 4;
            if(axis >=150 && axis < 200) actualStoop = 5;
            if(axis >=200 && axis < 250) actualStoop = 6;
            if(axis >=250) actualStoop = 7;

            // On a level change the closed segment is tagged 7 while espicado is set, otherwise
            // with the old level. Unlike the climb branch, this runs even at location (0, 0).
            if(actualStoop !=anteriorStoop) {
                if(espicado) tiposLineas.add(7);
                else tiposLineas.add(anteriorStoop);
                actual.add(getLastKnownLocation());
                lineas.add(actual);
                actual=new ArrayList<LatLng>();
            }


            actual.add(getLastKnownLocation());
        }
    }

    public int getMaxAltura() { return maxAltura; }

    public int getMaxSpeed() { return maxSpeed; }

    public String valorRDSI(){
        return LeeRDSI;
    }

    /**
     * Sets the value unconditionally, unlike setMaxSpeed, setMaxClimb and setMaxGPS, which only
     * raise theirs.
     */
    public void setMaxAltura(int altura) {
        this.maxAltura = altura;
    }

    public void setMaxSpeed(int maxSpeed) {
        if(maxSpeed>getMaxSpeed()){
            this.maxSpeed = maxSpeed;
        }
    }

    public int getMaxStoop() { return maxStoop; }

    /**
     * Keeps the last three maxima. Each new maximum pushes the old values down into maxStoop2 and
     * maxStoop3, but zero values are not pushed.
     */
    public void setMaxStoop(int stoop) {
        if(getMaxStoop() < stoop){
            if(this.maxStoop != 0){

                if (this.maxStoop2 != 0){
                    this.maxStoop3 = this.maxStoop2;
                }
                this.maxStoop2 = this.maxStoop;
            }
            this.maxStoop = stoop;
            // segundos starts at 0, so on the first maximum the time difference is large and the
            // jump check is skipped.
            if(System.currentTimeMillis()/1000 - segundos <= 2){
                // Within 2 s of the previous maximum, a jump of 230 or more over it is undone. For
                // example, 40 then 300 leaves maxStoop at 40, with maxStoop2 also 40.
                if(this.maxStoop - this.maxStoop2 >= 230){
                    this.maxStoop = this.maxStoop2;
                }
            }

            segundos = System.currentTimeMillis()/1000;
        }
    }

    /**
     * Clears both the integer maxima and the vertical-speed maxima. The positions, maxStoop2,
     * maxStoop3 and maxAltura's -9999 start value are not restored, and maxAltura becomes 0.
     */
    public void restartMaxs(){
        maxStoop = 0;
        maxClimb = 0;
        maxAltura = 0;
        maxSpeed = 0;
        maxGPS = 0;

         max_climb = 0;
         max_stoop = 0;
         max_stoop_gps = 0;
    }

    public int getMaxClimb() { return maxClimb; }

    public void setMaxClimb(int climb) {
        if(getMaxClimb()<climb){
            this.maxClimb = climb;
        }
    }

    public int getMaxGPS() {
        return maxGPS;
    }
    public void setMaxGPS(int gps) {
        if(getMaxGPS()<gps){
            this.maxGPS = gps;
        }
    }

    /**
     * Maps batterylvl to an icon. Exactly 0 gives the empty icon, and anything else outside the
     * listed bands, including 90 and above, gives the full one.
     */
    public int getimBattery(){
        int imagen;
        if (getBattery()>=1.0 && getBattery() <20.0) imagen= R.drawable.battery20b;
        else if (getBattery()>=20.0 && getBattery() <40.0) imagen= R.drawable.battery40b;
        else if (getBattery()>=40.0 && getBattery() <60.0) imagen= R.drawable.battery60b;
        else if (getBattery()>=60.0 && getBattery() <80.0) imagen= R.drawable.battery80b;
        else if (getBattery()>=80.0 && getBattery() <90.0) imagen= R.drawable.battery90b;
        else if (getBattery()==0.0) imagen= R.drawable.batterycerob;
        else imagen= R.drawable.batteryfullb;

        return imagen;
    }

    public int getimBatteryrc(){
        int imagen;
        if (getBatteryrc()>=1.0 && getBatteryrc() <20.0) imagen= R.drawable.battery20b;
        else if (getBatteryrc()>=20.0 && getBatteryrc() <40.0) imagen= R.drawable.battery40b;
        else if (getBatteryrc()>=40.0 && getBatteryrc() <60.0) imagen= R.drawable.battery60b;
        else if (getBatteryrc()>=60.0 && getBatteryrc() <80.0) imagen= R.drawable.battery80b;
        else if (getBatteryrc()>=80.0 && getBatteryrc() <90.0) imagen= R.drawable.battery90b;
        else if (getBatteryrc()==0.0) imagen= R.drawable.batterycerob;
        else imagen= R.drawable.batteryfullb;

        return imagen;
    }

    public LatLng getPosMaxAltura() { return posMaxAltura; }

    public LatLng getPosMaxClimb() { return posMaxClimb; }

    public LatLng getPosMaxSpeed() { return posMaxSpeed; }

    public LatLng getPosMaxStoop() { return posMaxStoop; }

    public float getBatteryV() {
        return batteryV;
    }

    public float getBattery() {
        return batterylvl;
    }

    public float getBatteryVrc() {
        return batteryVrc;
    }

    public float getBatteryrc() {
        return batterylvlrc;
    }

    /**
     * Turns a reading in hundredths of a volt into a percentage. "410" gives (4.1 - 3.7) * 10 = 4,
     * so 100, and "390" gives about 2, so 50.
     */
    public void setBattery(String battery) {

        try {
            batteryV = Float.parseFloat(battery);
            float aux = ((batteryV / 100) - 3.7f) * 10;

            if (aux < 0) aux = 0;
            else if (aux > 4) aux = 4;
            // 100 / 4 is integer division and equals 25, so each tenth of a volt above 3.7 adds 25
            // percent.
            aux = aux * (100 / 4);
            batterylvl = aux;
        }
        catch (NumberFormatException nfe) {
            nfe.printStackTrace();
        }
    }

    /**
     * Only rtsModel 1 updates the remote battery. A failed parse still recomputes the level from
     * the previous batteryVrc.
     */
    public void setBatteryrc(String battery) {

        if (getRtsModel() == 1){
            try {
                batteryVrc = Float.parseFloat(battery);
            }
            catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }

            // Linear between 372 and 420: for example, 396 gives 100 - (24 * 100 / 48) = 50.
            if (batteryVrc >= 420) batterylvlrc = 100;
            else if (batteryVrc <= 372) batterylvlrc = 0;
            else if (batteryVrc < 420 && batteryVrc > 372) {
                batterylvlrc = 100 - (((420.0f - batteryVrc) * 100) / (420.0f - 372.0f));
            }
        }
    }

    public int getFormato() {
        return formato;
    }

    public void setFormato(int formato) {
        this.formato = formato;
    }

    public boolean esPuntero() {
        return espuntero;
    }

    /**
     * Actualizar los sensores de bird para que funcione con los 2 tipos de rts
     * @param sensor a modificar
     * @return el nuevo valor del sensor (esté ajustado al nuevo rts)
     */
    private String updateSensor (String sensor ){
        // Wraps readings over 512 down by 1024 and scales by 0.0039, as formatAccelerometer does,
        // but returns the four-decimal text in the default locale.
        double aux = Double.parseDouble(sensor);

        if(aux > 512) aux = (aux - 1024) * 0.0039;
        else aux *= 0.0039;

        return String.format("%.4f", aux);
    }

    /**
     * Parses a frame with StringTokenizer and accepts it only with more than 22 fields, a nonzero
     * pointer in field 1, and a matching id or a requested id of 0. Returns false otherwise; parse
     * errors in the numeric fields are thrown to the caller.
     */
    public boolean setTrama(String trama, int id, int formato){

        this.formato = formato;
        this.trama = trama;

        // StringTokenizer treats consecutive commas as one, so empty fields vanish and later field
        // indexes shift.
        StringTokenizer tokenizer = new StringTokenizer(trama, ",");

        int nElem = tokenizer.countTokens(); // Número de elementos que contiene la trama

        if(nElem > 22){ // El mínimo número de elem de la trama debería de ser 23 ( Es importante porque RTS puede enviar tramas corruptas )

            // This value is taken from the previous point and is overwritten again below only if
            // the frame is accepted.
            punteroAnterior = punto.getPunteroAnterior(); // El puntero anterior debe de ser el mismo que tenía la variable punto.
            btdata = new String[nElem];
            for(int i=0; i < nElem; i++){
                btdata[i] = tokenizer.nextToken();
            }

            // Pointer frames take time and sensor values differently in setPunto and in the text
            // lines below.
            espuntero = btdata[4].startsWith("25");

            // Si el puntero no es cero y la trama contiene el id conocido, o el id buscado es cero...
            btdata[0] = String.valueOf(Integer.parseInt(btdata[0].replaceAll("[\\D]", "")));
            // The non-digit characters stripped above mean that an id such as "ID12" compares as
            // 12.
            if( (Integer.parseInt(btdata[1]) != 0 && ( Integer.parseInt(btdata[0]) == id )) || (Integer.parseInt(btdata[1]) != 0 && id == 0)){

                // These three values must be read before punto is replaced, because alturaAnterior
                // comes from the previous point.
                punteroAnterior = puntero;
                puntero = Integer.parseInt(btdata[1]);
                alturaAnterior = punto.getAltura();
                // Uses the non-short-circuit & on two booleans, so the result is the same as &&.
                if (init & !pause) {
                    punto = new Punto();
                    setPunto();

                    // A point is stored only when both coordinates are nonzero, but the maxima
                    // below are checked for every accepted frame.
                    if (!(punto.getLat() == 0.0 || punto.getLon() == 0.0)) {
                        setLastKnownLocation(punto.getLatLng());
                        puntos.add(getPunto());
                        addBirdLatLng(punto.getLatLng());
                    }

                    checkMaxAltura(punto.getAlturas(), punto.getLatLng());
                    checkMaxGPS(punto.getGpsSpeed(), punto.getLatLng());
                    checkMaxAxis(punto.getAxisSpeed(), punto.getPajaroAscenso(), punto.getLatLng(), punto.getAltura());

                    // The pointer counts samples, and each text line below takes the next number.
                    int txtContador = punto.getPuntero();

                    // Frames over 36 fields carry four sensor blocks of five fields, starting at
                    // 17. Shorter ones write only the first block.
                    if (!espuntero){
                        if(btdata.length > 36) {
                            txtData.add(punto.getIdRTS() + " " + txtContador + " " + punto.getTemperatura() + "º " + punto.getAltura0() + "m " + btdata[19] + " " + btdata[20] + " " + btdata[21] + " " + punto.getTiempo() + " \r\n");
                            txtContador++;
                            txtData.add(btdata[0] + " " + txtContador + " " + punto.getTemperatura() + "º " + punto.getAltura1() + "m " + btdata[24] + " " + btdata[25] + " " + btdata[26] + " " + punto.getTiempo() + " \r\n");
                            txtContador++;
                            txtData.add(btdata[0] + " " + txtContador + " " + punto.getTemperatura() + "º " + punto.getAltura2() + "m " + btdata[29] + " " + btdata[30] + " " + btdata[31] + " " + punto.getTiempo() + " \r\n");
                            txtContador++;
                            txtData.add(btdata[0] + " " + txtContador + " " + punto.getTemperatura() + "º " + punto.getAltura3() + "m " + btdata[34] + " " + btdata[35] + " " + btdata[36] + " " + punto.getTiempo() + " \r\n");
                        }else if(btdata.length > 21){
                            txtData.add(punto.getIdRTS() + " " + txtContador + " " + punto.getTemperatura() + "º " + punto.getAltura0() + "m " + btdata[19] + " " + btdata[20] + " " + btdata[21] + " " + punto.getTiempo() + " \r\n");
                        }
                    }else{
                        // Pointer frames have their raw accelerometer values rescaled through
                        // updateSensor before writing.
                        txtData.add(punto.getIdRTS() + " " + txtContador + " " + punto.getTemperatura() + "º " + punto.getAltura0() + "m " + updateSensor(btdata[19])  + " " + updateSensor(btdata[20]) + " " + updateSensor(btdata[21]) + " " + punto.getTiempo() + " \r\n");
                    }

                    // The summary line uses txtContador after the increments, so with four blocks
                    // it carries the pointer plus 3.
                    txtData.add(btdata[0] + " " + txtContador + " " + btdata[3] + "," + btdata[4] + "," + btdata[5] + "," + btdata[6] + "," + btdata[7] + "," + btdata[8] + "," + punto.getAltura() + "," + punto.getDireccion() + "," + punto.getGpsSpeed() + "," + punto.getTemperatura() + ",x\r\n");

                } else {
                    // When not recording, the point and maxima still follow the frame, but nothing
                    // goes into puntos, birdLatLng or txtData. Unlike the recording branch, a (0,
                    // 0) fix becomes the last known location here.
                    punto = new Punto();
                    setPunto();
                    setLastKnownLocation(punto.getLatLng());

                    checkMaxAltura(punto.getAlturas(), punto.getLatLng());
                    checkMaxGPS(punto.getGpsSpeed(), punto.getLatLng());
                    checkMaxAxis(punto.getAxisSpeed(), punto.getPajaroAscenso(), punto.getLatLng(), punto.getAltura());


                }
            }else{
                return false;
            }
            return true; // Si ha llegado hasta aquí, es porque ha habido éxito
        }else{
            return false;
        }
    }

    /**
     * Works like setTrama, except for how the text lines are written.
     */
    public boolean setTramaSimulacion(String trama, int id, int formato){

        this.formato = formato;
        this.trama = trama;


        StringTokenizer tokenizer = new StringTokenizer(trama, ",");

        int nElem = tokenizer.countTokens(); // Número de elementos que contiene la trama

        if(nElem > 22){ // El mínimo número de elem de la trama debería de ser 23 ( Es importante porque RTS puede enviar tramas corruptas )

            punteroAnterior = punto.getPunteroAnterior(); // El puntero anterior debe de ser el mismo que tenía la variable punto.
            btdata = new String[nElem];
            for(int i=0; i < nElem; i++){
                btdata[i] = tokenizer.nextToken();
            }

            espuntero = btdata[4].startsWith("25");

            // Si el puntero no es cero y la trama contiene el id conocido, o el id buscado es cero...
            btdata[0] = String.valueOf(Integer.parseInt(btdata[0].replaceAll("[\\D]", "")));
            if( (Integer.parseInt(btdata[1]) != 0 && ( Integer.parseInt(btdata[0]) == id )) || (Integer.parseInt(btdata[1]) != 0 && id == 0)){

                punteroAnterior = puntero;
                puntero = Integer.parseInt(btdata[1]);
                alturaAnterior = punto.getAltura();
                if (init & !pause) {
                    punto = new Punto();
                    setPunto();

                    if (!(punto.getLat() == 0.0 || punto.getLon() == 0.0)) {
                        setLastKnownLocation(punto.getLatLng());
                        puntos.add(getPunto());
                        addBirdLatLng(punto.getLatLng());
                    }

                    checkMaxAltura(punto.getAlturas(), punto.getLatLng());
                    checkMaxGPS(punto.getGpsSpeed(), punto.getLatLng());
                    checkMaxAxis(punto.getAxisSpeed(), punto.getPajaroAscenso(), punto.getLatLng(), punto.getAltura());

                    int txtContador = punto.getPuntero();

                    // The first sensor line is always written. Frames that are not pointer frames
                    // add three more from fields 24 to 36, so they need at least 37 fields.
                    txtData.add(punto.getIdRTS() + " " + txtContador + " " + punto.getTemperatura() + "º " + punto.getAltura0() + "m " + btdata[19] + " " + btdata[20] + " " + btdata[21] + " " + punto.getTiempo() + " \r\n");

                    if (!espuntero){
                        txtContador++;
                        txtData.add(btdata[0] + " " + txtContador + " " + punto.getTemperatura() + "º " + punto.getAltura1() + "m " + btdata[24] + " " + btdata[25] + " " + btdata[26] + " " + punto.getTiempo() + " \r\n");
                        txtContador++;
                        txtData.add(btdata[0] + " " + txtContador + " " + punto.getTemperatura() + "º " + punto.getAltura2() + "m " + btdata[29] + " " + btdata[30] + " " + btdata[31] + " " + punto.getTiempo() + " \r\n");
                        txtContador++;
                        txtData.add(btdata[0] + " " + txtContador + " " + punto.getTemperatura() + "º " + punto.getAltura3() + "m " + btdata[34] + " " + btdata[35] + " " + btdata[36] + " " + punto.getTiempo() + " \r\n");
                    }

                    txtData.add(btdata[0] + " " + txtContador + " " + btdata[3] + "," + btdata[4] + "," + btdata[5] + "," + btdata[6] + "," + btdata[7] + "," + btdata[8] + "," + punto.getAltura() + "," + punto.getDireccion() + "," + punto.getGpsSpeed() + "," + punto.getTemperatura() + ",x\r\n");
                } else {
                    punto = new Punto();
                    setPunto();
                    setLastKnownLocation(punto.getLatLng());

                    checkMaxAltura(punto.getAlturas(), punto.getLatLng());
                    checkMaxGPS(punto.getGpsSpeed(), punto.getLatLng());
                    checkMaxAxis(punto.getAxisSpeed(), punto.getPajaroAscenso(), punto.getLatLng(), punto.getAltura());


                }
            }else{
                return false;
            }
            return true; // Si ha llegado hasta aquí, es porque ha habido éxito
        }else{
            return false;
        }
    }

    public void setPunto(){

        // A frame over 36 fields reads four altitudes and takes its time from its last field, the
        // one the app appends. Shorter frames and pointer frames take their time from field 4 via
        // horaToCronometro. Battery levels come from fields 12 and 13 for every frame.
        if(punteroAnterior != -1){

            // Only this branch, for frames after the first, calls setTiempoEje and setAxisSpeed,
            // so the first frame gets no axis speed.
            punto.setIdRTS(btdata[0]);
            punto.setIdFecha(btdata[3], btdata[4]);
            punto.setPunteroAnterior(punteroAnterior);
            punto.setPuntero(puntero);
            punto.setAlturaAnterior(alturaAnterior);

            punto.setLat(btdata[5], btdata[6]);
            punto.setLon(btdata[7], btdata[8]);
            punto.setLatLng();
            punto.setDireccion(btdata[10]);

            punto.setTemperatura(btdata[17], formato);

            punto.setVelocidadGPS(btdata[9], formato);

            if (!espuntero){
                if(btdata.length > 36) {
                    punto.setAltura(btdata[18], btdata[23], btdata[28], btdata[33], formato);
                    punto.setTiempo(btdata[btdata.length - 1]);
                    punto.setmSensores(btdata[19], btdata[20], btdata[21], btdata[24], btdata[25], btdata[26], btdata[29], btdata[30], btdata[31], btdata[34], btdata[35], btdata[36]);
                }else{
                    punto.setAltura(btdata[18], formato);
                    punto.setTiempo(horaToCronometro(btdata[4]));
                    punto.setmSensores(btdata[19], btdata[20], btdata[21]);
                }
            }else{
                punto.setAltura(btdata[18], formato);
                punto.setTiempo(horaToCronometro(btdata[4]));
                punto.setmSensores(btdata[19], btdata[20], btdata[21]);
            }

            punto.setTiempoEje();

            punto.setAxisSpeed(formato);

            setBattery(btdata[12]);
            setBatteryrc(btdata[13]);

        }else{
            // First accepted frame: the point's previous altitude is set to its own altitude,
            // since there is nothing earlier to compare with.
            punto.setPunteroAnterior(punteroAnterior);
            punto.setPuntero(puntero);

            punto.setIdRTS(btdata[0]);
            punto.setIdFecha(btdata[3], btdata[4]);
            punto.setLat(btdata[5], btdata[6]);
            punto.setLon(btdata[7], btdata[8]);
            punto.setLatLng();
            punto.setDireccion(btdata[10]);

            punto.setTemperatura(btdata[17], formato);

            punto.setVelocidadGPS(btdata[9], formato);

            if (!espuntero){
                if(btdata.length > 36) {
                    punto.setAltura(btdata[18], btdata[23], btdata[28], btdata[33], formato);
                    punto.setTiempo(btdata[btdata.length - 1]);
                    punto.setmSensores(btdata[19], btdata[20], btdata[21], btdata[24], btdata[25], btdata[26], btdata[29], btdata[30], btdata[31], btdata[34], btdata[35], btdata[36]);
                }else{
                    punto.setAltura(btdata[18], formato);
                    punto.setTiempo(horaToCronometro(btdata[4]));
                    punto.setmSensores(btdata[19], btdata[20], btdata[21]);
                }
            }else{
                punto.setAltura(btdata[18], formato);
                punto.setTiempo(horaToCronometro(btdata[4]));
                punto.setmSensores(btdata[19], btdata[20], btdata[21]);
            }


            setBattery(btdata[12]);
            setBatteryrc(btdata[13]);

            punto.setAlturaAnterior(punto.getAltura());
        }
    }

    public Punto getPunto(){ return punto; }

    public int getPuntosSize(){ return puntos.size(); }

    public LatLng getLastKnownLocation() { return lastKnownLocation; }

    public void setLastKnownLocation(LatLng lastKnownLocation) { this.lastKnownLocation = lastKnownLocation; }

    /**
     * Reformats a six-digit time: "123456" becomes "12:34.560". Inputs shorter than four
     * characters throw.
     */
    private String horaToCronometro(String hora){
        return hora.substring(0, 2) + ":" + hora.substring(2,4) + "." + hora.substring(4) + "0";
    }

    /**
     * Returns null when no point has been stored.
     */
    public LatLng getLastLatLng(){

        if(!puntos.isEmpty()) return puntos.get(puntos.size()-1).getLatLng();

        return null;
    }

    /**
     * Needs at least one stored point. With none, get throws IndexOutOfBoundsException, and so do
     * getIdentificador, getRtsID and getDuracion.
     */
    public Punto getLastPunto(){
        return puntos.get(puntos.size()-1);
    }

    public long getIdentificador(){
        return getLastPunto().getIdFecha();
    }

    /**
     * Normal frames report the time of the last stored point. Pointer frames count each stored
     * point as a tenth of a second.
     */
    public String getDuracion(){
        String aux = "";
        if (!espuntero){
            aux = getLastPunto().getTiempo();
        }else{
            // For example, 605 points give 60.5 s, which is 1.0083 minutes, and so "1:0". Seconds
            // are truncated and not zero-padded.
            float tiempo = ((float)getPuntos().size()/10);
            tiempo = tiempo/60;
            float segundos = (tiempo - (int)tiempo)*60;
            aux = String.valueOf((int)tiempo)+ ":" +String.valueOf((int)segundos);

        }
        return aux;
    }

    public int getRtsID(){
        return getLastPunto().getIdRTS();
    }

    public int getNumeroPuntos(){ return puntos.size(); }

    public int getOffsetAltura() { return offsetAltura; }

    /** The offset getBdSession took from the track's altitudes in kmlData. */
    public int getOffsetPreciso() { return offsetPreciso; }

    public void setOffsetAltura(int offsetAltura) { this.offsetAltura = offsetAltura; }

    public int getOffsetGPS() { return offsetGPS; }

    public void setOffsetGPS(int offsetGPS) { this.offsetGPS = offsetGPS; }

    public boolean isInit() { return init; }

    public void setInit(boolean init) { this.init = init; }

    public boolean isPause() { return pause; }

    public void setPause(boolean pause) { this.pause = pause; }

    /**
     * Copies the maxima, their positions, offsets and stored points into a new bdSession. It also
     * appends every point to kmlData and kmlDataCero, so a second call appends the track again.
     */
    public bdSession getBdSession(){
        bdSession b;
        RealmList<bdPunto> bdPuntos;

        b = new bdSession();
        bdPuntos = new RealmList<bdPunto>();

        b.setFormato(getFormato());
        // The session id comes from the last point's date and time, so at least one point must be
        // stored.
        b.setId(getIdentificador());
        b.setMaxAltura(getMaxAltura());
        b.setMaxClimbingRate(getMaxClimb());
        b.setMaxSpeed(getMaxGPS());
        b.setMaxStoopSpeed(getMaxStoop());
        b.setDuration(getDuracion());
        b.setIdRTS(getRtsID());
        b.setOffsetGPS(getOffsetGPS());
        b.setOffsetAltura(offsetAltura);
        b.setLatMaxAltura(posMaxAltura.latitude);
        b.setLonMaxAltura(posMaxAltura.longitude);
        b.setLatMaxClimb(posMaxClimb.latitude);
        b.setLonMaxClimb(posMaxClimb.longitude);
        b.setLatMaxSpeed(posMaxSpeed.latitude);
        b.setLonMaxSpeed(posMaxSpeed.longitude);
        b.setLatMaxStoop(posMaxStoop.latitude);
        b.setLonMaxStoop(posMaxStoop.longitude);
        b.setAlturaMaxStoop(alturaMaxStoop);
        // The lists are passed by reference, not copied.
        b.setTramasBL(tramasBL);
        b.setUserGPS(userGPS);

        for(int i = 0; i < puntos.size();i++){
            bdPunto puntobd = new bdPunto();
            puntobd.setmAlturas(puntos.get(i).getAltimetros());
            puntobd.setmSensores(puntos.get(i).getStrSensores());
            puntobd.setTiempo(puntos.get(i).getTiempo());
            puntobd.setAltura(puntos.get(i).getAltura());
            puntobd.setLat(puntos.get(i).getLat());
            puntobd.setLon(puntos.get(i).getLon());

            // offsetPreciso is the first point's altitude less alturaGoogle; 120 and 100 give 20,
            // 90 and 100 give -10. That offset is subtracted from every altitude, so the track
            // starts at alturaGoogle.
            offsetPreciso = puntos.get(0).getAltura() - alturaGoogle;

            // kmlData lists longitude, latitude and corrected altitude separated by spaces.
            // kmlDataCero lists the same positions at altitude 0.
            kmlData += puntobd.getLon() + "," + puntobd.getLat() + "," + (puntobd.getAltura() - offsetPreciso) + " ";
            kmlDataCero += puntobd.getLon() + "," + puntobd.getLat() + "," +  0 + " ";
            bdPuntos.add(puntobd);

        }
        b.setPuntos(bdPuntos);

        return b;
    }

    public int getAlturaMaxStoop() {
        return alturaMaxStoop;
    }

    public String getKmlData() {
        return kmlData;
    }
    /**
     * Clears only the point list and bird positions. Lines, text data, frames and maxima stay.
     */
    public void clearAll(){
        puntos.clear();
        birdLatLng.clear();
    }
    public void clearPuntos(){ puntos.clear();}

    public String getKmlDataCero() {
        return kmlDataCero;
    }

    public ArrayList<String> getTxtData() {
        return txtData;
    }

    /**
     * Gives the compass bearing from the person to the bird in degrees, treating latitude and
     * longitude as a flat grid. A bird north-east at equal offsets gives 90 - 45 = 45, and one
     * south-west gives 270 - 45 = 225.
     */
    public double getAngle(Persona p) {

        // Each branch needs both coordinates to differ. When either one is equal, no branch runs
        // and the previous angle is returned.
        if (p.getLat() < getLastKnownLocation().latitude && p.getLon() < getLastKnownLocation().longitude ){
            angle = 90 - Math.toDegrees(Math.atan((getLastKnownLocation().latitude-p.getLat())/(getLastKnownLocation().longitude-p.getLon())));
        } else if (p.getLat() > getLastKnownLocation().latitude && p.getLon() < getLastKnownLocation().longitude ){
            angle = Math.toDegrees(Math.atan((p.getLat()-getLastKnownLocation().latitude)/(getLastKnownLocation().longitude-p.getLon())))+90;
        } else if (p.getLat() > getLastKnownLocation().latitude && p.getLon() > getLastKnownLocation().longitude ){
            angle = 270 - Math.toDegrees(Math.atan((p.getLat()-getLastKnownLocation().latitude)/(p.getLon()-getLastKnownLocation().longitude)));
        } else if (p.getLat() < getLastKnownLocation().latitude && p.getLon() > getLastKnownLocation().longitude ){
            angle = Math.toDegrees(Math.atan((getLastKnownLocation().latitude-p.getLat())/(p.getLon()-getLastKnownLocation().longitude)))+270;
        }

        return angle;
    }

    /**
     * Elevation angle in degrees from distance and height: 100 up over 100 away gives 45. A
     * distance of 0 with a positive height gives 90.
     */
    public double getAngleVuelo(Persona p,float distancia, int altura) {

        double diferencialAltura = altura;
        double cateto2 =distancia;

        return Math.toDegrees(Math.atan(diferencialAltura/cateto2));
    }

    public int getMaxStoop2() {
        return maxStoop2;
    }

    public int getMaxStoop3() {
        return maxStoop3;
    }

    public void setLastKnownLocationUdp(LatLng punto) {
        lastKnownLocationUdp = punto;
    }

    public LatLng getLastKnownLocationUdp() {
        return lastKnownLocationUdp;
    }

    public ArrayList<String> getTramasBL() {
        return tramasBL;
    }

    /**
     * A 23-field frame is not stored as given. What is stored is the last parsed frame, btdata,
     * without its last field and joined with commas. Any other frame is stored unchanged.
     */
    public void addTramaBL(String tramabl){
        String nueva;

        StringTokenizer tokenizer = new StringTokenizer(tramabl, ",");
        if(tokenizer.countTokens() == 23){
            String[] cadenaCorta = Arrays.copyOf(btdata, btdata.length - 1);
            nueva = TextUtils.join(",", cadenaCorta);

            tramasBL.add(nueva);
        }else{
            tramasBL.add(tramabl);
        }

    }

    public void addUserGPS(LatLng posicion){ userGPS.add(posicion); }

    public ArrayList<LatLng> getUserGPS(){ return userGPS; }

    public void setAlturaGoogle(int alturaGoogle) { this.alturaGoogle = alturaGoogle; }

    public ArrayList<ArrayList<LatLng>> getLineas() { return lineas;}

    public ArrayList<Integer> getTiposLineas() { return tiposLineas;}

    public ArrayList<LatLng> getActual() { return actual;}

    public Integer getActualStoop() {
        return actualStoop;
    }

    private int punteroAnterior;
    private int puntero;
    private int alturaAnterior;
    private int rtsModel;

    private int gpsAltAnterior;

    private String LeeRDSI;

    private Punto punto;

    private ArrayList<Punto> puntos;

    private LatLng lastKnownLocation, lastKnownLocationUdp;

    private boolean init, pause;

    private String trama;
    private int formato;

    private String kmlData;
    private String kmlDataCero;
    private ArrayList<String> txtData;

    private LatLng posMaxAltura, posMaxSpeed, posMaxStoop, posMaxClimb;
    private int maxAltura, maxSpeed, maxClimb, maxGPS, maxStoop,offsetAltura,offsetGPS;
    private float batteryV, batterylvl, batteryVrc, batterylvlrc, distancia;

    private ArrayList<LatLng> birdLatLng;

    private int maxStoop2, maxStoop3, alturaMaxStoop;
    private long segundos;

    private boolean guardado;

    private Integer actualStoop;

    /**
     * Checks id, length and pointer for the split-based parsers. Any parse error or missing field
     * makes it return false.
     */
    private boolean tramavalida(String[] t, int id){
        int id_disp,punt;
        boolean b=false;

        try{
            // Rewrites t[0] to digits only and also updates punteroAnterior and milisegundos as
            // side effects, even when the frame is rejected.
            t[0] = String.valueOf(Integer.parseInt(t[0].replaceAll("[\\D]", "")));
            id_disp = Integer.parseInt(t[0]); // t[0] es el id del RTS
            punteroAnterior = punto.getPunteroAnterior(); // El puntero anterior debe de ser el mismo que tenía la variable punto.

            // A time field longer than six characters carries hundredths of a second after the
            // seconds.
            milisegundos = (t[4].length() > 6);

            /* Recoge la frecuencia de la trama, para saber contra cuántas tramas se calcula la velocidad vertical. */

                if(incr_calc_vert_speed == 0) {
                    // Runs only once per session: a rate of 100 in field 15 gives 1000 / 100 = 10
                    // frames back, which becomes 1 without fractional seconds. A rate of 0 throws
                    // and the frame is rejected.
                    incr_calc_vert_speed = 1000 / Integer.parseInt(t[15]); // Número de tramas entre las que se calcula la velocidad vertical
                    incr_calc_vert_speed = (incr_calc_vert_speed < 1) ? 1 : incr_calc_vert_speed;
                    incr_calc_vert_speed = (milisegundos) ? incr_calc_vert_speed : 1;
                }

            punt = Integer.parseInt(t[1]); // t[1] es el número de puntero
            int sensores = Integer.parseInt(t[16]); // Campo del número de sensores

            // Si el id coincide o el id buscado es cero, el tamaño es el esperado y el puntero no es cero...
            int tamañoesperado = 17 + (5 * sensores) + 1 + 1;                                    // Tamaño esperado de t
            // With 4 sensors the frame must have 17 + 20 + 2 = 39 fields, or 40 with an extra one.
            b = (id == id_disp || id == 0) && (t.length==tamañoesperado || t.length==tamañoesperado+1) && (punt!=0);
        }catch(Exception ignored){}

        return b;
    }

    /**
     * Parses a split-based frame, updates vertical speed, the current point and the maxima, and
     * while recording stores the point and writes text lines. Any exception returns false, but
     * changes already made, such as the appended frame, stay.
     */
    public boolean setTramaNuevo(String trama, int id, int formato){

        try {

            this.formato = formato;
            this.trama = trama;

            // Unlike StringTokenizer, split keeps empty middle fields, so field positions hold
            // even when a value is blank. Trailing empty fields are dropped.
            btdata = trama.split(",");

            if (tramavalida(btdata, id)) { // Si la trama es válida, empieza todo el follón

                // Every valid frame is kept, so the comparison frame incr_calc_vert_speed steps
                // back is always available once enough have arrived.
                tramas.add(btdata);

                if (tramas.size() > 0) {

                    // With incr_calc_vert_speed 10, the first speed needs 11 frames and compares
                    // index 10 with index 0.
                    if (tramas.size() > incr_calc_vert_speed) {

                        int index_actual = tramas.size() - 1;                                       // El último elemento de tramas
                        int index_anterior = index_actual - incr_calc_vert_speed;                   // El segundo elem de tramas desde el que se establece hasta donde hay que calcular


                        int tiemp_anterior = getMiliseconds(tramas.get(index_anterior)[4]);
                        int tiemp_actual = getMiliseconds(tramas.get(index_actual)[4]);

                        int tiempo_entre_tramas = (tiemp_actual - tiemp_anterior);
                        int alt_actual_gps = formatPitch(tramas.get(index_actual)[11]);

                        altura_gps = alt_actual_gps;

                        // Speed is worked out only for exactly one second between the two frames.
                        // Any other gap, including a negative one across midnight, leaves the
                        // previous vert_speed.
                        if (tiempo_entre_tramas == 1000) {

                            int alt_anterior = getBarometricPitch(tramas.get(index_anterior));
                            int alt_anterior_gps = formatPitch(tramas.get(index_anterior)[11]);

                            int alt_actual = getBarometricPitch(tramas.get(index_actual));

                            int multiplicador_vert_speed = tiempo_entre_tramas / 1000; // Se hace el redondeo para los compas de solo emitir trama por segundo
                            vert_speed = (alt_anterior - alt_actual) / multiplicador_vert_speed;  // Se hace la separación entre altitudes para que funcione el filtrado de picado ( > 14 m/s)

                            vert_speed_gps = (alt_anterior_gps - alt_actual_gps) / multiplicador_vert_speed;

                            // For example, 500 m then 480 m gives vert_speed 20, en_picado true,
                            // and, since 20 > 14, a dive.
                            en_picado = (alt_anterior > alt_actual);
                            en_ascenso = (alt_anterior < alt_actual);

                            if (en_picado) {

                                    // The GPS stoop maximum rises on any drop, even one below the
                                    // dive threshold.
                                    if (vert_speed_gps > max_stoop_gps) max_stoop_gps = vert_speed_gps;

                                    if (vert_speed > FILTRO_VELOCIDAD) {

                                        espicado = true;
                                        colorpicadomax = R.color.red;


                                        if (milisegundos) {
                                            // With fractional timestamps, a new barometric maximum
                                            // more than 5.5 m/s over the GPS maximum is zeroed. It
                                            // then neither sets max_stoop nor shows in the logged
                                            // km/h.
                                            if (vert_speed > max_stoop && vert_speed - max_stoop_gps > 5.5)
                                                vert_speed = 0;
                                        }

                                        if (vert_speed > max_stoop) max_stoop = vert_speed;

                                        lista_picados.add("" + tramas.get(index_anterior)[4] + ", a:" + alt_anterior + ", g:" + alt_anterior_gps +
                                                " | " + tramas.get(index_actual)[4] + ", a:" + alt_actual + ", g:" + alt_actual_gps +
                                                " | va:" + ((int) (vert_speed * 3.6)) + "km/h" + ", vg:" + ((int) (vert_speed_gps * 3.6)) + "km/h");
                                    } else espicado = false;
                            }
                            else max_climb = (vert_speed < max_climb) ? vert_speed : max_climb;
                        }
                    }
                }

                // Set after the speed step, so pointer state below describes this frame.
                espuntero = btdata[4].startsWith("25");
                punteroAnterior = puntero;
                puntero = Integer.parseInt(btdata[1]);
                // Captured before punto is replaced, so it holds the previous point's altitude.
                alturaAnterior = punto.getAltura();
                punto = new Punto();
                setPuntoNuevo();
                // The point and maxima are updated either way. Storage and text lines need init
                // true and pause false.
                if (init & !pause) {
                    if ((punto.getLat() != 0.0 & punto.getLon() != 0.0)) {
                        setLastKnownLocation(punto.getLatLng());
                        puntos.add(getPunto());
                        addBirdLatLng(punto.getLatLng());
                    }

                    checkMaxAltura(punto.getAlturas(), punto.getLatLng());
                    checkMaxGPS(punto.getGpsSpeed(), punto.getLatLng());
                    checkMaxAxis(punto.getAxisSpeed(), punto.getPajaroAscenso(), punto.getLatLng(), punto.getAltura());

                    // Field 16 holds the number of sensor blocks, so one text line is written per
                    // block.
                    generarTXTNuevo(Integer.parseInt(btdata[16]));
                } else {
                    // When not recording, the location is updated even if it is (0, 0).
                    setLastKnownLocation(punto.getLatLng());

                    checkMaxAltura(punto.getAlturas(), punto.getLatLng());
                    checkMaxGPS(punto.getGpsSpeed(), punto.getLatLng());
                    checkMaxAxis(punto.getAxisSpeed(), punto.getPajaroAscenso(), punto.getLatLng(), punto.getAltura());
                }
            }
            else{
                return false;
            }
        }catch(Exception ignored){return false;}
        return true;
    }

    /**
     * Same speed steps as setTramaNuevo, but nothing is stored in puntos or txtData. The last
     * location is always updated, and linea gets the previous and new positions.
     */
    public boolean setTramaSimulacionNuevo(String trama, int id, int formato){

        try {
            this.formato = formato;
            this.trama = trama;

            btdata = trama.split(",");

            if (tramavalida(btdata, id)) {

                // With pararTramas set, the frame is not appended, so the speed is recomputed from
                // the same two stored frames.
                if(!pararTramas) tramas.add(btdata);

                if (tramas.size() > 0) {
                    if (tramas.size() > incr_calc_vert_speed) {
                        int index_actual = tramas.size() - 1;                                       // El último elemento de tramas
                        int index_anterior = index_actual - incr_calc_vert_speed;                   // El segundo elem de tramas desde el que se establece hasta donde hay que calcular

                        int tiemp_anterior = getMiliseconds(tramas.get(index_anterior)[4]);
                        int tiemp_actual = getMiliseconds(tramas.get(index_actual)[4]);

                        int tiempo_entre_tramas = (tiemp_actual - tiemp_anterior);
                        int alt_actual_gps = formatPitch(tramas.get(index_actual)[11]);


                        altura_gps = alt_actual_gps;


                        if (tiempo_entre_tramas == 1000) {

                            int alt_anterior = getBarometricPitch(tramas.get(index_anterior));
                            int alt_anterior_gps = formatPitch(tramas.get(index_anterior)[11]);

                            int alt_actual = getBarometricPitch(tramas.get(index_actual));

                            int multiplicador_vert_speed = tiempo_entre_tramas / 1000;
                            vert_speed = (alt_anterior - alt_actual) / multiplicador_vert_speed;

                            vert_speed_gps = (alt_anterior_gps - alt_actual_gps) / multiplicador_vert_speed;

                            en_picado = (alt_anterior > alt_actual);
                            en_ascenso = (alt_anterior < alt_actual);


                            if (en_picado) {

                                if (vert_speed_gps > max_stoop_gps) max_stoop_gps = vert_speed_gps;

                                if (vert_speed > FILTRO_VELOCIDAD) {

                                    espicado = true;
                                    colorpicadomax = R.color.red;

                                    if (milisegundos) { // Descarta picos del barómetro que se alejan demasiado del GPS

                                        if (vert_speed > max_stoop && vert_speed - max_stoop_gps > 5.5) vert_speed = 0;
                                    }

                                    if (vert_speed > max_stoop) max_stoop = vert_speed;

                                    lista_picados.add("" + tramas.get(index_anterior)[4] + ", a:" + alt_anterior + ", g:" + alt_anterior_gps +
                                            " | " + tramas.get(index_actual)[4] + ", a:" + alt_actual + ", g:" + alt_actual_gps +
                                            " | va:" + ((int) (vert_speed * 3.6)) + "km/h" + ", vg:" + ((int) (vert_speed_gps * 3.6)) + "km/h");
                                } else espicado = false;
                            } else max_climb = (vert_speed < max_climb) ? vert_speed : max_climb;
                        }
                    }
                }

                espuntero = btdata[4].startsWith("25");

                punteroAnterior = puntero;
                puntero = Integer.parseInt(btdata[1]);
                alturaAnterior = punto.getAltura();

                linea[0] = punto.getLatLng();

                punto = new Punto();
                setPuntoNuevo();
                linea[1] = punto.getLatLng();

                setLastKnownLocation(punto.getLatLng());

                checkMaxAltura(punto.getAlturas(), punto.getLatLng());
                checkMaxGPS(punto.getGpsSpeed(), punto.getLatLng());
                checkMaxAxis(punto.getAxisSpeed(), punto.getPajaroAscenso(), punto.getLatLng(), punto.getAltura());
            } else {
                return false;
            }
            return true;
        }catch(Exception e){return false;}
    }

    /**
     * Fills the new punto from btdata using blocks of five fields per sensor. Any exception is
     * swallowed, leaving the point partly filled.
     */
    public void setPuntoNuevo(){

        try {

            // Only this branch, for frames after the first, calls setTiempoEje and setAxisSpeed.
            if (punteroAnterior != -1) {

                punto.setIdRTS(btdata[0]);              // ID
                punto.setPuntero(puntero);              // Puntero actual
                punto.setPunteroAnterior(punteroAnterior);

                punto.setIdFecha(btdata[3], btdata[4]); // Fecha y hora

                punto.setLat(btdata[5], btdata[6]);     // Latitud
                punto.setLon(btdata[7], btdata[8]);     // Longitud
                punto.setLatLng();                      // LatLng

                punto.setVelocidadGPS(btdata[9], formato);
                punto.setDireccion(btdata[10]);

		        setBattery(btdata[12]);
		        setBatteryrc(btdata[13]);
                // Field 14 is copied as text and returned later by valorRDSI.
                LeeRDSI = btdata[14];

                punto.setAlturaAnterior(alturaAnterior);

                int intervalo_sensores = Integer.parseInt(btdata[15]);
                int num_sensores = Integer.parseInt(btdata[16]);

                // With 0 sensors, nothing beyond the GPS fields is set on the point, and a message
                // is logged instead.
                if (num_sensores > 0) {

                    String tem[] = new String[num_sensores];
                    String alt[] = new String[num_sensores];
                    String acc[][] = new String[num_sensores][3];

                    for (int a = 0; a < num_sensores; a++) {

                        // Block a starts at 17 + 5a: temperature, then altitude, then three
                        // accelerometer values. Block 1 therefore uses fields 22 to 26.
                        tem[a] = btdata[17 + (a * 5)];
                        alt[a] = formatPitchString(btdata[17 + 1 + (a * 5)]);

                        acc[a][0] = btdata[17 + 1 + 1 + (a * 5)];
                        acc[a][1] = btdata[17 + 1 + 1 + 1 + (a * 5)];
                        acc[a][2] = btdata[17 + 1 + 1 + 1 + 1 + (a * 5)];
                    }

                    punto.setTemperatura(tem, formato);
                    punto.setAltura(alt, formato);
                    punto.setmSensores(acc);

                    // The time uses both the frame clock in field 4 and the last field of the
                    // frame.
                    punto.setTiempo(btdata[4], btdata[btdata.length - 1]);


                } else if (num_sensores == 0) { // Si la trama no emite alturas y temperatura, pero sí GPS, tramas OSH. Esta trama
                    // manda siempre el valor de altura barométrica con más precisión que la altura gps en el campo btdata[2]

                    Log.e("setPuntoNuevo()", "Hay que implementar la compatibilidad con la trama que solo mande posición, esta trama mandará la altura barométrica en el campo [2]");

                }

                punto.setTiempoEje(intervalo_sensores, num_sensores);
                punto.setAxisSpeed(formato);

            } else {

                // For the first frame, the same fields are filled, but no axis speed is computed
                // and the previous altitude is set to the point's own altitude.
                punto.setIdRTS(btdata[0]);
                punto.setPuntero(puntero);
                punto.setPunteroAnterior(punteroAnterior);

                punto.setIdFecha(btdata[3], btdata[4]);

                punto.setLat(btdata[5], btdata[6]);
                punto.setLon(btdata[7], btdata[8]);
                punto.setLatLng();

                punto.setVelocidadGPS(btdata[9], formato);
                punto.setDireccion(btdata[10]);

		        setBattery(btdata[12]);
		        setBatteryrc(btdata[13]);
                LeeRDSI = btdata[14];

                int num_sensores = Integer.parseInt(btdata[16]);

                if (num_sensores > 0) {

                    String tem[] = new String[num_sensores];
                    String alt[] = new String[num_sensores];
                    String acc[][] = new String[num_sensores][3];

                    for (int a = 0; a < num_sensores; a++) {

                        tem[a] = btdata[17 + (a * 5)];
                        alt[a] = formatPitchString(btdata[17 + 1 + (a * 5)]);

                        acc[a][0] = btdata[17 + 1 + 1 + (a * 5)];
                        acc[a][1] = btdata[17 + 1 + 1 + 1 + (a * 5)];
                        acc[a][2] = btdata[17 + 1 + 1 + 1 + 1 + (a * 5)];
                    }

                    punto.setTemperatura(tem, formato);
                    punto.setAltura(alt, formato);
                    punto.setmSensores(acc);

                    punto.setTiempo(btdata[4], btdata[btdata.length - 1]);


                } else if (num_sensores == 0) { // Si la trama no emite alturas y temperatura, pero sí GPS, tramas OSH. Esta trama
                    // manda siempre el valor de altura barométrica con más precisión que la altura gps en el campo btdata[2]

                    Log.e("setPuntoNuevo()", "Hay que implementar la compatibilidad con la trama que solo mande posición, esta trama mandará la altura barométrica en el campo [2]");

                }
                punto.setAlturaAnterior(punto.getAltura());
            }
        }catch (Exception ignored){}
    }

     /**
      * Writes one line per sensor block, with the pointer increased by one per line. A summary
      * line follows with the signed GPS altitude of field 11 in metres. An exception stops the list
      * partway.
      */
     private void generarTXTNuevo(int n_muestras){
        try {
            for (int i = 0; i < n_muestras; i++)
                txtData.add(punto.getIdRTS() + " " + (punto.getPuntero() + i) + " " + punto.getTemperatura() + "º " + punto.getAlturas()[i] + "m " + formatAccelerometer(btdata[19 + (i * 5)]) + " " + formatAccelerometer(btdata[20 + (i * 5)]) + " " + formatAccelerometer(btdata[21 + (i * 5)]) + " " + punto.getTiempo() + " \r\n");

            txtData.add(btdata[0] + " " + punto.getPuntero() + " " + btdata[3] + "," + punto.getTiempo() + "," + btdata[5] + "," + btdata[6] + "," + btdata[7] + "," + btdata[8] + "," + formatPitch(btdata[11]) + "m ," + punto.getDireccion() + "," + punto.getGpsSpeed() + "," + punto.getTemperatura() + ",x\r\n");

        }catch (Exception ignored){}
    }

    /**
     * The pointer of the last accepted frame, or "-1" before any.
     */
    public String getPunteroActual() { return String.valueOf(puntero); }     // Número de paquetes enviados

    /**
     * Returns the time field of the last parsed frame, even one that was rejected.
     */
    public String getUltimaHora() { return btdata[4]; }                   // Hora en formato (hhmmss)

    /**
     * Reports the magnitude of vert_speed in km/h, truncated: -20 m/s gives 72.
     */
    public String getAxisSpeedNuevo() {

        double re = vert_speed;

        if (re < 0) re *= -1;

        return String.valueOf((int) (re * 3.6));
    }

    public String getAxisSpeedGpsNuevo() {

        double re = vert_speed_gps;

        if (re < 0) re *= -1;

        return String.valueOf((int) (re * 3.6));
    }

    public int getAxisSpeedIntNuevo() {

        double re = vert_speed;

        if (re < 0) re *= -1;

        return (int) (re * 3.6);
    }

    public int getAxisSpeedIntGpsNuevo() {

        double re = vert_speed_gps;

        if (re < 0) re *= -1;

        return (int) (re * 3.6);
    }

    /**
     * max_stoop is in metres per second. Multiplying by 3.6 and truncating gives km/h, so 15.5
     * gives 55.
     */
    public String getMaxStoopNuevo() {   return String.valueOf((int) (max_stoop * 3.6));     }

    public String getMaxStoopGpsNuevo() {   return String.valueOf((int) (max_stoop_gps * 3.6));     }

    public int getMaxStoopIntNuevo() {   return (int) (max_stoop * 3.6);     }

    public int getMaxStoopIntGpsNuevo() {   return (int) (max_stoop_gps * 3.6);     }

    public String getAlturaGpsNuevo() { return String.valueOf(altura_gps); }

    public int getAlturaIntGpsNuevo() { return altura_gps; }

    public int getPicadoValueColor() { return colorpicadomax; }

    /**
     * Yellow while the last one-second drop counts as a dive, green otherwise.
     */
    public int getPicadoLineColor() { return (espicado)? R.color.yellow : R.color.green ;  }

    public void pararTramas(boolean parar){ pararTramas = parar; }

    /**
     * Returns 7 during a dive, otherwise 1, the same type codes checkMaxAxis stores in
     * tiposLineas.
     */
    public int getActualStoopNuevo() { return (espicado)? 7 : 1 ;  }

    /**
     * Converts hhmmss or hhmmsscc to milliseconds of the day: "123456" gives 45296000, and
     * "12345678" adds 780 to give 45296780.
     */
    private int getMiliseconds(String t){

        if(t.length() == 6) return ((Integer.parseInt(t.substring(0,2)) * 60 * 60) + (Integer.parseInt(t.substring(2,4)) * 60) + Integer.parseInt(t.substring(4,6)) ) * 1000;
        else if(t.length() == 8) return ((Integer.parseInt(t.substring(0,2)) * 60 * 60) + (Integer.parseInt(t.substring(2,4)) * 60) + Integer.parseInt(t.substring(4,6)) ) * 1000 + Integer.parseInt(t.substring(6,8) + "0");

        // Any other length gives 0, so a gap computed from it will not equal 1000 unless the other
        // time is exactly one second.
        return 0;
    }


}
