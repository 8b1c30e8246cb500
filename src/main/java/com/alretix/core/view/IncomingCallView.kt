package com.alretix.core.view

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Vibrator
import androidx.fragment.app.FragmentManager

/**
 * Screen of a ringing SIP call (IncomingCallActivity), driven by IncomingCallPresenter. The texts
 * and photo urls can be null when the caller's extras or the user lookup lack them.
 */
interface IncomingCallView {

    fun context(): Context
    fun intent(): Intent
    fun fragmentManager(): FragmentManager
    fun audioManager(): AudioManager?
    fun vibrator(): Vibrator?

    fun initPresenter()
    fun initUIElements()
    fun initUIConfigurations()

    fun setPhoto(pathImage: String?, thumbnailUrlPhoto: String?)
    fun setName(name: String?)
    fun setNumber(number: String?)
    fun showStatusMessage(message: String?)

    fun ringingStart()
    fun ringingStop()

    fun finishActivity()
    fun goToMainActivity()
    fun gotToCallActivityWithTransition(number: String?, userName: String?)
}
