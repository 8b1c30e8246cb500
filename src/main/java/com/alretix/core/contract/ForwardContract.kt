/*
 * Loads and saves a user's redirect settings through a view/presenter pair: the View supplies form
 * input and shows loading, errors and results, while the Presenter talks to the shared logic layer
 * and local preferences. onCreate must run first, because it fills the country list and later sets
 * currentCountry, which actionUpdate reads. When online, the account's config is fetched; when
 * offline or on a server error, the locally stored one is used instead. Both load paths end in
 * processRemoteRedirect, which picks the country and pushes the config to the view. A successful
 * update is also saved locally, so later offline loads show it.
 */
package com.alretix.core.contract

import android.content.Context

import androidx.core.util.Pair

import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.model.beans.BeanCountry
import com.alretix.core.model.beans.salidas.OutputGetRedirect
import com.alretix.core.setting.SettingsPreference
import com.alretix.core.utility.Callback
import com.alretix.util.AppUtil
import com.alretix.util.Checker

class ForwardContract {

    interface View {
        val inputStartDate : Long
        val inputEndDate : Long

        val inputPhone : String
        val inputIsRedirectEnabled : Boolean
        val inputIsRedirectPermanent : Boolean

        fun setInputRedirectConfig(config : OutputGetRedirect)

        fun setInputCountry(country : BeanCountry)

        fun indicatorGetConfigRedirect() : String
        fun indicatorSetConfigRedirect() : String

        fun showLoading(isLoading : Boolean, message : String)

        fun showErrorIncorrectNumber()
        fun showErrorRedirectToExtension()
        fun showErrorExtensionIncorrect()
        fun showErrorNoInternet()
        fun showErrorServer(message : String)

        fun showSuccessRedirectEnabled()
        fun showSuccessRedirectDisabled()

        fun mvpContext() : Context
    }

    class Presenter(private val view: View) {

        /**
         * Resolved once at construction, so the view's context must already be usable when the
         * presenter is created.
         */
        private val logic : LogicAlreTix = Logic.get(view.mvpContext())

        val countries : MutableList<BeanCountry> = ArrayList()
        /**
         * Assigned only after a load path finishes; when online that is inside the callback, so
         * calling actionUpdate before then throws UninitializedPropertyAccessException.
         */
        lateinit var currentCountry : BeanCountry

        fun onCreate() {
            // Appends rather than replaces, so a second onCreate call duplicates every country.
            countries.addAll(logic.getCountryList(view.mvpContext(), AppUtil.getLocalLanguage()))

            if (Checker.isInternetAvailable(view.mvpContext())) {
                view.showLoading(true, view.indicatorGetConfigRedirect())
                logic.getRedirectFromAccount(view.mvpContext(), object : Callback<Pair<String, OutputGetRedirect>> {
                    override fun done(value: Pair<String, OutputGetRedirect>) {
                        view.showLoading(false, "")

                        // The first element carries an error message, empty meaning success; the
                        // non-null assertions throw if the callback delivers either element as
                        // null.
                        if (value.first!!.isEmpty()) {
                            processRemoteRedirect(value.second!!)
                        } else {
                            view.showErrorServer(value.first!!)
                            // Even after a server error the form is still filled from the locally
                            // saved settings.
                            getLocalRedirect()
                        }
                    }
                })
            } else {
                getLocalRedirect()
            }
        }

        fun actionUpdate() {
            if (Checker.isInternetAvailable(view.mvpContext())) {
                val paramPhone = view.inputPhone
                // Only blank input is rejected; the phone is sent untrimmed and otherwise
                // unchecked.
                if (paramPhone.trim().isEmpty()) {
                    view.showErrorIncorrectNumber()
                    return
                }

                val isEnabledRedirect = view.inputIsRedirectEnabled
                val isPermanent = view.inputIsRedirectPermanent
                val startDate = view.inputStartDate
                val endDate = view.inputEndDate

                view.showLoading(true, view.indicatorSetConfigRedirect())
                // Flags travel as "1"/"0" strings and both dates are formatted with AppUtil.F2
                // even when the redirect is permanent.
                logic.setItyRedireccionAnexo(view.mvpContext(), paramPhone, currentCountry.ID_Pais, AppUtil.F2.format(startDate), AppUtil.F2.format(endDate), if (isEnabledRedirect) "1" else "0", if (isPermanent) "1" else "0",
                        object : Callback<Pair<String, Int>> {
                            override fun done(value: Pair<String, Int>) {
                                view.showLoading(false, "")
                                if (value.first!!.isEmpty()) {
                                    // Result code: 1 = saved, 0 = redirect to an extension rejected
                                    when (value.second!!) {
                                        // Any code other than 1 or 0 falls to the
                                        // extension-incorrect error. The saved copy is built from
                                        // values captured before the request, not re-read from the
                                        // view.
                                        1 -> {
                                            val r = OutputGetRedirect()
                                            r.countryId = currentCountry.ID_Pais.toInt()
                                            r.phone = paramPhone
                                            r.isRedirectActive = isEnabledRedirect
                                            r.isRedirectPermanent = isPermanent
                                            r.startDate = AppUtil.F2.format(startDate)
                                            r.endDate = AppUtil.F2.format(endDate)
                                            saveConfigLocal(r)
                                        }
                                        0 ->
                                            view.showErrorRedirectToExtension()
                                        else ->
                                            view.showErrorExtensionIncorrect()
                                    }
                                } else {
                                    view.showErrorServer(value.first!!)
                                }
                            }
                        })
            } else {
                view.showErrorNoInternet()
            }
        }

        private fun saveConfigLocal(config : OutputGetRedirect) {
            SettingsPreference(view.mvpContext()).setForward(config)

            // The message follows the view's toggle at callback time, not the enabled flag stored
            // in config.
            if (view.inputIsRedirectEnabled) {
                view.showSuccessRedirectEnabled()
            } else {
                view.showSuccessRedirectDisabled()
            }
        }

        private fun processRemoteRedirect(config : OutputGetRedirect) {
            // Defaults to index 0: if no country's ID_Pais matches countryId, the first country is
            // shown, and an empty list makes countries[iPos] throw IndexOutOfBoundsException.
            var iPos = 0
            for (i in 0 until countries.size) {
                if (countries[i].ID_Pais.toInt() == config.countryId) {
                    iPos = i
                    break
                }
            }

            currentCountry = countries[iPos]
            view.setInputCountry(currentCountry)
            view.setInputRedirectConfig(config)
        }

        private fun getLocalRedirect() {
            val user = logic.getSession()
            val localSettings = SettingsPreference(view.mvpContext())

            // Despite its name, this is the config read from local preferences.
            val configRemote = localSettings.forward

            var iPos = 0
            for (i in 0 until countries.size) {
                // The country comes from the session's prefix, not from the stored config; with no
                // match, index 0 is used.
                if (countries[i].ID_Prefijo == user.prefix) {
                    iPos = i
                    break
                }
            }

            currentCountry = countries[iPos]
            // Overwriting countryId makes processRemoteRedirect find this same country: if the
            // prefix matched at index 3, its ID_Pais leads the second loop back to index 3, unless
            // an earlier entry shares that ID.
            configRemote.countryId = currentCountry.ID_Pais.toInt()

            processRemoteRedirect(configRemote)
        }
    }

}
