/*
 * Shows the login entry screen and swaps the container_login view to the sign-up or sign-in
 * fragment, animating the icon and the tapped button as shared elements. Sign-up needs the
 * phone-call and contacts permissions. If the checker reports them missing, it requests them with
 * code 101, and onRequestPermissionsResult reruns sign-up on a grant or shows an error toast
 * otherwise. Both transactions go on the back stack, so Back returns here.
 */
package com.alretix.gui.fragment.login

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.transition.Fade
import androidx.transition.TransitionInflater
import com.alretix.gui.R
import com.alretix.util.PermissionUtil
import es.dmoral.toasty.Toasty

class LoginWelcomeFragment : Fragment() {
    /**
     * Bound in onViewCreated and reused as shared elements when a transaction is built, so
     * navigation must not run before the view exists.
     */
    private lateinit var signUpBtn: AppCompatButton
    private lateinit var signInBtn: AppCompatButton
    private lateinit var iconIv: AppCompatImageView
    private lateinit var versionTv: AppCompatTextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_welcome, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        iconIv = view.findViewById(R.id.iv_login_welcome_icon)
        signUpBtn = view.findViewById(R.id.btn_welcome_sign_up)
        signUpBtn.setOnClickListener {
            actionSignUp()
        }
        signInBtn = view.findViewById(R.id.btn_welcome_sign_in)
        signInBtn.setOnClickListener {
            actionSignIn()
        }

        versionTv = view.findViewById(R.id.tv_login_welcome_version)
        // Release builds show the bare version, other build types get a suffix
        versionTv.text = if ("RELEASE" == "RELEASE")
            "8.1.3" else "8.1.3-RELEASE"
    }

    /**
     * Only code 101, the one actionSignUp passes, is handled. On a grant, actionSignUp runs again
     * and goes down the transaction branch once the checker reports the permissions as granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 101) {
            if (PermissionUtil.isPermissionsGranted(grantResults)) {
                actionSignUp()
            }else {
                // The activity can be null if the fragment was detached before the result arrived,
                // and then no toast is shown.
                activity?.let {
                    Toasty.error(it, getString(R.string.permission_denied_message), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun actionSignUp() {
        val checker = PermissionUtil
                .Checker(requireActivity().applicationContext)
                .addPermission(Manifest.permission.CALL_PHONE)
                .addPermission(Manifest.permission.READ_CONTACTS)
        if (checker.isPermissionsGranted()) {
            // Inside run the receiver is the transaction, so the unqualified transition properties
            // below set this welcome fragment's exit and return animations. The fragment-prefixed
            // ones set the incoming screen's enter animations.
            activity!!.supportFragmentManager.beginTransaction().run {
                val fragment = LoginSignUpFragment()
                replace(R.id.container_login, fragment).addToBackStack("signUp")
                TransitionInflater.from(requireActivity())
                        .inflateTransition(android.R.transition.move)
                        .let {
                            sharedElementReturnTransition = it
                            exitTransition = Fade()
                            fragment.sharedElementEnterTransition = it
                            fragment.enterTransition = Fade()
                        }
                 // These string resources supply the transition names that pair each view with its
                 // counterpart in the target fragment's layout.
                 addSharedElement(iconIv, this@LoginWelcomeFragment
                        .getString(R.string.transition_welcome_to_login_icon))
                addSharedElement(signUpBtn, this@LoginWelcomeFragment
                        .getString(R.string.transition_welcome_to_register_action))
                commit()
            }
        } else {
            requestPermissions(checker.getPermissionsToRequest(), 101)
        }
    }

    private fun actionSignIn() {
            // Builds the same transaction as sign-up except for the target fragment, the back
            // stack name and the button's transition name, and checks no permissions first.
            activity!!.supportFragmentManager.beginTransaction().run {
            val fragment = LoginSignInFragment()
            replace(R.id.container_login, fragment).addToBackStack("signIn")
            TransitionInflater.from(requireActivity())
                    .inflateTransition(android.R.transition.move)
                    .let {
                        sharedElementReturnTransition = it
                        exitTransition = Fade()
                        fragment.sharedElementEnterTransition = it
                        fragment.enterTransition = Fade()
                    }
            addSharedElement(iconIv, this@LoginWelcomeFragment
                        .getString(R.string.transition_welcome_to_login_icon))
            addSharedElement(signInBtn, this@LoginWelcomeFragment
                        .getString(R.string.transition_welcome_to_login_action))
            commit()
        }
    }
}
