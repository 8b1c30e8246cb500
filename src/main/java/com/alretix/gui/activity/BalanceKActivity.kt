/*
 * Shows the user's name, extension, current balance and list of balance movements, and runs the
 * add-funds flow through PayPal or a Braintree card form. The activity acts as the passive view of
 * BalanceContract. It forwards user actions (pull-to-refresh, the add-funds button) to the
 * presenter, and the presenter drives the screen back through the overridden show and setup
 * methods. Payments start from showInputPaymentMethod with startActivityForResult.
 * onActivityResult then tells the flows apart by request code and hands the PayPal payment id or
 * the Braintree nonce back to the presenter.
 */
package com.alretix.gui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.braintreepayments.api.dropin.DropInRequest
import com.braintreepayments.api.dropin.DropInResult
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.alretix.core.contract.BalanceContract
import com.alretix.core.model.beans.salidas.Movimiento
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.AdaptadorSaldoMovimiento
import com.alretix.gui.custom.dialog.ChooseAmountDialogFragment
import com.alretix.gui.utility.Navigator
import com.alretix.util.AppUtil
import com.alretix.util.Strings
import com.paypal.android.sdk.payments.PayPalConfiguration
import com.paypal.android.sdk.payments.PayPalPayment
import com.paypal.android.sdk.payments.PayPalService
import com.paypal.android.sdk.payments.PaymentActivity
import com.paypal.android.sdk.payments.PaymentConfirmation
import es.dmoral.toasty.Toasty
import java.math.BigDecimal

class BalanceKActivity : AppCompatActivity(), BalanceContract.View {

    companion object {
        /**
         * Request code for the Braintree Drop-In screen; onActivityResult compares against it to
         * pick the card-result branch, so both places must use this same constant.
         */
        const val GET_NEW_CARD = 2
    }

    /**
     * Built once per activity instance and reused both for starting PayPalService in onResume and
     * for the PayPal payment intent, so both see the same settings; the locale is "es" only when
     * AppUtil.getLocalLanguage() returns "1", otherwise "en".
     */
    private val paypalConfiguration = PayPalConfiguration().environment("live")
            .clientId("YOUR_PAYPAL_CLIENT_ID")
            .acceptCreditCards(true)
            .languageOrLocale(if (AppUtil.getLocalLanguage() == "1") "es" else "en")

    private lateinit var loadingPbar: ProgressBar
    private lateinit var userNameTv: AppCompatTextView
    private lateinit var userExtensionTv: AppCompatTextView
    private lateinit var balanceTv: AppCompatTextView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var movementsRv: RecyclerView
    private lateinit var addFundsFab: FloatingActionButton

