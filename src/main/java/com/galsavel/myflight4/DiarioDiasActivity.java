/*
 * Lists one bird's journal entries: onCreate reads every JSON file in the bird's folder, newest
 * first, into parallel lists of entries and file names, and shows a date and a name per row. A tap
 * hands the entry's fields and file name to DiaVueloActivity for editing, and the add button opens
 * that screen for this bird. Both paths finish this screen, so the list is rebuilt from disk the
 * next time it opens.
 */
package com.galsavel.myflight4;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galsavel.myflight4.Class.DiaVuelo;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * One bird's flight days: the JSON files DiaVueloActivity writes in journals/<pajaro>/.
 */
public class DiarioDiasActivity extends DrawerActivity {

    /**
     * The bird's name from the "pajaro" extra, used both as the folder name and as the toolbar
     * title.
     */
    String pajaro;
    ListView listView;
    /**
     * dias and ficheros are appended together for each parsed file, so row i, entry i and file
     * name i all match.
     */
    ArrayList<DiaVuelo> dias = new ArrayList<>();
    ArrayList<String> ficheros = new ArrayList<>();

    public DiarioDiasActivity() {
        // 0 matches no drawer item, so every drawer entry leaves this screen.
        super(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diario_dias);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        pajaro = getIntent().getStringExtra("pajaro");
        setupDrawer();
        toolbar.setTitle(pajaro);

        // Files are named <fecha>@<id>@<nombre>.json, so reversed name order is newest first.
        File[] lista = new File(getExternalFilesDir(null), "journals" + File.separator + pajaro).listFiles();
        // listFiles gives null when the folder does not exist yet, which leaves the list empty.
        if (lista != null) {
            Arrays.sort(lista, Collections.<File>reverseOrder());
            for (File fichero : lista) {
                // Other files in the folder, such as the bird's foto.png, are skipped.
                if (fichero.getName().endsWith(".json")) {
                    try {
                        FileReader reader = new FileReader(fichero);
                        dias.add(new Gson().fromJson(reader, DiaVuelo.class));
                        reader.close();
                        ficheros.add(fichero.getName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        ArrayList<HashMap<String, String>> filas = new ArrayList<>();
        for (DiaVuelo dia : dias) {
            HashMap<String, String> fila = new HashMap<>();
            // fecha is in epoch milliseconds and is shown with the locale's medium date and short
            // time.
            fila.put("fecha", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(dia.getFecha())));
            fila.put("nombre", dia.getNombre());
            filas.add(fila);
        }
        listView = findViewById(R.id.listViewDias);
        listView.setAdapter(new SimpleAdapter(this, filas, android.R.layout.simple_list_item_2,
                new String[]{"fecha", "nombre"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes dias and ficheros alike, because the rows were built in the same
                // order.
                abrirDia(dias.get(i), ficheros.get(i));
            }
        });

        findViewById(R.id.btnAddDia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), DiaVueloActivity.class);
                // Only the bird is passed here, with no "fichero", unlike abrirDia.
                intent.putExtra("pajaro", pajaro);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Opens an entry for editing with the extras DiaVueloActivity.loadBundle reads; its picture
     * is staged in temp.png.
     */
    private void abrirDia(DiaVuelo dia, String fichero) {
        Bundle b = new Bundle();
        b.putString("pajaro", pajaro);
        // This is the bare file name, not a path, and it names the entry within the bird's folder.
        b.putString("fichero", fichero);
        // temp.png is shared and overwritten each time; the "bitmap" flag is set only after the
        // write succeeds, so it is absent when there is no picture or saving failed.
        Bitmap foto = dia.getImageBitmap();
        if (foto != null) {
            try {
                FileOutputStream out = new FileOutputStream(new File(getExternalFilesDir(null), "temp.png"));
                foto.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                b.putBoolean("bitmap", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        b.putString("nombre", dia.getNombre());
        b.putString("presa", dia.getPresa());
        b.putString("lance", dia.getLance());
        b.putString("alimentacion", dia.getAlimentacion());
        b.putString("clima", dia.getClima());
        b.putString("direccionViento", dia.getDireccionViento());
        b.putInt("velocidadViento", dia.getVelocidadViento());
        b.putInt("id", dia.getId());
        b.putInt("altura", dia.getAltura());
        b.putInt("pesoInicial", dia.getPesoInicial());
        b.putInt("pesoFinal", dia.getPesoFinal());
        b.putInt("tiempoVuelo", dia.getTiempoVuelo());
        b.putInt("velocidadPicado", dia.getVelocidadPicado());
        b.putInt("temperatura", dia.getTemperatura());
        b.putInt("velocidadHorizontal", dia.getVelocidadHorizontal());
        b.putInt("barometro", dia.getBarometro());
        b.putDouble("latitud", dia.getLatitud());
        b.putDouble("longitud", dia.getLongitud());
        b.putLong("fecha", dia.getFecha());
        Intent intent = new Intent(getApplicationContext(), DiaVueloActivity.class);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes up to the bird list instead of to MainActivity, as DrawerActivity would do.
        startActivity(new Intent(getApplicationContext(), DiarioPajaroActivity.class));
        finish();
    }
}
