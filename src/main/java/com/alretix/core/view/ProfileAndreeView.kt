/*
 * Declares what a profile screen must provide: Android handles (context, intent, fragment
 * manager), permission and activity-result requests routed through it, a getter and setter for the
 * photo, setters for personal fields, a forced back press, and loading, success and error
 * messages.
 */
package com.alretix.core.view

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.fragment.app.FragmentManager

interface ProfileAndreeView {

    fun context(): Context
    fun intent(): Intent
    fun getFragmentManagerPresenter(): FragmentManager

    /**
     * The request code passed here is what later lets a permission or activity result be matched
     * to its request.
     */
    fun requestPermissionsPresenter(requestCode: Int, permissions: Array<String>)
    fun startActivityResultPresenter(intent: Intent, requestCode: Int)

    fun getPhotoUser(): Bitmap
    fun setPhotoUser(bitmap: Bitmap)
    fun setToolbarTitle(text: String)
    fun setUserName(text: String)
    fun setUserLastName(text: String)
    fun setPhoneUser(text: String)
    fun setCountryUser(text: String)
    fun setEmailUser(text: String)

    fun forceOnBackPressed()

    fun showLoading(text: String)
    fun hideLoading()
    fun showSuccess(text: String)
    fun showError(text: String)

}
