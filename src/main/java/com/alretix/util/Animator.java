package com.alretix.util;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Clase que realiza animaciones bajo demanda.
 * The purpose of this class is to implement commonly used animations.
 */

public class Animator {

    public static void alpha(View view, boolean goToTransparent) {

        float alphaStart = 1f;
        float alphaEnd = 0f;

        if (!goToTransparent) {
            alphaStart = 0f;
            alphaEnd = 1f;
        }

        // Fades over 300 ms. setFillAfter keeps the final alpha once the animation ends instead of
        // snapping back.
        AlphaAnimation anim = new AlphaAnimation(alphaStart, alphaEnd);
        anim.setDuration(300);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

}
