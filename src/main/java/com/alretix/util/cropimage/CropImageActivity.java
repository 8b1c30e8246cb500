/*
 * Reads the source Uri from the Intent, decodes it to a bitmap whose longer side is at most
 * MAX_SIDE, and hands it to the CropImageView together with the guideline mode and padding ratio
 * from the extras. The view then owns the crop window; on "Crop" the activity asks it for the
 * cropped bitmap, writes it under cache/cropped, and returns that file's Uri. Any failure on the
 * way ends the screen with RESULT_CANCELED and no data.
 */
package com.alretix.util.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alretix.gui.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crop screen started by CropImage.ActivityBuilder. "Crop" writes the part under the crop window
 * as a JPEG in the cache and finishes RESULT_OK with its file Uri; back, "Cancel", or a source
 * that is missing or cannot be decoded finish RESULT_CANCELED.
 */
public class CropImageActivity extends AppCompatActivity {

    /** Larger images are decoded subsampled, to keep the bitmap within memory. */
    private static final int MAX_SIDE = 2048;

    /**
     * Set only after a successful decode; the buttons that lead to crop() are wired after that
     * check, so crop() never sees it null.
     */
    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        Bitmap bitmap = source == null ? null : decode(source);
        // A missing or undecodable source ends the screen before setContentView, so nothing is
        // ever shown.
        if (bitmap == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        setContentView(R.layout.crop_image_activity);
        cropImageView = findViewById(R.id.crop_image_view);
        String guidelines = intent.getStringExtra(CropImage.EXTRA_GUIDELINES);
        // The extra must be exactly a Guidelines constant's name, as CropImage writes with name();
        // when absent, the view keeps its default ON_TOUCH.
        if (guidelines != null) cropImageView.setGuidelines(CropImageView.Guidelines.valueOf(guidelines));
        // The 0.1 fallback matches the builder's default; the view itself clamps the ratio into
        // 0..0.45.
        cropImageView.setInitialCropWindowPaddingRatio(intent.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0.1f));
        // Setting the bitmap resets the crop window using the padding ratio already set on the
        // line before.
        cropImageView.setImageBitmap(bitmap);

        findViewById(R.id.crop_image_cancel).setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.crop_image_done).setOnClickListener(this::crop);
    }

    private void crop(View view) {
        Bitmap cropped = cropImageView.getCroppedImage();
        File dir = new File(getCacheDir(), "cropped");
        // The millisecond timestamp gives each crop its own file name, so a Uri returned earlier
        // keeps pointing at its own image.
        File file = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
        // mkdirs runs only when the directory is missing; a failure there, or no cropped bitmap,
        // ends with RESULT_CANCELED.
        if (cropped == null || !(dir.isDirectory() || dir.mkdirs())) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG quality 90 on the 0..100 scale.
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("#Crop", "cannot write " + file, e);
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        setResult(Activity.RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT, Uri.fromFile(file)));
        finish();
    }

    /**
     * Reads the source twice: once for the image's size only, then for the pixels at a
     * power-of-two subsample chosen from that size.
     */
    private Bitmap decode(Uri source) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until the longer side fits; for 5000x3000: 5000 > 2048 gives
            // 2, 2500 > 2048 gives 4, 1250 fits, so about 1250x750 is decoded.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            // The first pass consumed its stream, so the Uri is opened again for the pixel pass.
            try (InputStream in = getContentResolver().openInputStream(source)) {
                // decodeStream returns null when the data is not an image, which onCreate treats
                // as a cancel.
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            // A SecurityException arrives when the app may not read the Uri; both failures end the
            // screen cancelled.
            Log.e("#Crop", "cannot read " + source, e);
            return null;
        }
    }
}
