package com.galsavel.myflight4.Class;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import com.galsavel.myflight4.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Picks a picture from the gallery or the camera.
 */
public class ImagePicker {

    public static Intent getPickImageIntent(Context context) {
        Intent galeria = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent camara = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent chooser = Intent.createChooser(galeria, context.getString(R.string.imagepicker_title));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camara});
        return chooser;
    }

    /**
     * Never null: first is null on cancel; second is true when the camera took the picture
     * (thumbnail in the "data" extra), false when it came from a Uri.
     */
    public static Pair<Bitmap, Boolean> getImageFromResult(Activity activity, int resultCode, Intent data) {
        Bitmap bitmap = null;
        boolean camara = false;
        if (resultCode == Activity.RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (data.hasExtra("data") || uri == null) {
                bitmap = data.getParcelableExtra("data");
                camara = bitmap != null;
            } else {
                try {
                    InputStream in = activity.getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(in);
                    if (in != null) in.close();
                } catch (IOException | SecurityException e) {
                    bitmap = null;
                }
            }
        }
        return new Pair<>(bitmap, camara);
    }
}
