package com.alretix.util.file;

import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Builds the Intent that lets another app pick a document of one of the allowed types
 * (FileUtils.MIME_TYPES_ALLOWED). The picked Uri is checked by FileUtils, which reports through
 * OnPickFileListener.
 */
public class FilePicker {

    private final Intent chooserIntent;

    private FilePicker(Intent chooserIntent) {
        this.chooserIntent = chooserIntent;
    }

    public Intent getChooserIntent() {
        return chooserIntent;
    }

    public interface OnPickFileListener {
        void onPickFileSuccess(File file);

        void onPickFileTooLarge();

        void onPickFileFormatUnsupported();

        void onPickFileFail();
    }

    public static class Builder {
        private Context context;
        private Intent fileTargetIntent;
        private Intent chooserIntent;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder createFileTargetIntent() {
            fileTargetIntent = new Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, FileUtils.Companion.getMIME_TYPES_ALLOWED())
                    .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            return this;
        }

        public Builder createChooserIntent(String title) {
            if (fileTargetIntent == null) createFileTargetIntent();
            chooserIntent = Intent.createChooser(fileTargetIntent, title);
            return this;
        }

        /** Without createChooserIntent, the chooser is the plain target Intent. */
        public FilePicker build() {
            if (fileTargetIntent == null) createFileTargetIntent();
            return new FilePicker(chooserIntent != null ? chooserIntent : fileTargetIntent);
        }
    }
}