    private lateinit var presenter: BalanceContract.Presenter
    /**
     * Null until the first setupMovementData call creates it and attaches it to the list, so later
     * calls only refresh it.
     */
    private var saldoMovimientoAdaptador: AdaptadorSaldoMovimiento? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_balance)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        loadingPbar = findViewById(R.id.pbLoader)

        swipe = findViewById<SwipeRefreshLayout>(R.id.srl_refrescar).apply {
            isNestedScrollingEnabled = false
            setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary)
            // The presenter is only assigned further down in onCreate, which works because a
            // refresh gesture cannot fire before onCreate returns.
            setOnRefreshListener {
                presenter.setupInitialData()
            }
        }


        // Movements are shown as a plain vertical, non-reversed list.
        movementsRv = findViewById<RecyclerView>(R.id.rcv_movimientos).apply {
            setHasFixedSize(false)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(this@BalanceKActivity, RecyclerView.VERTICAL, false)
            itemAnimator = DefaultItemAnimator()
        }

        addFundsFab = findViewById(R.id.fab_pagar)
        balanceTv = findViewById(R.id.tv_saldo)
        userNameTv = findViewById(R.id.tv_name)
        userExtensionTv = findViewById(R.id.tv_extension)

        // Like the refresh listener, this relies on presenter being set by the time the user can
        // tap.
        addFundsFab.setOnClickListener(View.OnClickListener {
            presenter.addFunds()
        })


        // Initialize the presenter class
        presenter = BalanceContract.Presenter(this)
        // Runs last so every lateinit view above is already bound when the presenter starts
        // calling back into the view methods.
        presenter.setupInitialData()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handles the toolbar up arrow as a back press, but still returns whatever the superclass
        // reports.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // If the user selects a credit card as the payment option then onActivityResult
        // will return a result parameter with data from the braintree payment.
        // A payment method nonce is retrieved from it.
        if (requestCode == GET_NEW_CARD) {
            // Any result other than RESULT_OK, including the user backing out, is reported with
            // the same invalid-card message.
            if (resultCode == Activity.RESULT_OK) {
                val result = data!!.getParcelableExtra<DropInResult>(DropInResult.EXTRA_DROP_IN_RESULT)
                if (result != null) {
                    // Only the nonce string leaves this screen; the presenter uses it to create
                    // the charge.
                    val paymentMethodNonce = result.paymentMethodNonce!!

                    // send nonce to create a payment.
                    val nonce = paymentMethodNonce.nonce
                    presenter.processOnActivityResultBraintree(nonce)
                } else
                    showError(getString(R.string.msg_invalid_card))
            } else
                showError(getString(R.string.msg_invalid_card))
        } else if (requestCode == 19) {
            // If the user selects a paypal as the payment option then once the user authorizes a payment,
            // onActivityResult will return a result paramater with data that contains the PaymentConfirmation.
            // A PaymentConfirmation holds payment information

            when (resultCode) {
                // The confirmation is reduced to its payment id and intent before being handed to
                // the presenter.
                Activity.RESULT_OK -> {
                    val result = data!!.getParcelableExtra<PaymentConfirmation>(PaymentActivity.EXTRA_RESULT_CONFIRMATION)
                    if (result != null)
                        presenter.processOnActivityResultPaypal(result.proofOfPayment.paymentId, result.proofOfPayment.intent)
                    else
                        showError(getString(R.string.msj_compra_invalida))
                }
                Activity.RESULT_CANCELED -> {
                    // The user cancelled the payment.
                    showError(getString(R.string.msj_cancelar_compra))
                }
                // Result codes not listed here fall through the when without any message.
                PaymentActivity.RESULT_EXTRAS_INVALID -> {
                    showError(getString(R.string.msj_compra_invalida))
                }
            }
        }
    }

    /**
     * Starts PayPalService on every resume with the shared configuration, so the service is
     * running before a PayPal payment can be launched.
     */
    override fun onResume() {
        super.onResume()
        val intent = Intent(this, PayPalService::class.java)
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, paypalConfiguration)
        startService(intent)
    }

    /**
     * Returns the application context rather than the activity, so the presenter can hold it
     * without tying itself to this screen's lifetime.
     */
    override fun mvpContext(): Context = applicationContext


    /**
     * Drives the swipe spinner and the progress bar together, so a refresh started by the gesture
     * is also ended by the presenter calling this with false.
     */
    override fun showLoadingSetupData(wantVisible: Boolean) {
        swipe.isRefreshing = wantVisible
        loadingPbar.visibility = if (wantVisible) View.VISIBLE else View.GONE
    }

    override fun showLoadingAddFunds() {
        Toasty.info(this, getString(R.string.mensaje_cargando), Toast.LENGTH_SHORT).show()

    }

    override fun showError(text: String) {
        Toasty.error(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun showErrorNoInternet() {
        Toasty.error(this, getString(R.string.error_no_internet), Toast.LENGTH_SHORT).show()
    }

    override fun showErrorNoBalanceData() {
        Toasty.error(this, getString(R.string.message_data_empty), Toast.LENGTH_SHORT).show()
    }

    override fun showErrorPaymentsNotAvailable() {
        // Skips the dialog when the activity is already finishing, since showing a window on a
        // closing activity can fail.
        if (!isFinishing)
            AlertDialog.Builder(this)
                    .setMessage(R.string.error_payments_not_available)
                    .setCancelable(false)
                    .setPositiveButton(R.string.action_cancel) { dialogInterface, _ -> dialogInterface.dismiss() }
                    .show()
    }

    override fun showErrorPaymentNotProcessed() {
        Toasty.error(this, getString(R.string.mensaje_hubo_error), Toast.LENGTH_SHORT).show()
    }


    override fun showInputAmountToPay(callback: Callback<Double>) {
        // The dialog fragment receives the presenter's callback directly, so the chosen amount
        // goes back to the presenter without passing through this activity.
        ChooseAmountDialogFragment.with(callback).show(supportFragmentManager, "dialogo.paypal")
    }

    override fun showInputPaymentMethod(amount: Double, currency: String, isPaypalEnabled: Boolean, isCreditCardEnabled: Boolean) {

        // The title drops the fraction and appends the currency with no space, e.g. 25.9 with
        // "USD" gives "25USD".
        val title = (1 * amount).toInt().toString() + currency

        // Starts with only a cancel button; the pay buttons below are added just for the enabled
        // methods, so with both disabled the dialog offers cancel alone.
        val paymentDialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(R.string.title_choose_payment_method)
                .setCancelable(false)
                .setNeutralButton(R.string.action_cancel) { dialogInterface, _ -> dialogInterface.dismiss() }

        if (isPaypalEnabled)
            paymentDialog.setPositiveButton(R.string.action_pay_paypal) { dialogInterface, _ ->
                dialogInterface.dismiss()
                // BigDecimal.valueOf goes through Double.toString, so 10.5 becomes exactly 10.5
                // rather than the binary expansion of the double.
                val payment = PayPalPayment(BigDecimal.valueOf(amount), "USD", "Saldo", PayPalPayment.PAYMENT_INTENT_SALE)
                payment.custom("Buy by ITY-App")
                // The request code passed here has to match the PayPal branch in onActivityResult,
                // or the confirmation would be ignored.
                startActivityForResult(Navigator.activityPaymentPaypalIntent(this, payment, paypalConfiguration), 19)
            }

        if (isCreditCardEnabled)
            paymentDialog.setNegativeButton(R.string.action_pay_card) { dialogInterface, _ ->
                dialogInterface.dismiss()
                // The client token is fetched through the presenter first, and the card form only
                // opens once the callback delivers it.
                presenter.getBraintreeClientToken(Callback<String> { token ->
                    showInputCardDialog(amount, token)
                })
            }

        paymentDialog.show()
    }


    // To start a Drop-In payment flow, send an intent to the DropInActivity from the Braintree SDK
    fun showInputCardDialog(amount: Double, token: String) {
        // PayPal is turned off inside Drop-In because PayPal has its own button, leaving this
        // screen for cards; the amount is sent as Double.toString, e.g. 20.0 becomes "20.0".
        this.startActivityForResult(DropInRequest()
                .disablePayPal()
                .amount(amount.toString())
                .clientToken(token).vaultManager(true)
                .getIntent(this), GET_NEW_CARD)
    }


    override fun setupUserInfo(name: String, extension: String) {
        userNameTv.text = name
        // The raw extension is shown through AppUtil.formatAnnex rather than as received.
        userExtensionTv.text = AppUtil.formatAnnex(extension)
    }

    override fun setupCurrentBalance(amount: Double, currency: String) {
        // The currency is appended directly after the formatted amount, with no separator.
        val formattedAmount = Strings.formatBalance(amount) + currency
        balanceTv.text = formattedAmount
    }

    override fun setupMovementData(movements: List<Movimiento>) {
        if (saldoMovimientoAdaptador == null) {
            // The adapter is built on the first call with the list passed then and attached to the
            // RecyclerView; later calls skip this block.
            saldoMovimientoAdaptador = AdaptadorSaldoMovimiento(movements, R.layout.item_balance)//create new adapter for balance information
            movementsRv.adapter = saldoMovimientoAdaptador
        }
        saldoMovimientoAdaptador?.notifyDataSetChanged()
    }
}
