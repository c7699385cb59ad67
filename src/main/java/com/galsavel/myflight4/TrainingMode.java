/*
 * Lists the recorded sessions from the default Realm through myAdapterVuelos and opens Grafica
 * with the tapped session's id, finishing itself. The Realm instance opened in onCreate stays open
 * for the adapter's results until onDestroy closes it.
 */
package com.galsavel.myflight4;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galsavel.myflight4.Backup.bdSession;
import com.galsavel.myflight4.Views.myAdapterVuelos;

import io.realm.Realm;

/**
 * Recorded flights: the stored sessions, newest first; a tap opens Grafica.
 */
public class TrainingMode extends DrawerActivity {

    Realm realm;
    ListView listView;
    myAdapterVuelos adaptador;

    public TrainingMode() {
        super(R.id.drawer_recorded);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_training);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setupDrawer();

        // The adapter's own sort gives the sessions newest first.
        realm = Realm.getDefaultInstance();
        adaptador = new myAdapterVuelos(realm.where(bdSession.class).findAll());
        // The adapter actually shown is built from the results the first adapter exposes.
        adaptador = new myAdapterVuelos(adaptador.getRealmResults());
        listView = findViewById(R.id.listViewVuelos);
        listView.setAdapter(adaptador);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getApplicationContext(), Grafica.class);
                // Only the session id is passed in the intent.
                intent.putExtra("id", adaptador.getItem(i).getId());
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed last, after super.onDestroy, because the list's results are unusable once the
        // instance is closed.
        realm.close();
    }
}
