package pl.droidsonroids.gif;

import android.graphics.drawable.Drawable;

/** Stand-in for android-gif-drawable's GifDrawable (its native decoder cannot load here); a type only. */
public abstract class GifDrawable extends Drawable {
}
