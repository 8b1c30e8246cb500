package com.alretix.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.alretix.core.utility.Callback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers to save, encode, capture, pick and downscale images. Chat photos are stored as
 * PNG.
 */
public class ImageUtil {
    /**
     * Camera capture target. Both fields stay null if the temp file could not be created.
     */
    public static class PairPathUriInput {
        public String path;
        public Uri uri;
    }

    public static class PairPathBitmap {
        public String path;
        public Bitmap bitmap;
    }

    /**
     * Metodo par guardar una imagen en tarjeta SD
     * En "Pictures/AlreTix App/AlreTix chat"
     *
     * @param bitmapImage imagen en formato Bitmap
     * @param filename    Nombre que tendra la imagen
     * @return Integer: 0 okey, 1 ya existe, 2 error al guardar
     */
    public static int saveToSdCard(Bitmap bitmapImage, String filename) {
        // Shared public Pictures folder, so saved chat images are visible to other apps and
        // survive uninstall.
        File path = new File(Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_PICTURES), "AlreTix App/AlreTix chat");
        // mkdirs also returns false when the folder already exists, so its result is not used. A
        // missing folder shows up as an IOException below, which returns 2.
        path.mkdirs();
        File file = new File(path, filename);
        // An existing file is never overwritten. The caller gets 1 and the old image stays.
        if (file.exists())
            return 1;
        else
            try {
                // A result of 0 only means no IOException was thrown.
                processingBitmap(file, bitmapImage);
                return 0;
            } catch (IOException e) {
                if (AppUtil.isNetworkLogEnabled()) e.printStackTrace();
                return 2;
            }
    }

    /**
     * Metodo que devuelve el Nombre de la foto_perfil propio
     */
    public static String getFilenameProfilePhoto(String uid) {
        // For example, uid "42" gives "alretix_profile_42.png".
        return "alretix_profile_" + uid + ".png";
    }

    private static boolean processingBitmap(File file, Bitmap bitmap) throws IOException {
        FileOutputStream fOut = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect here.
        boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        fOut.close();
        return success;
    }

    /**
     * Metodo para convertir imagen en Bitmap a base 64
     *
     * @param bmp Imagen en Bitmap
     * @return imagen en base 64
     */
    public static String encodeImageBase64(Bitmap bmp) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // Base64.DEFAULT inserts line breaks into the output, so receivers must accept embedded
        // newlines.
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Encodes off the UI thread. The callback runs on the main thread in onPostExecute.
     */
    public static class EncoderAsyncTask extends AsyncTask<Void, Void, String> {
        Bitmap bitmap;
        Callback<String> callback;

        public EncoderAsyncTask(Bitmap bitmap, Callback<String> callback) {
            this.bitmap = bitmap;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... params) {
            return ImageUtil.encodeImageBase64(bitmap);
        }

        @Override
        protected void onPostExecute(String result) {
            callback.done(result);
        }
    }

    /**
     * Metodo que crea el archivo temporal donde la camara guardara la foto
     * y la URI para pasarla a la actividad de la camara
     *
     * @param context Context de la actividad desde donde es llamada
     * @return ruta del archivo creado y su Uri
     */
    public static PairPathUriInput getInputActivityResultCamera(Context context) {
        PairPathUriInput pair = new PairPathUriInput();
        File image = null;
        try {
            // The timestamp has one-second resolution. createTempFile adds its own unique digits,
            // so calls within the same second still get distinct files.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            image = File.createTempFile(imageFileName, ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            pair.path = image.getAbsolutePath();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (image != null) {
            // The authority must match the FileProvider declared for the app, and the file must
            // lie under one of its configured paths, or getUriForFile throws.
            pair.uri = FileProvider.getUriForFile(context, "com.alretix.fileprovider", image);
        }
        return pair;
    }

    /**
     * Metodo para procesar el resultado de elegir una imagen desde la galeria
     *
     * @param context Context de la actividad desde donde es llamada
     * @param data    Datos obtenidos de onActivityResult()
     * @return ruta de la imagen y Bitmap decodificado
     */
    public static PairPathBitmap processActivityResultGallery(Context context, Intent data) {
        PairPathBitmap pair = new PairPathBitmap();
        // The path comes from the MediaStore DATA column and can be null. decodeFile then returns
        // null instead of throwing.
        pair.path = getRuta(context, data.getData());
        try {
            pair.bitmap = BitmapFactory.decodeFile(pair.path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pair;
    }

    /**
     * Metodo para ir procesar el resultado de tomar una foto desde la camara
     *
     * @param context Context de la actividad desde donde es llamada
     * @param uri     URI obtenida al hacer la llamada
     * @return Object: Bitmap decodificado
     */
    public static PairPathBitmap processActivityResultCamera(Context context, Intent data, String uri) {
        PairPathBitmap pair = new PairPathBitmap();
        Uri path = Uri.parse(uri);
        pair.bitmap = BitmapFactory.decodeFile(path.getPath());
        return pair;
    }

    /**
     * Metodo auxiliar para devolver la ruta de una imagen que se carga desde la galeria de imagenes
     *
     * @param context Context de la actividad desde donde es llamada
     * @param uri     URI obtenida al hacer la llamada
     * @return String con la ruta, picturePath
     */
    private static String getRuta(Context context, Uri uri) {
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // A null cursor makes this return null, and the caller then gets no bitmap.
        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor != null) {
            try {
                if (!cursor.moveToFirst())
                    return null;
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex < 0)
                    return null;
                String picturePath = cursor.getString(columnIndex);
                return picturePath;
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Mantiene la relación de aspecto
     * @param bitmap El mapa de bits que se desea redimensionar
     * @return Bitmap con ancho de 1280 si ancho y alto superan 1280, si no el original
     */
    public static Bitmap resizeLittle(Bitmap bitmap) {
        // Scales only when both sides exceed 1280, keeping the aspect ratio. For example,
        // 2560x1920 gives factor 0.5 and becomes 1280x960, while 1600x1000 is returned unchanged.
        if (bitmap.getWidth() > 1280 && bitmap.getHeight() > 1280) {
            float aspectR = 1280f / bitmap.getWidth();
            int height = (int) (aspectR * bitmap.getHeight());
            bitmap = Bitmap.createScaledBitmap(bitmap, 1280, height, true);
        }
        return bitmap;
    }
}
