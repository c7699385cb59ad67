package com.galsavel.myflight4.Backup;

import com.google.android.gms.maps.model.LatLng;

/**
 * Fixed parts of the KML and TXT exports. The KML is written as Kml1, id, Kml2, id, Kml3, air
 * tuples "lon,lat,alt ", Kml4, ground tuples "lon,lat,0 ", Kml5, the two labels, Kml6.
 */
public class Ficheros {

    public Ficheros() {
    }

    public String getKml1() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n"
                + "<Document>\n"
                + "<name>";
    }

    public String getKml2() {
        return "</name>\n"
                + "<Style id=\"aire\"><LineStyle><color>ff0000ff</color><width>3</width></LineStyle></Style>\n"
                + "<Style id=\"suelo\"><LineStyle><color>ff00ffff</color><width>2</width></LineStyle></Style>\n"
                + "<Style id=\"marca\"><IconStyle><scale>1.1</scale></IconStyle></Style>\n"
                + "<Placemark>\n"
                + "<name>";
    }

    public String getKml3() {
        return "</name>\n"
                + "<styleUrl>#aire</styleUrl>\n"
                + "<LineString>\n"
                + "<altitudeMode>absolute</altitudeMode>\n"
                + "<coordinates>";
    }

    public String getKml4() {
        return "</coordinates>\n"
                + "</LineString>\n"
                + "</Placemark>\n"
                + "<Placemark>\n"
                + "<name>Ground</name>\n"
                + "<styleUrl>#suelo</styleUrl>\n"
                + "<LineString>\n"
                + "<tessellate>1</tessellate>\n"
                + "<altitudeMode>clampToGround</altitudeMode>\n"
                + "<coordinates>";
    }

    public String getKml5() {
        return "</coordinates>\n"
                + "</LineString>\n"
                + "</Placemark>\n";
    }

    public String getKml6() {
        return "</Document>\n"
                + "</kml>\n";
    }

    /**
     * Placemark of the highest point: placed at alturaKml, named with alturaMostrada in m
     * (formato 1) or ft (formato 2).
     */
    public String getEtiquetaAltura(LatLng pos, int alturaKml, int formato, int alturaMostrada) {
        return getEtiqueta("Max. altitude: " + alturaMostrada + (formato == 2 ? " ft" : " m"), pos, alturaKml);
    }

    /**
     * Placemark of the fastest stoop: placed at alturaKml, named with the speed in km/h
     * (formato 1) or mph (formato 2).
     */
    public String getEtiquetaStoop(LatLng pos, int maxStoopSpeed, int alturaKml, int formato) {
        return getEtiqueta("Max. stoop: " + maxStoopSpeed + (formato == 2 ? " mph" : " km/h"), pos, alturaKml);
    }

    private String getEtiqueta(String nombre, LatLng pos, int alturaKml) {
        return "<Placemark>\n"
                + "<name>" + nombre + "</name>\n"
                + "<styleUrl>#marca</styleUrl>\n"
                + "<Point>\n"
                + "<altitudeMode>absolute</altitudeMode>\n"
                + "<coordinates>" + pos.longitude + "," + pos.latitude + "," + alturaKml + "</coordinates>\n"
                + "</Point>\n"
                + "</Placemark>\n";
    }

    /**
     * First line of the TXT export.
     */
    public String getTxt1() {
        return "MyFlight4 TXT\r\n";
    }

    /**
     * Column headers of the two line kinds: four sensor lines, then one GPS line, per frame.
     */
    public String getTxt2() {
        return "ID N TEMP ALT ACCX ACCY ACCZ TIME\r\n"
                + "ID N DATE,TIME,LAT,N/S,LON,E/W,ALT_GPS,HEADING,SPEED,TEMP,x\r\n";
    }
}
