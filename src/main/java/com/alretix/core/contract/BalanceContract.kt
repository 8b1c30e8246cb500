/*
 * Drives a balance screen. It shows the user's name and extension, fetches the balance and then
 * the movement list, and lets the user add funds. Adding funds checks connectivity, asks the logic
 * object whether PayPal or card payment is enabled, prompts for an amount, stores it in amount,
 * and then offers the payment-method choice. The later Braintree or PayPal result is sent together
 * with that stored amount, and on success the whole screen reloads through setupInitialData. So
 * the processOnActivityResult methods rely on the amount prompt's callback having run earlier.
 */
package com.alretix.core.contract

import android.content.Context
import androidx.core.util.Pair
import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.model.beans.BeanBalance
import com.alretix.core.model.beans.salidas.Movimiento
import com.alretix.core.utility.Callback
import com.alretix.util.Checker

class BalanceContract {

    interface View{

        fun mvpContext():Context

        fun showLoadingSetupData(wantVisible:Boolean)

        fun setupUserInfo(name:String, extension:String)

        fun setupCurrentBalance(amount:Double, currency:String)

        fun setupMovementData(movements:List<Movimiento>)

        fun showLoadingAddFunds()

        fun showInputAmountToPay(callback: Callback<Double>)

        fun showInputPaymentMethod(amount:Double, currency:String, isPaypalEnabled:Boolean, isCreditCardEnabled:Boolean)

        fun showErrorNoBalanceData()

        fun showErrorPaymentNotProcessed()

        fun showErrorNoInternet()

        fun showErrorPaymentsNotAvailable()

        fun showError(text:String)

    }

    class Presenter(val view: View) {

        private val logic:LogicAlreTix
        private val movements:MutableList<Movimiento> = mutableListOf()
        /**
         * Set only by the amount prompt in addFunds and read by both processOnActivityResult
         * methods. It stays 0.0 until the user enters an amount.
         */
        internal var amount = 0.0

        init {
            logic = Logic.get(view.mvpContext())
        }

        /**
         * The loading indicator switched on here is switched off only in setupMovements' callback,
         * which runs after the balance callback.
         */
        fun setupInitialData(){
            view.showLoadingSetupData(true)
            setupUserInfo()
            setupBalance()
        }

        fun processOnActivityResultBraintree(paymentMethodNonce:String){
            // An empty error message means success. Success reloads user info, balance and
            // movements, and any other message is shown as is.
            logic.processPaymentBraintree(paymentMethodNonce, amount, object :Callback<String>{
                override fun done(errorMessage: String) {
                    if(errorMessage.isEmpty())
                        setupInitialData()
                    else
                        view.showError(errorMessage)
                }

            })
        }

        fun processOnActivityResultPaypal(paymentId:String, description:String){
            // Success is a result of exactly 1. A null or any other code shows the not-processed
            // error.
            logic.reloadBalance(null, paymentId, description, amount, object :Callback<Int>{
                override fun done(result: Int?) {
                    if(result != null && result == 1)
                        setupInitialData()
                    else
                        view.showErrorPaymentNotProcessed()
                }
            })
        }

        private fun setupUserInfo(){
            val session = logic.session
            // Missing parts become empty strings, so a first name "A" with a null last name gives
            // "A " with a trailing space.
            val name = "${session.firstName?:""} ${session.lastName?:""}"
            val extension = session.extension?:""
            view.setupUserInfo(name, extension)
        }

        private fun setupBalance(){
            logic.getItyBalance(null, object :Callback<BeanBalance>{
                override fun done(bean: BeanBalance) {
                    // The result code is compared as the string "1". On success the balance is
                    // saved and shown in " USD", otherwise an error is shown.
                    if(bean.resultado == "1"){
                        logic.saveUserBalance(bean.balance)
                        view.setupCurrentBalance(bean.balance.toDouble(), " USD")
                    } else{
                        view.showErrorNoBalanceData()
                    }
                    // Movements are requested in both branches, so the loading indicator still
                    // gets hidden when the balance fails.
                    setupMovements()
                }

            })
        }

        fun getBraintreeClientToken(callback: Callback<String>){
            logic.getPaymentClientToken(object :Callback<Pair<String, String>>{
                override fun done(result: Pair<String, String>) {
                    // The pair holds the error message first and the token second. The !! throws
                    // if either one is null.
                    val errorMessage = result.first!!
                    if(errorMessage.isEmpty()){
                        // The token reaches the caller's callback only when there is no error. On
                        // error the caller is never called back.
                        callback.done(result.second!!)
                    } else{
                        view.showError(errorMessage)
                    }
                }
            })
        }

        fun setupMovements(){
            logic.getItySaldoMovimientos(null, object :Callback<List<Movimiento>>{
                override fun done(result: List<Movimiento>) {
                    // Loading is hidden and the stored list is replaced with the new result before
                    // the view receives it.
                    view.showLoadingSetupData(false)
                    this@Presenter.movements.clear()
                    this@Presenter.movements.addAll(result)
                    view.setupMovementData(this@Presenter.movements)
                }

            })
        }

        fun addFunds(){
            // No request is made without connectivity. The user gets the no-internet error
            // instead.
            if(Checker.isInternetAvailable(view.mvpContext())){
                view.showLoadingAddFunds()
                logic.isPaymentOptionEnabled(object :Callback<Pair<String, Pair<Boolean, Boolean>>>{
                    override fun done(result: Pair<String, Pair<Boolean, Boolean>>) {
                        val errorMessage = result.first!!
                        if(errorMessage.isEmpty()){
                            val methodsAvailable = result.second!!
                            val isPaypalOptionEnabled = methodsAvailable.first!!
                            val isCardOptionEnabled = methodsAvailable.second!!
                            // The amount prompt appears only if at least one method is enabled.
                            // When both are false, the payments-not-available error is shown.
                            if(isPaypalOptionEnabled || isCardOptionEnabled){
                                view.showInputAmountToPay(object :Callback<Double> {
                                    override fun done(amount: Double) {
                                        // The amount is stored before the method choice is shown,
                                        // so the payment result handled later uses this value.
                                        this@Presenter.amount = amount
                                        view.showInputPaymentMethod(this@Presenter.amount, " USD", isPaypalOptionEnabled, isCardOptionEnabled)
                                    }

                                })
                            } else{
                                view.showErrorPaymentsNotAvailable()
                            }
                        } else{
                            view.showError(errorMessage)
                        }
                    }

                })
            } else{
                view.showErrorNoInternet()
            }
        }

    }
}
