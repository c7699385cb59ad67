/*
 * Manages the diary's bird list. cargarPajaros rebuilds it from the folders under journals, sorted
 * by name, and runs again after every creation. Adding goes through a dialog, either straight to
 * crearPajaro or through the image picker; in the picker case the typed name is kept in a field
 * until onActivityResult brings the picture back. A tap opens that bird's entries, and the
 * adapter's delete icon calls eliminaPajaro, which removes the folder tree from disk and the row
 * from the list.
 */
package com.galsavel.myflight4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import com.galsavel.myflight4.Class.ImagePicker;
import com.galsavel.myflight4.Views.RecyclerViewDiarioActivity.PajaroAdapter;
import com.galsavel.myflight4.Views.RecyclerViewDiarioActivity.PajaroItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Diary: the birds, one folder each under journals/, with an optional foto.png inside.
 */
public class DiarioPajaroActivity extends DrawerActivity {

    /**
     * Request code that picks out the picker's result in onActivityResult.
     */
    private static final int PICK_IMAGE_ID = 235;

    RecyclerView recyclerView;
    PajaroAdapter adaptador;
    ArrayList<PajaroItem> pajaros = new ArrayList<>();
    File journals;
    /**
     * Name typed for the bird waiting for its picture.
     */
    String nombreNuevo;

    public DiarioPajaroActivity() {
        // Tapping the diary entry in the drawer on this screen only closes the drawer.
        super(R.id.drawer_diary);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diario_pajaro);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setupDrawer();

        journals = new File(getExternalFilesDir(null), "journals");
        recyclerView = findViewById(R.id.recyclerPajaros);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adaptador = new PajaroAdapter(pajaros, this);
        adaptador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position of the tapped row view, used to pick its name from pajaros.
                int position = recyclerView.getChildAdapterPosition(view);
                Intent intent = new Intent(getApplicationContext(), DiarioDiasActivity.class);
                intent.putExtra("pajaro", pajaros.get(position).getNombre());
                startActivity(intent);
                finish();
            }
        });
        recyclerView.setAdapter(adaptador);
        cargarPajaros();

        findViewById(R.id.btnAddPajaro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogoNuevo();
            }
        });
    }

    private void cargarPajaros() {
        // Clearing first means reloading never duplicates rows.
        pajaros.clear();
        File[] carpetas = journals.listFiles();
        if (carpetas != null) {
            // File ordering compares path names, and all folders share the journals parent, so the
            // birds appear in name order.
            Arrays.sort(carpetas);
            for (File carpeta : carpetas) {
                if (carpeta.isDirectory()) {
                    // decodeFile returns null when foto.png is missing or unreadable, which gives
                    // a row without a picture.
                    Bitmap foto = BitmapFactory.decodeFile(new File(carpeta, "foto.png").getPath());
                    pajaros.add(new PajaroItem(carpeta.getName(), foto));
                }
            }
        }
        adaptador.notifyDataSetChanged();
    }

    /**
     * Asks the bird's name; "picture" picks one before the folder is made.
     */
    private void dialogoNuevo() {
        final EditText nombre = new EditText(this);
        nombre.setId(R.id.etNombrePajaro);
        new AlertDialog.Builder(this)
                .setTitle(R.string.diary_new_bird)
                .setView(nombre)
                .setPositiveButton(R.string.diary_add, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        crearPajaro(nombre.getText().toString().trim(), null);
                    }
                })
                .setNeutralButton(R.string.diary_picture, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The dialog is gone by the time the picture returns, so the name is kept
                        // here for onActivityResult.
                        nombreNuevo = nombre.getText().toString().trim();
                        startActivityForResult(ImagePicker.getPickImageIntent(getBaseContext()), PICK_IMAGE_ID);
                    }
                })
                .setNegativeButton(R.string.daidalos_cancel, null)
                .show();
    }

    private void crearPajaro(String nombre, Bitmap foto) {
        // A blank name, already trimmed by the dialog, creates nothing.
        if (nombre.isEmpty()) {
            return;
        }
        // The name is used as the folder name as it stands, so an existing bird's folder is reused
        // and a new picture overwrites its foto.png.
        File carpeta = new File(journals, nombre);
        carpeta.mkdirs();
        if (foto != null) {
            try {
                FileOutputStream out = new FileOutputStream(new File(carpeta, "foto.png"));
                foto.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cargarPajaros();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_ID) {
            Pair<Bitmap, Boolean> par = ImagePicker.getImageFromResult(this, resultCode, data);
            // If the picker's bitmap is null, the bird is still created, without foto.png.
            crearPajaro(nombreNuevo, par.first);
        }
    }

    /**
     * Called by PajaroAdapter's trash icon: removes the bird's folder with its entries.
     */
    public void eliminaPajaro(int position, String nombre) {
        // Deletes on disk first, then drops the row at the position the adapter passed.
        borrar(new File(journals, nombre));
        pajaros.remove(position);
        // Rebinds every row, so the positions the adapter captured stay right.
        adaptador.notifyDataSetChanged();
    }

    /**
     * Works depth-first, deleting children before their folder, because File.delete fails on a
     * directory that still has entries; for a plain file listFiles is null, so only the delete
     * runs.
     */
    private void borrar(File fichero) {
        File[] hijos = fichero.listFiles();
        if (hijos != null) {
            for (File hijo : hijos) {
                borrar(hijo);
            }
        }
        fichero.delete();
    }
}
