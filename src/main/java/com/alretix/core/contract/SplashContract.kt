/*
 * Chooses the first screen: once countries are stored it routes by whether a session exists,
 * otherwise it downloads the countries first. After a successful download it always goes to login,
 * whether or not a session exists.
 */
package com.alretix.core.contract

import android.content.Context
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.utility.Callback
import com.alretix.util.Checker

class SplashContract {

    // region Passive View
    interface View {

        fun navigateHome()
        fun navigateLogin()

        fun errorNoInternet()
        fun errorServer(text: String)
        fun loading(wantVisible: Boolean, text: String)

        fun indicatorGetCountries(): String

        fun mvpContext(): Context
    }
    // endregion Passive View

    // region Presenter
    class Presenter(private val view: View) {
        /**
         * Resolved at construction, so the view's context must already be usable when the
         * presenter is built.
         */
        private val logic: LogicAlreTix = Logic.get(view.mvpContext())

        // region Base
        fun onCreate() {
            if (logic.isCountriesSaved(view.mvpContext())) {
                if (logic.session != null) {
                    view.navigateHome()
                } else {
                    view.navigateLogin()
                }
            } else {
                actionGetCountries()
            }
        }
        // endregion Base

        // region Acciones
        fun actionGetCountries() {
            val isConnected = Checker.isInternetAvailable(view.mvpContext())

            if (isConnected) {
                view.loading(true, view.indicatorGetCountries());
                logic.getRemoteCountries(view.mvpContext(), object : Callback<String?> {

                    override fun done(error: String?) {
                        // Hidden with empty text before either outcome.
                        view.loading(false, "");

                        if (error!!.isEmpty()) {
                            view.navigateLogin()
                        } else {
                            view.errorServer(error)
                        }
                    }
                })
            } else {
                // Nothing retries automatically; the view has to call actionGetCountries again.
                view.errorNoInternet()
            }
        }
        // endregion Acciones
    }
    // endregion Presenter
}
