package com.galsavel.myflight4.Rest;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Ajuste "serverUrl" (p.ej. "http://127.0.0.1:8080"): si no está vacío sustituye el esquema y el
 * host de las URL de los servidores. Vacío (por defecto) deja la URL como está.
 */
public class ServerUrl {

    public static String of(Context context, String url) {
        if (context == null || url == null)
            return url;
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString("serverUrl", "");
        if (server == null || server.isEmpty())
            return url;
        if (server.endsWith("/"))
            server = server.substring(0, server.length() - 1);
        return url.replaceFirst("^https?://[^/]+", java.util.regex.Matcher.quoteReplacement(server));
    }
}
