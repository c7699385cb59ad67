package com.galsavel.myflight4.Championship;

/**
 * One climb (tipo 1) or descent (tipo 2) found by JuezTask, from frame inicio to frame fin.
 * Altitudes are read as JuezTask reads them: field 18, or the mean of fields 18, 23, 28 and 33
 * when a frame has more than 36 fields, each 16-bit sign-corrected.
 */
public class Movimiento {

    int tipo;
    int inicio, fin;
    int alturaInicio, alturaFin;
    // Seconds since the flight's first frame.
    int segundoInicio, segundoFin;

    public Movimiento(int tipo, String tramaInicio, String tramaFin, int inicio, int fin, int inicioVuelo) {
        this.tipo = tipo;
        this.inicio = inicio;
        this.fin = fin;
        this.alturaInicio = getAltura(tramaInicio);
        this.alturaFin = getAltura(tramaFin);
        this.segundoInicio = getSegundo(tramaInicio, inicioVuelo);
        this.segundoFin = getSegundo(tramaFin, inicioVuelo);
    }

    public int getAlturaInicio() { return alturaInicio; }

    public int getInicio() { return inicio; }

    /**
     * Mean vertical speed in km/h (a magnitude). Uses the frames' times, or one second per frame
     * when those give no duration.
     */
    public double getVerticalMedia() {
        int duracion = (segundoFin - segundoInicio + 86400) % 86400;
        if (duracion <= 0) duracion = fin - inicio;
        if (duracion <= 0) return 0;
        return Math.abs(alturaFin - alturaInicio) / (double) duracion * 3.6;
    }

    private static int getAltura(String trama) {
        String[] campos = trama.split(",");
        if (campos.length > 36) {
            return (corrige(campos[18]) + corrige(campos[23]) + corrige(campos[28]) + corrige(campos[33])) / 4;
        }
        return corrige(campos[18]);
    }

    static int corrige(String campo) {
        int valor = Integer.parseInt(campo);
        return valor > 32767 ? valor - 65536 : valor;
    }

    private static int getSegundo(String trama, int inicioVuelo) {
        String hora = trama.split(",")[4];
        int segundos = Integer.parseInt(hora.substring(0, 2)) * 3600 + Integer.parseInt(hora.substring(2, 4)) * 60
                + Integer.parseInt(hora.substring(4, 6));
        // Kept within one day, so a flight past midnight still counts up.
        return ((segundos - inicioVuelo) % 86400 + 86400) % 86400;
    }

    private static String reloj(int segundos) {
        return String.format("%02d:%02d:%02d", segundos / 3600, segundos / 60 % 60, segundos % 60);
    }

    @Override
    public String toString() {
        return (tipo == 1 ? "Ascenso " : "Descenso ") + reloj(segundoInicio) + "-" + reloj(segundoFin)
                + ": " + alturaInicio + " m -> " + alturaFin + " m, " + String.format("%.2f", getVerticalMedia()) + " km/h";
    }
}
