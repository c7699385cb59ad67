package com.galsavel.myflight4;

import android.app.Application;

import io.realm.Realm;

/**
 * Arranque de la aplicación: inicializa Realm, que usan las sesiones grabadas.
 */
public class MyFlightApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
    }
}
