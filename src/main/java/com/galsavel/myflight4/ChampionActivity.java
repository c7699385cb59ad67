/*
 * Shows the judged scores for one saved flight session. onCreate reads the unit preference and the
 * intent extras (session id, format, saved frames, maximum dive, maximum altitude, offset and
 * falconer positions). It loads that session's points from Realm, binds the six score rows and
 * starts a JuezTask with all of this and the activity itself. configAdapter and mostrarResultado
 * then fill the list and the rows from arrays passed to them. Both depend on the views bound in
 * onCreate, so they only work after it has run.
 */
package com.galsavel.myflight4;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.galsavel.myflight4.Backup.bdPunto;
import com.galsavel.myflight4.Backup.bdSession;
import com.galsavel.myflight4.Championship.JuezTask;
import com.galsavel.myflight4.Class.Conversor;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.util.ArrayList;

public class ChampionActivity extends AppCompatActivity {
    private Toolbar toolbar = null;
    private long id;
    private bdSession sesion;
    /**
     * formatoVista is 1 for metric display and 2 for imperial; the other ints come straight from
     * the intent extras and are handed unchanged to JuezTask.
     */
    private int formatoVista, formato, picadoMax, alturaMax, offset;
    private String[] vueloGuardado;
    private ListView listView;
    private RealmList<bdPunto> puntos;
    private ArrayAdapter<String> adaptador;
    private LatLng[] posCetrero;
    private ImageView cup;
    private TextView totalCup, titleTotal, scoreTotal, valueTotal, valueAltura, valueEsfuerzo, valueAngulo, valueAlturaServ, valuePicado;
    private TextView titleAltura, titleEsfuerzo, titleAngulo, titleAlturaServ, titlePicado;
    private TextView scoreAltura, scoreEsfuerzo, scoreAngulo, scoreAlturaServ, scorePicado;
    private ProgressBar barTotal, barAltura, barEsfuerzo, barAngulo, barAlturaServ, barPicado;
    private View rowTotal, rowAltura, rowEsfuerzo, rowAngulo, rowAlturaServ, rowPicado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_champion);
        // The screen is locked to portrait, so the activity is not recreated on rotation while the
        // scoring task is running.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setupToolbar();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean select = prefs.getBoolean("metricSwitch", false);

        // The metricSwitch preference defaults to false, meaning metric; only an explicit true
        // switches mostrarResultado to feet and miles per hour.
        if (!select) {
            //si false es modo métrico
            formatoVista = 1;
        } else {
            formatoVista = 2;
        }
        //Inicializar el ListView
        listView = findViewById(R.id.listPuntuacion);

        Bundle extras = getIntent().getExtras();
        // Without extras, id stays 0 and the frame and position arrays stay null, and those values
        // are what the session query and JuezTask receive.
        if (extras != null) {
            id = extras.getLong("id");
            formato = extras.getInt("formato");
            vueloGuardado = extras.getStringArray("tramas");

            //obtener el valor de picado máximo...
            picadoMax = extras.getInt("picadoMax");
            //obtener el valor de altura máxima
            alturaMax = extras.getInt("altura");
            //obtener offset
            offset = extras.getInt("offset");
            //obtener el conjunto de posiciones
            double[] posicionesLat = extras.getDoubleArray("posicionesLat"), posicionesLon = extras.getDoubleArray("posicionesLon");
            double[] inicioLat = extras.getDoubleArray("inicioLat"), inicioLon = extras.getDoubleArray("inicioLon");
            // Latitudes and longitudes are paired by index, so posicionesLon must be at least as
            // long as posicionesLat; for example, lat {40.1, 40.2} and lon {-3.5, -3.6} give two
            // LatLng points.
            posCetrero = new LatLng[posicionesLat.length];

            for (int i = 0; i < posicionesLat.length; i++) {
                posCetrero[i] = new LatLng(posicionesLat[i], posicionesLon[i]);
            }
        }

        //obtener información de la base de datos.
        Realm realm = getRealm();
        // The session is looked up by its id, and the first match supplies the point list that the
        // task scores.
        RealmResults<bdSession> resultado = realm.where(bdSession.class).equalTo("id", id).findAll();

        sesion = resultado.first();
        puntos = sesion.getPuntos();

        cup = findViewById(R.id.imCup);
        totalCup = findViewById(R.id.totalCup);

        rowTotal = findViewById(R.id.rowFinal);
        rowAltura = findViewById(R.id.rowAlturaMax);
        rowEsfuerzo = findViewById(R.id.rowVelocidadAscenso);
        rowAngulo = findViewById(R.id.rowAnguloServ);
        rowAlturaServ = findViewById(R.id.rowAlturaServ);
        rowPicado = findViewById(R.id.rowPicadoMax);

        // All six rows reuse one row layout with the same child ids, so each title, score, value
        // and bar is looked up inside its own row view rather than from the activity.
        titleTotal = rowTotal.findViewById(R.id.titlePoint);
        titleAltura = rowAltura.findViewById(R.id.titlePoint);
        titleEsfuerzo = rowEsfuerzo.findViewById(R.id.titlePoint);
        titleAngulo = rowAngulo.findViewById(R.id.titlePoint);
        titleAlturaServ = rowAlturaServ.findViewById(R.id.titlePoint);
        titlePicado = rowPicado.findViewById(R.id.titlePoint);

        scoreTotal = rowTotal.findViewById(R.id.scorePoint);
        scoreAltura = rowAltura.findViewById(R.id.scorePoint);
        scoreEsfuerzo = rowEsfuerzo.findViewById(R.id.scorePoint);
        scoreAngulo = rowAngulo.findViewById(R.id.scorePoint);
        scoreAlturaServ = rowAlturaServ.findViewById(R.id.scorePoint);
        scorePicado = rowPicado.findViewById(R.id.scorePoint);

        valueTotal = rowTotal.findViewById(R.id.valuePoint);
        valueAltura = rowAltura.findViewById(R.id.valuePoint);
        valueEsfuerzo = rowEsfuerzo.findViewById(R.id.valuePoint);
        valueAngulo = rowAngulo.findViewById(R.id.valuePoint);
        valueAlturaServ = rowAlturaServ.findViewById(R.id.valuePoint);
        valuePicado = rowPicado.findViewById(R.id.valuePoint);

        barTotal = rowTotal.findViewById(R.id.pointBar);
        barAltura = rowAltura.findViewById(R.id.pointBar);
        barEsfuerzo = rowEsfuerzo.findViewById(R.id.pointBar);
        barAngulo = rowAngulo.findViewById(R.id.pointBar);
        barAlturaServ = rowAlturaServ.findViewById(R.id.pointBar);
        barPicado = rowPicado.findViewById(R.id.pointBar);

        titleTotal.setText(getResources().getString(R.string.pTotal));
        titleAltura.setText(getResources().getString(R.string.pAlturaMax));
        titleEsfuerzo.setText(getResources().getString(R.string.pEsfuerzo));
        titleAngulo.setText(getResources().getString(R.string.pAngulo));
        titleAlturaServ.setText(getResources().getString(R.string.pServicio));
        titlePicado.setText(getResources().getString(R.string.pPicado));

        // Each bar's maximum is the top score for its row; progress is later set from the
        // truncated score, so 12.7 points on the 15-point bar shows as 12.
        barTotal.setMax(100);
        barAltura.setMax(30);
        barEsfuerzo.setMax(15);
        barAngulo.setMax(11);
        barAlturaServ.setMax(20);
        barPicado.setMax(11);

        // The total row's value is hidden until mostrarResultado fills it with the flight
        // duration.
        valueTotal.setVisibility(View.GONE);

        try {
            // Any exception thrown while building or starting the task is swallowed, which leaves
            // the screen with its titles and empty scores.
            new JuezTask(this, vueloGuardado, posCetrero, puntos, formato, picadoMax, alturaMax, offset).execute(); //Esta tarea puede lanzar una excepción
        } catch (Exception e) {

        }
        // The Realm instance opened for the query is closed straight after the task has been
        // started.
        realm.close();

    }


    @Override
    public void onBackPressed() {
        // Back always reopens TrainingMode with its drawer closed and finishes this activity,
        // instead of returning to whichever screen launched it.
        Intent intent = new Intent(getApplicationContext(), TrainingMode.class);
        intent.putExtra("OpenDrawer", false);
        startActivity(intent);
        finish();
    }

    //Configura la Toolbar
    private void setupToolbar() {

        toolbar = findViewById(R.id.re_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar's up arrow goes through the same back handling, so both routes land on
        // TrainingMode.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Copies the given strings into a new list, so the adapter does not share the caller's list;
     * the click listener below ignores taps.
     */
    public void configAdapter(ArrayList<String> puntos) {
        ArrayList<String> puntosString = new ArrayList<String>();

        for (int i = 0; i < puntos.size(); i++) {
            puntosString.add(puntos.get(i));
        }

        adaptador = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, puntosString);

        listView.setAdapter(adaptador);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    //muestra las puntuaciones obtenidas y la copa correspondiente
    public void mostrarResultado(double[] total, double[] altura, double[] esfuerzo, double[] angulo, double[] alturaServ, double[] picadoMax, int duracionVuelo) {

        // In every array, index 1 holds the score and index 0 holds the measured value shown in
        // the value column; scores are printed with two decimals.
        totalCup.setText(String.format("%.2f", total[1]));
        scoreTotal.setText(String.format("%.2f", total[1]) + "p.");
        scoreAltura.setText(String.format("%.2f", altura[1]) + "p.");
        scoreEsfuerzo.setText(String.format("%.2f", esfuerzo[1]) + "p.");
        scoreAngulo.setText(String.format("%.2f", angulo[1]) + "p.");
        scoreAlturaServ.setText(String.format("%.2f", alturaServ[1]) + "p.");
        scorePicado.setText(String.format("%.2f", picadoMax[1]) + "p.");

        // The cast to int truncates, so a total of 49.99 fills the bar to 49.
        barTotal.setProgress((int) total[1]);
        barAltura.setProgress((int) altura[1]);
        barEsfuerzo.setProgress((int) esfuerzo[1]);
        barAngulo.setProgress((int) angulo[1]);
        barAlturaServ.setProgress((int) alturaServ[1]);
        barPicado.setProgress((int) picadoMax[1]);

        valueTotal.setVisibility(View.VISIBLE);
        //comprobar el formato configurado
        if (formatoVista == 1) {
            // In metric mode, heights are shown in metres, climb effort in m/m, the angle in
            // degrees and the dive speed in km/h, rounded to whole numbers.
            valueAltura.setText(String.format("%.0f", altura[0]) + " m.");
            valueEsfuerzo.setText(String.format("%.0f", esfuerzo[0]) + " m/m");
            valueAngulo.setText(String.format("%.0f", angulo[0]) + "º");
            valueAlturaServ.setText(String.format("%.0f", alturaServ[0]) + "m.");
            valuePicado.setText(String.format("%.0f", picadoMax[0]) + "km/h.");
        } else {
            // In imperial mode, the heights and climb effort are converted from metres to feet and
            // the dive speed from km/h with Conversor; the angle is shown unchanged.
            valueAltura.setText(String.format("%.0f", Conversor.metroToPie(altura[0])) + " ft.");
            valueEsfuerzo.setText(String.format("%.0f", Conversor.metroToPie(esfuerzo[0])) + " ft/m.");
            valueAngulo.setText(String.format("%.0f", angulo[0]) + "º");
            valueAlturaServ.setText(String.format("%.0f", Conversor.metroToPie(alturaServ[0])) + "ft.");
            valuePicado.setText(String.format("%.0f", Conversor.kilometroHoraToMillaHora(picadoMax[0])) + "m/h." );
        }

        // The duration is in seconds; for example, 605 gives minuto 10 and segundo 5.
        int minuto = duracionVuelo / 60;
        int segundo = duracionVuelo % 60;

        // The cup is chosen from the total score: below 30 blackcup, 30 up to 40 broncecup, 40 up
        // to 50 platacup, and 50 or more orocup; for example, 45.3 picks platacup.
        if (total[1] < 30) {
            cup.setImageDrawable(getResources().getDrawable(R.drawable.blackcup));
        } else if (total[1] >= 30 && total[1] < 40) {
            cup.setImageDrawable(getResources().getDrawable(R.drawable.broncecup));

        } else if (total[1] >= 40 && total[1] < 50) {
            cup.setImageDrawable(getResources().getDrawable(R.drawable.platacup));

        } else {
            cup.setImageDrawable(getResources().getDrawable(R.drawable.orocup));
        }

        // Flights longer than 600 seconds replace the chosen cup with timeoutcup, colour the total
        // red, relabel the title and zero the total bar, while the score text stays. For example,
        // 605 seconds shows "10m.", but exactly 600 still counts as in time and shows "10:00".
        if (duracionVuelo > 600) {
            cup.setImageDrawable(getResources().getDrawable(R.drawable.timeoutcup));
            totalCup.setTextColor(getResources().getColor(R.color.red_800));
            titleTotal.setTextColor(getResources().getColor(R.color.red_800));
            scoreTotal.setTextColor(getResources().getColor(R.color.red_800));
            titleTotal.setText(getResources().getString(R.string.vTimeOut));

            valueTotal.setText(String.format("%02d", minuto) + "m.");
            barTotal.setProgress(0);

        } else {
            valueTotal.setText(String.format("%02d", minuto) + ":" + String.format("%02d", segundo));
        }

    }

    /**
     * Opens the default Realm. If a schema migration is needed, the whole default Realm file is
     * deleted, losing every stored session, and then opened again; an error on that second attempt
     * is rethrown to the caller.
     */
    public Realm getRealm() {

        try {
            return Realm.getDefaultInstance();
        } catch (RealmMigrationNeededException e) {
            try {
                Realm.deleteRealm(Realm.getDefaultConfiguration());
                return Realm.getDefaultInstance();
            } catch (Exception ex) {
                throw ex;
            }
        }
    }
}
