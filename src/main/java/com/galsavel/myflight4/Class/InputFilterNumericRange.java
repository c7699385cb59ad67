/*
 * Accepts or refuses each edit by rebuilding the text as it would read afterwards and parsing it
 * as an integer; returning null keeps the edit, while an empty string throws the typed characters
 * away.
 */
package com.galsavel.myflight4.Class;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets an edit through only if the resulting text is an integer within [min, max].
 */
public class InputFilterNumericRange implements InputFilter {

    private final int min, max;

    public InputFilterNumericRange(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // This is the text before the replaced range, then the new characters, then the rest: with
        // dest "12", the cursor at the end and "5" typed, it gives "125".
        String resultado = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        try {
            int valor = Integer.parseInt(resultado);
            if (valor >= min && valor <= max) return null;
        } catch (NumberFormatException e) {
        }
        return "";
    }
}
