package com.galsavel.myflight4.Backup;

import io.realm.RealmObject;

/**
 * One raw device frame of a recorded flight.
 */
public class bdString extends RealmObject {

    private String name;

    public bdString() {
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }
}
