/*
 * Declares an empty class MyLocation, with no fields or methods.
 */
package com.galsavel.myflight4.Nuevas;

public class MyLocation {
}
