/*
 * Static unit conversions between knots, km/h, mph, m/s, metres and feet, each one a
 * multiplication or division by a fixed factor. For example, 10 knots gives 18.52 km/h.
 * kilometroHoraToMillaHora divides by the factor that millaHoratoKilometroHora multiplies by, so
 * the two undo each other.
 */
package com.galsavel.myflight4.Class;

/**
 * Unit conversions.
 */
public class Conversor {

    public static double nudoToKilometroHora(double nudos) { return nudos * 1.852; }

    public static double nudoToMillaHora(double nudos) { return nudos * 1.150779; }

    public static double metroToPie(double metros) { return metros * 3.28084; }

    public static double metroSegundoToKilometroHora(double ms) { return ms * 3.6; }

    public static double metroSegundoToMillaHora(double ms) { return ms * 2.236936; }

    public static double millaHoratoKilometroHora(double mph) { return mph * 1.609344; }

    public static double metroSegundoToPiesSegundo(double ms) { return ms * 3.28084; }

    public static double kilometroHoraToMillaHora(double kmh) { return kmh / 1.609344; }
}
