package com.alretix.util.cropimage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Entry point of the crop screen (CropImageActivity): build the request with activity(uri), start
 * it for a result, and read the cropped image's file Uri back with getActivityResult(data).
 */
public final class CropImage {

    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    static final String EXTRA_SOURCE = "com.alretix.util.cropimage.SOURCE";
    static final String EXTRA_GUIDELINES = "com.alretix.util.cropimage.GUIDELINES";
    static final String EXTRA_PADDING_RATIO = "com.alretix.util.cropimage.PADDING_RATIO";
    static final String EXTRA_RESULT = "com.alretix.util.cropimage.RESULT";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /** Null when there is no result Intent. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT));
    }

    public static final class ActivityBuilder {
        private final Uri source;
        private CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;
        private float initialCropWindowPaddingRatio = 0.1f;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        /** Share of the image's width and height left outside the first crop window, per side. */
        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            this.initialCropWindowPaddingRatio = ratio;
            return this;
        }

        public void start(Activity activity) {
            start(activity, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        public void start(Activity activity, int requestCode) {
            activity.startActivityForResult(getIntent(activity), requestCode);
        }

        private Intent getIntent(Context context) {
            return new Intent(context, CropImageActivity.class)
                    .putExtra(EXTRA_SOURCE, source)
                    .putExtra(EXTRA_GUIDELINES, guidelines.name())
                    .putExtra(EXTRA_PADDING_RATIO, initialCropWindowPaddingRatio);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** A file:// Uri of the cropped JPEG in the app's cache. */
        public Uri getUri() {
            return uri;
        }
    }
}
