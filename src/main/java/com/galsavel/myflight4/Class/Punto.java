/*
 * Turns the text fields of one recorded point into numbers: position, GPS speed, heading,
 * temperature, up to four altitude readings, sensor triples and a time label. When a field cannot
 * be parsed, the setters store a fallback value instead of throwing. The field alturaAnterior is
 * shared by two steps: the altitude setters use it as the fallback for an unreadable reading, and
 * setAxisSpeed uses it as the baseline. So setAlturaAnterior must run before setAltura, and
 * setAltura, the two pointer setters and setTiempoEje must all run before setAxisSpeed. A format
 * of 2 selects feet, miles per hour and Fahrenheit; any other value keeps metres, kilometres per
 * hour and Celsius.
 */
package com.galsavel.myflight4.Class;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Punto {

    private int idRTS;
    private int puntero;
    private int punteroAnterior;
    /**
     * One row per sample with three signed values each; the String[][] setter sizes it to the
     * input, and the other two setters make four rows.
     */
    private int [][] mSensores;
    private float tiempoEje;

    private boolean pajaroAscenso;
    private int axisSpeed;

    private String axisUnidad;

    private Integer   altura;
    private String strLat;
    private String strLon;
    private double lat;
    private double lon;
    private String uAltura;

    /**
     * Altitude slots read by getAltura0 to getAltura3 and getAltimetros; the constructor and the
     * four-value setters make four slots, so the array setter accepts at most four readings.
     */
    private int[] mAltura;

    private int alturaAnterior, mediaAltura;
    private LatLng latLng;
    private int gpsSpeed;
    private float temperatura;

    private String tiempo;

    private int direccion;

    private long idFecha;


    /**
     * Sensor values as text joined by "-"; the array setter appends to it, and the triple setters
     * replace it.
     */
    String strSensores;

    private Location locationBird;

    public int getIdRTS() {

        return idRTS;
    }

    /**
     * Unparsable text gives 0.
     */
    public void setIdRTS(String rts) {

        try {
            this.idRTS = Integer.parseInt(rts);
        }catch (NumberFormatException e){
            this.idRTS = 0;
        }

    }

    public int getPuntero() {

        return puntero;
    }

    /**
     * Unparsable text gives -1, the same value the constructor puts in punteroAnterior.
     */
    public void setPuntero(String puntero) {

        try {
            this.puntero = Integer.parseInt(puntero);
        }catch (NumberFormatException e){
            this.puntero = -1;
        }


    }


    public int getPunteroAnterior() {

        return punteroAnterior;
    }

    public void setPunteroAnterior(int punteroAnterior) {

        this.punteroAnterior = punteroAnterior;
    }

    /**
     * When the stored id starts with the given prefix, it is replaced by the current time written
     * as digits in yyMMddhhmmss form, and that value is also kept for later calls.
     */
    public long getIdFecha() {

        if(String.valueOf(idFecha).startsWith("140715")){
            DateFormat fecha_format = new SimpleDateFormat("yyMMddhhmmss");
            idFecha = Long.parseLong(fecha_format.format(new Date()));
        }

        return idFecha;
    }

    /**
     * The date and time texts are joined before parsing, so "123" and "456" give 123456; an empty
     * or non-digit result gives 0.
     */
    public void setIdFecha(String fecha, String hora) {

        try {
             this.idFecha = Long.parseLong(fecha + hora);
        }catch (NumberFormatException e){
            this.idFecha = 0;
        }

    }



    public double getLat() {
        return lat;
    }

    /**
     * Expects nine characters in degrees-and-minutes form with two degree digits. For example
     * "4023.1234" gives 40 + 23.1234/60 = 40.38539, and "S" makes it negative; any other length
     * gives 0.0.
     */
    public void setLat(String lat, String modifier) {

        String grados, minutos, resultado;
        Float dividendo, transformar = 0.0F;

        Double latitud = 0.0;

        if(lat.length()==9){

            grados = lat.substring(0, 2);
            minutos = lat.substring(2, lat.length());

            try {
                dividendo = Float.parseFloat(minutos);
                transformar = (dividendo / 60);
                transformar += Float.parseFloat(grados);
            }catch (NumberFormatException e){
                transformar = 0.0F;
            }

            if(modifier.contentEquals("S"))
                resultado = Float.valueOf(transformar* -1).toString();
            else
                resultado = transformar.toString();

            // The Float's text is parsed back rather than widened, so the double keeps the short
            // decimal the float prints as.
            latitud = Double.valueOf(resultado);

            this.lat = latitud;
        }else{
            this.lat = 0.0;
        }

    }

    public double getLon() {
        return lon;
    }

    /**
     * Same as setLat but with ten characters and three degree digits: "00342.5000" gives 3 +
     * 42.5/60 ≈ 3.70833, and "W" makes it negative.
     */
    public void setLon(String lon, String modifier) {

        String grados, minutos, resultado;
        Float dividendo, transformar = 0.0F;

        Double longitud = 0.0;

        if(lon.length()==10){
            grados = lon.substring(0, 3);
            minutos = lon.substring(3, lon.length());

            try {
                dividendo = Float.parseFloat(minutos);
                transformar = (dividendo / 60);
                transformar += Float.parseFloat(grados);
            }catch (NumberFormatException e){
                transformar = 0.0F;
            }

            if(modifier.contentEquals("W"))
                resultado = Float.valueOf(transformar* -1).toString();
            else
                resultado = transformar.toString();

            longitud = Double.valueOf(resultado);

            this.lon = longitud;
        }else{
            this.lon = 0.0;
        }

    }

    public LatLng getLatLng(){

        return latLng;
    }

    public  Location getLocationBird(){

        return locationBird;
    }

    /**
     * Copies the position only when both coordinates are nonzero; otherwise latLng and
     * locationBird keep their previous values, which start at (0,0). Call it after setLat and
     * setLon.
     */
    public void setLatLng(){

        if(this.getLat() != 0.0 && this.getLon() != 0.0) {
            latLng = new LatLng(this.getLat(), this.getLon());
            locationBird.setLatitude(this.getLat());
            locationBird.setLongitude(this.getLon());
        }
    }

    public int getGpsSpeed(){
        return gpsSpeed;
    }

    /**
     * The factors convert knots to whole miles per hour (format 2) or kilometres per hour, for
     * example 10 knots gives 12 mph or 19 km/h. Unparsable text gives 0.
     */
    public void setVelocidadGPS(String velocidad, Integer fomato) {

        Float velocidadFloat;
        int returnValor = 0;
        if(fomato == 2) {
            velocidadFloat = (float) 0.0;

            try {
                velocidadFloat = Float.parseFloat(velocidad) * 1.1507795F;
                returnValor = Math.round(velocidadFloat);
            } catch (NumberFormatException e) {

            }

            this.gpsSpeed = returnValor;


        }else {
            velocidadFloat = (float) 0.0;

            try {
                velocidadFloat = Float.parseFloat(velocidad) * 1.852F;
                returnValor = Math.round(velocidadFloat);
            } catch (NumberFormatException e) {

            }
            this.gpsSpeed = returnValor;

        }
    }

    public int getDireccion() {
        return direccion;
    }

    /**
     * Rounds to a whole number, so "179.6" gives 180; unparsable text gives -1, the constructor
     * default.
     */
    public void setDireccion(String direccion) {

        try {
            this.direccion = Math.round(Float.parseFloat(direccion));
        }catch (NumberFormatException e){
            this.direccion = -1;
        }

    }

    public float getTemperatura() { return temperatura; }

    /**
     * Averages every entry, and an unparsable entry counts as -459, which pulls the mean down. For
     * example {"20","22"} gives 21, or 69.8 in format 2. An empty array divides 0 by 0.
     */
    public void setTemperatura(String[] tem, int fomato){

        float float_tem;
        Float sumatem = 0.0F;

        for(int i = 0; i < tem.length; i++){
            try {
                float_tem = Float.parseFloat(tem[i]);
            }catch (NumberFormatException e){
                float_tem = -459F;
            }

            sumatem += float_tem;
        }

        sumatem = sumatem / tem.length;


        if(fomato == 2)
            this.temperatura = sumatem * 9F / 5F + 32F;
        else
            this.temperatura = sumatem;
    }

    public int getAlturaAnterior() {
        return alturaAnterior;
    }

    public void setAlturaAnterior(int alturaAnterior) {
        this.alturaAnterior = alturaAnterior;
    }

    public int getAltura(){
        return altura;
    }

    public int getMediaAltura(){
        return mediaAltura;
    }

    public int[] getAlturas(){
        return mAltura;
    }


    /**
     * Each reading is rounded, and a value above 32767 is read as a signed 16-bit number, so 65436
     * becomes -100. The result is stored in mAltura. altura takes the last reading and mediaAltura
     * the mean, both multiplied by 3.28084 in format 2. With {"100","65436"} the mean is 0 and
     * altura is -100.
     */
    public void setAltura(String[] alt, int formato){

        float float_altura;
        Float floatMediaAltura = 0.0F;

        for(int i = 0; i < alt.length; i++){
            try {
                float_altura = Math.round(Float.parseFloat(alt[i]));
                float_altura = float_altura > 32767 ? (65536 - float_altura)  * -1 : float_altura;
            }catch (NumberFormatException e){
                // Falls back to the previous point's altitude, not to zero.
                float_altura = this.alturaAnterior;
            }
            mAltura[i] = Math.round(float_altura);
            floatMediaAltura += float_altura;
        }
        floatMediaAltura = floatMediaAltura/alt.length;
        altura = Math.round( formato == 2 ?  mAltura[alt.length - 1] * 3.28084F : mAltura[alt.length - 1]);
        mediaAltura =  formato == 2 ? Math.round(floatMediaAltura * 3.28084F) : Math.round(floatMediaAltura);
    }

    public String getStrSensores(){
        return strSensores;
    }

    /**
     * Each value above 127 is read as a signed byte, so 200 becomes -56. A parse failure anywhere
     * in a row zeroes all three of its values, even ones already parsed. Every row needs at least
     * three entries.
     */
    public void setmSensores(String[][] sensores){
        int sen0, sen1, sen2;

        int [] lenght = {sensores.length, 3};
        this.mSensores =(int[][]) Array.newInstance(int.class, lenght);

        for(int i = 0; i < sensores.length; i++) {
            try {
                    sen0 = Integer.parseInt(sensores[i][0]);
                    this.mSensores[i][0] = sen0 > 127 ? (256 - sen0) * -1 : sen0;
                    sen1 = Integer.parseInt(sensores[i][1]);
                    this.mSensores[i][1] = sen1 > 127 ? (256 - sen1) * -1 : sen1;
                    sen2 = Integer.parseInt(sensores[i][2]);
                    this.mSensores[i][2] = sen2 > 127 ? (256 - sen2) * -1 : sen2;
            } catch (NumberFormatException ex) {
                this.mSensores[i][0] = 0;
                this.mSensores[i][1] = 0;
                this.mSensores[i][2] = 0;
            }
            // Rows are appended to the existing text, with "-" between rows but not after the last
            // one.
            this.strSensores += this.mSensores[i][0] + "-" + this.mSensores[i][1] + "-" + this.mSensores[i][2];
            if (i < sensores.length - 1) this.strSensores += "-";
        }


    }




    public String getTiempo(){
        return tiempo;
    }

    /**
     * The time text needs at least two characters. When it starts with "25", characters 2 to 8 are
     * rebuilt as "--:mm:ss.cc0", so "25123456" gives "--:12:34.560". Text shorter than eight
     * characters gives "--:00:00.000", and any other prefix uses crono unchanged.
     */
    public void setTiempo(String hora, String crono){

        if(hora.substring(0,2).equals("25")) {
            try {
                this.tiempo = "--:" + hora.substring(2, 4) + ":" + hora.substring(4, 6) + "." + hora.substring(6, 8) + "0";
            }catch(Exception e){
                this.tiempo = "--:00:00.000";
            }
        }else
            this.tiempo = crono;
    }

    public float getTiempoEje() {

        return tiempoEje;
    }

    /**
     * The product is divided as integers before the float division, so pointers 6 and 9 with
     * intervalo 250 and sensores 4 give 750/4 = 187, that is 0.187 s.
     */
    public void setTiempoEje(int intervalo, int sensores) {

        // intervalo is the frame interval in ms and the pointer counts sensor samples, so the
        // time is given in seconds. A zero sensores throws ArithmeticException.
        tiempoEje =  ((this.getPuntero()-this.getPunteroAnterior())  * intervalo /sensores) / 1000F;


    }


    public int getAxisSpeed(){
        return axisSpeed;
    }

    public String getAxisUnidad(){
        return axisUnidad;
    }

    public boolean getPajaroAscenso(){
        return pajaroAscenso;
    }

    /**
     * Needs setAltura, setAlturaAnterior and setTiempoEje first. Speed is the altitude change
     * divided by tiempoEje. When tiempoEje is 0, axisSpeed and pajaroAscenso keep their earlier
     * values; when punteroAnterior is -1, the speed is 0.
     */
    public void setAxisSpeed(int formato) {

        if(this.punteroAnterior != -1) {
            if ((this.altura > this.alturaAnterior) && this.tiempoEje != 0) {
                this.pajaroAscenso = true;
                axisSpeed = Math.round((this.altura - this.alturaAnterior) / this.tiempoEje);

            } else if ((this.altura <= this.alturaAnterior) && this.tiempoEje != 0) {
                this.pajaroAscenso = false;
                axisSpeed = Math.round((this.alturaAnterior - this.altura) / this.tiempoEje);
            }
        }else
            this.axisSpeed = 0;

        if(formato == 2) {
            // The altitudes are already in feet. Descent is shown in miles per hour (ft/s times
            // 0.68182) and ascent stays in feet per second; the unit text follows the same flag.
            axisSpeed = !pajaroAscenso ? Math.round(axisSpeed * 0.68182F) : axisSpeed;
            axisUnidad = !pajaroAscenso ? "M/h" : "ft/s";
        }else{
            // In metres, descent goes from m/s to km/h: dropping from 100 to 95 over 1.0 s gives 5
            // × 3.6 = 18 km/h. Ascent stays in m/s.
            axisSpeed = !pajaroAscenso ? Math.round(axisSpeed * 3.6F) : axisSpeed;
            axisUnidad = !pajaroAscenso ? "Km/h" : "m/s";
        }

    }

    /**
     * The single text fills all four slots, so after the wrap and the unit factor, altura and
     * mediaAltura come out equal.
     */
    public void setAltura(String a1, int formato){

        int h1, h2, h3, h4;
        float suma = 0;
        
        this.mAltura = new int[4];

        try{
            h1 = Math.round(Float.parseFloat(a1));
        }catch (NumberFormatException e){
            h1 = this.alturaAnterior;
        }
        this.mAltura[0] = h1;

        try{
            h2 = Math.round(Float.parseFloat(a1));
        }catch (NumberFormatException e){
            h2 = this.alturaAnterior;
        }
        this.mAltura[1] = h2;

        try{
            h3 = Math.round(Float.parseFloat(a1));
        }catch (NumberFormatException e){
            h3 = this.alturaAnterior;
        }
        this.mAltura[2] = h3;

        try{
            h4 = Math.round(Float.parseFloat(a1));
        }catch (NumberFormatException e){
            h4 = this.alturaAnterior;
        }
        this.mAltura[3] = h4;

        for(int i = 0; i < 4; i++){
            if(this.mAltura[i]>32767)
                this.mAltura[i] = (65536 - this.mAltura[i])  * -1;
            suma+= this.mAltura[i];
        }


        if(formato == 2) {
            this.altura = Math.round(this.mAltura[3] * 3.28084F);
            this.mediaAltura = Math.round(suma / 4.0F * 3.28084F);
        }else{
            this.altura = Math.round(this.mAltura[3]);
            this.mediaAltura = Math.round(suma / 4.0F);
        }

    }




    /**
     * Four readings, each falling back to alturaAnterior. They are wrapped like the array version,
     * then altura takes the fourth and mediaAltura the mean of all four. For example 10, 20, 30
     * and 40 give altura 40 and mean 25, or 131 and 82 in feet.
     */
    public void setAltura(String a1, String a2, String a3, String a4, int formato){

        int h1, h2, h3, h4;
        float suma = 0F;

        this.mAltura = new int[4];

        try{
            h1 = Math.round(Float.parseFloat(a1));
        }catch (NumberFormatException e){
            h1 = this.alturaAnterior;
        }
        this.mAltura[0] = h1;

        try{
            h2 = Math.round(Float.parseFloat(a2));
        }catch (NumberFormatException e){
            h2 = this.alturaAnterior;
        }
        this.mAltura[1] = h2;

        try{
            h3 = Math.round(Float.parseFloat(a3));
        }catch (NumberFormatException e){
            h3 = this.alturaAnterior;
        }
        this.mAltura[2] = h3;

        try{
            h4 = Math.round(Float.parseFloat(a4));
        }catch (NumberFormatException e){
            h4 = this.alturaAnterior;
        }
        this.mAltura[3] = h4;

        for(int i = 0; i < 4; i++){
            if(this.mAltura[i]>32767)
                this.mAltura[i] = (65536 - this.mAltura[i])  * -1;
            suma+= this.mAltura[i];
        }


        if(formato == 2) {
            this.altura = Math.round(this.mAltura[3] * 3.28084F);
            this.mediaAltura = Math.round(suma / 4.0F * 3.28084F);
        }else{
            this.altura = Math.round(this.mAltura[3]);
            this.mediaAltura = Math.round(suma / 4.0F);
        }

    }


    public void setTiempo(String tiempo){

        this.tiempo = tiempo;
    }

    /**
     * Unparsable text stores -459 in either format, without conversion; a good reading is changed
     * to Fahrenheit in format 2, so 20 gives 68.
     */
    public void setTemperatura(String temperatura, int fomato) {

        if(fomato == 2) {
            try {
                this.temperatura = Float.parseFloat(temperatura) * 9F / 5F + 32F;
            } catch (NumberFormatException e) {
                this.temperatura = -459F;
            }

        }else {

            try{
                this.temperatura = Float.parseFloat(temperatura);
            }catch(NumberFormatException e){
                this.temperatura = -459F;
            }

        }
    }

    /**
     * Assumes 250 ms per pointer step: a difference of 4 gives 1000/1000 = 1.0 s.
     */
    public void setTiempoEje() {

        tiempoEje = ((this.getPuntero()-this.getPunteroAnterior()) * 250 /1000.0F);

    }

    /**
     * The one triple is copied into all four rows before the signed-byte wrap, so all four rows
     * hold the same values. If any of the three texts fails to parse, all twelve values become 0.
     * The text is rebuilt as twelve values joined by "-".
     */
    public void setmSensores(String x1, String y1, String z1){

        int x = 0, y = 0, z = 0;

        this.mSensores = new int [4][3];

        try {

            x = Integer.parseInt(x1);
            y = Integer.parseInt(y1);
            z = Integer.parseInt(z1);
            this.mSensores[0][0] = x;
            this.mSensores[0][1] = y;
            this.mSensores[0][2] = z;

            this.mSensores[1][0] = x;
            this.mSensores[1][1] = y;
            this.mSensores[1][2] = z;

            this.mSensores[2][0] = x;
            this.mSensores[2][1] = y;
            this.mSensores[2][2] = z;

            this.mSensores[3][0] = x;
            this.mSensores[3][1] = y;
            this.mSensores[3][2] = z;

            for(int i = 0; i < 4; i++){
                for(int j = 0; j < 3; j++){
                    if(this.mSensores[i][j] > 127) {
                        this.mSensores[i][j] = (256 - this.mSensores[i][j]) * -1;
                    }
                }
            }

        } catch (NumberFormatException ex) {
            for(int i = 0; i < 4; i++){
                for(int j = 0; j < 3; j++){
                    this.mSensores[i][j] = 0;
                }
            }
        }

        this.strSensores = this.mSensores[0][0] + "-" + this.mSensores[0][1] + "-" + this.mSensores[0][2] + "-" + this.mSensores[1][0] + "-" + this.mSensores[1][1] + "-" + this.mSensores[1][2] + "-" + this.mSensores[2][0] + "-" + this.mSensores[2][1] + "-" + this.mSensores[2][2] + "-" + this.mSensores[3][0] + "-" + this.mSensores[3][1] + "-" + this.mSensores[3][2];



    }

    /**
     * If any of the twelve texts fails to parse, all of them become zero, including the ones
     * already parsed. Values above 127 wrap as signed bytes, so 255 becomes -1.
     */
    public void setmSensores(String x1, String y1, String z1, String x2, String y2, String z2, String x3, String y3, String z3, String x4, String y4, String z4){

        this.mSensores = new int [4][3];

        try {

            this.mSensores[0][0] = Integer.parseInt(x1);
            this.mSensores[0][1] = Integer.parseInt(y1);
            this.mSensores[0][2] = Integer.parseInt(z1);

            this.mSensores[1][0] = Integer.parseInt(x2);
            this.mSensores[1][1] = Integer.parseInt(y2);
            this.mSensores[1][2] = Integer.parseInt(z2);

            this.mSensores[2][0] = Integer.parseInt(x3);
            this.mSensores[2][1] = Integer.parseInt(y3);
            this.mSensores[2][2] = Integer.parseInt(z3);

            this.mSensores[3][0] = Integer.parseInt(x4);
            this.mSensores[3][1] = Integer.parseInt(y4);
            this.mSensores[3][2] = Integer.parseInt(z4);

            for(int i = 0; i < 4; i++){
                for(int j = 0; j < 3; j++){
                    if(this.mSensores[i][j] > 127) {
                        this.mSensores[i][j] = (256 - this.mSensores[i][j]) * -1;
                    }
                }
            }

        } catch (NumberFormatException ex) {
            for(int i = 0; i < 4; i++){
                for(int j = 0; j < 3; j++){
                    this.mSensores[i][j] = 0;
                }
            }
        }

        this.strSensores = this.mSensores[0][0] + "-" + this.mSensores[0][1] + "-" + this.mSensores[0][2] + "-" + this.mSensores[1][0] + "-" + this.mSensores[1][1] + "-" + this.mSensores[1][2] + "-" + this.mSensores[2][0] + "-" + this.mSensores[2][1] + "-" + this.mSensores[2][2] + "-" + this.mSensores[3][0] + "-" + this.mSensores[3][1] + "-" + this.mSensores[3][2];



    }

    public int getAltura0() {
        return mAltura[0];
    }

    public int getAltura1() {
        return mAltura[1];
    }

    public int getAltura2() {
        return mAltura[2];
    }

    public int getAltura3() {
        return mAltura[3];
    }

    /**
     * Joins five values with "_": the first three slots, the integer mean of slots 2 and 3, then
     * slot 3. For example 10, 20, 30 and 41 give "10_20_30_35_41".
     */
    public String getAltimetros(){
        int h1 = 0, h2 = 0, h3 = 0, h4 = 0, h5;

        h1 = this.mAltura[0];
        h2 = this.mAltura[1];
        h3 = this.mAltura[2];
        h4 = this.mAltura[3];

        h5 = (this.mAltura[2] + this.mAltura[3]) / 2;

        return h1 + "_" + h2 + "_" + h3 + "_" + h5 + "_" + h4;
    }

    public void setPuntero(int puntero){
        this.puntero = puntero;
    }

    /**
     * Starting values act as "not yet set" markers. punteroAnterior -1 makes setAxisSpeed give 0,
     * and alturaAnterior 0 is the fallback for unreadable altitudes. locationBird is created here
     * so that setLatLng can write into it.
     */
    public Punto() {

        this.puntero = 0;
        this.punteroAnterior = -1;
        this.tiempoEje = 0;
        this.axisUnidad = "";
        this.altura = -99999;
        this.alturaAnterior = 0;
        this.idFecha = 0;
        this.strSensores = "";
        this.lat = 0.0;
        this.lon = 0.0;
        this.mediaAltura = 0;
        this.latLng = new LatLng(0.0, 0.0);
        this.gpsSpeed = -1;
        this.axisSpeed = 0;
        this.temperatura = -200;
        this.tiempo = "";
        this.direccion = -1;
        this.mAltura = new int [4];
        this.locationBird = new Location("");

    }

}
