/*
 * Feeds a RecyclerView with PajaroItem rows, each showing a bird's name, a photo and a trash icon.
 * A tap on a row goes through the adapter's own onClick to the single listener given to
 * setOnClickListener. The trash icon instead calls eliminaPajaro on the owning
 * DiarioPajaroActivity with the bound position and the bird's name.
 */
package com.galsavel.myflight4.Views.RecyclerViewDiarioActivity;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsavel.myflight4.DiarioPajaroActivity;
import com.galsavel.myflight4.R;

import java.util.ArrayList;

public class PajaroAdapter extends RecyclerView.Adapter<PajaroAdapter.PajaroViewHolder> implements View.OnClickListener {

    private ArrayList<PajaroItem> items;
    private View.OnClickListener listener;
    private final DiarioPajaroActivity padre;

    public PajaroAdapter(@NonNull ArrayList<PajaroItem> items,DiarioPajaroActivity padre) {
        this.items = items;
        this.padre = padre;
    }

    @Override
    public PajaroAdapter.PajaroViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_recycler_view_pajaro,parent,false);
        // The adapter is attached once per created row, and onClick reads the listener field at
        // tap time, so a listener set after rows exist still receives taps.
        row.setOnClickListener(this);
        return new PajaroViewHolder(row);
    }

    @Override
    public void onBindViewHolder(PajaroViewHolder viewHolder, final int position) {
        final PajaroItem item = items.get(position);
        // Set again on every bind so the click uses the position and item of the row's current
        // binding, not those of an earlier item shown in the recycled view.
        viewHolder.trashPajaro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.w("Borrando","Desde icono borrar "+position+" , "+item.getNombre());
                padre.eliminaPajaro(position,item.getNombre());
            }
        });
        viewHolder.PajaroBind(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public  void setOnClickListener(View.OnClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // With no listener set, row taps are ignored.
        if (listener != null){
            listener.onClick(view);
        }
    }

    /**
     * Caches the three child views once per row so binding does not search the layout again.
     */
    public static class PajaroViewHolder extends RecyclerView.ViewHolder {
        private TextView nombrePajaro;
        private ImageView fotoPajaro;
        private ImageView trashPajaro;

        public PajaroViewHolder(View itemView) {
            super(itemView);
                nombrePajaro = itemView.findViewById(R.id.nombrePajaroTextView);
                fotoPajaro = itemView.findViewById(R.id.fotoPajaroImageView);
                trashPajaro = itemView.findViewById(R.id.trashDiarioImageView);
        }

        public void PajaroBind (PajaroItem item){
                nombrePajaro.setText(item.getNombre());
                // The item's image, or the placeholder when it has none, so a reused row shows no
                // other bird's photo.
                if (item.getImagen()!=null) {
                    fotoPajaro.setImageBitmap(item.getImagen());

                } else fotoPajaro.setImageResource(R.drawable.photo);
        }
    }
}
