/*
 * Shows stored flight sessions from a Realm collection in a ListView, one row each with name,
 * date, duration and a delete icon. Pressing the icon opens a Yes/No dialog; Yes removes the
 * session and its GPS and BL frame lists from Realm in one transaction, then deletes the session's
 * .kml and .txt files named after its id from every external files directory, refreshes the list
 * and shows a toast. getRealmResults gives the same data ordered by fecha, newest first.
 */
package com.galsavel.myflight4.Views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galsavel.myflight4.Backup.bdSession;
import com.galsavel.myflight4.R;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;

public class myAdapterVuelos extends RealmBaseAdapter<bdSession> implements ListAdapter {
    Toolbar toolbar;


    public myAdapterVuelos(@Nullable OrderedRealmCollection<bdSession> data) {
        super(data);
    }

    private static class ViewHolder {
        TextView nombre;
        TextView fecha;
        TextView duracion;
        ImageView delete;
        long id;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available, so one is inflated and its views
        // cached in a tag; otherwise the cached holder is reused.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.fecha = convertView.findViewById(R.id.fecha);
            viewHolder.duracion = convertView.findViewById(R.id.duration);
            viewHolder.delete = convertView.findViewById(R.id.imDelete);
            viewHolder.nombre = convertView.findViewById(R.id.nombre);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        bdSession item = adapterData.get(position);
        // Concatenating with "" turns any value into text, and a null name shows as the word null.
        viewHolder.nombre.setText("" + item.getNombre());
        viewHolder.fecha.setText("" + item.getFecha());
        viewHolder.duracion.setText(item.getDuration());
        // The id lives on the holder and is read when the icon is clicked, so a recycled row
        // deletes the session it shows at that moment.
        viewHolder.id = item.getId();
        final ViewHolder holder = viewHolder;
        viewHolder.delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ConfirmDelete(holder.id,parent.getContext());
            }

        });

        return convertView;
    }

    public RealmResults<bdSession> getRealmResults() {
        // Returns a new sorted result; the order the adapter displays is not changed.
        return adapterData.sort("fecha", Sort.DESCENDING);
    }

    public void ConfirmDelete(final long idSesion, final Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Do you want to delete this session?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // A separate Realm instance is opened for this deletion and closed right
                        // after the commit.
                        Realm realm = Realm.getDefaultInstance();
                        realm.beginTransaction();

                        final bdSession sesion = realm.where(bdSession.class).equalTo("id",idSesion).findFirst();

                        // If no session has this id, findFirst gives null and the exception is
                        // swallowed, so an empty transaction is committed.
                        try {
                            // The child lists are cleared before the session itself, because its
                            // lists cannot be reached once the session is deleted.
                            sesion.getUserGPS().deleteAllFromRealm();
                            sesion.getTramasBL().deleteAllFromRealm();

                            sesion.deleteFromRealm();
                        }catch (Exception e){}

                        // Cerrar el realm
                        realm.commitTransaction();
                        realm.close();

                        // Borrar ficheros

                        File dir[] = null;
                        try {
                            // One directory per storage volume; if the lookup throws a
                            // NullPointerException, dir stays null and the file loop below is
                            // skipped through its own catch.
                            dir = ContextCompat.getExternalFilesDirs(context, null);
                            Log.w("NPE",": "+dir.toString());
                        } catch (NullPointerException e) {
                            Log.w("NPE: ","Error ruta de ficheros");
                        }

                        try {
                            for (int i = 0; i < dir.length; i++) {

                                // For session id 42 this removes 42.kml and 42.txt from each
                                // directory where they exist.
                                File file = new File(dir[i], idSesion + ".kml");
                                if (file.exists()) {
                                    file.delete();
                                }

                                File fileTxt = new File(dir[i], idSesion + ".txt");
                                if (fileTxt.exists()) {
                                    fileTxt.delete();
                                }


                            }
                        }catch (NullPointerException e){}

                        // Notificar de los cambios a la base de datos
                        notifyDataSetChanged();

                        Toast toast =
                                Toast.makeText(context,
                                        "Session  " + idSesion + " has been deleted", Toast.LENGTH_SHORT);

                        toast.show();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {

                    // No does nothing and the dialog simply closes, leaving the session intact.
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.show();
    }
}
