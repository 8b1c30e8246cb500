/*
 * Runs the balance and awards screens against a freshly started Backend and a simulated Phone.
 * Each test signs a user in, launches a screen by intent and polls the UI with waitFor until the
 * expected text appears. Screen texts carry their view id in brackets, so balanceShown finds the
 * balance by its "[tv_saldo]" prefix. payments switches the payment methods on the backend, and
 * one test checks that neither method charges anything.
 */
package com.alretix.gui.activity

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.alretix.gui.R
import com.alretix.gui.utility.Navigator
import com.alretix.testing.Backend
import com.alretix.testing.Phone
import com.alretix.testing.signedIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BalanceTest {

    private lateinit var phone: Phone

    @Before
    fun setUp() {
        Backend.start()
        phone = Phone()
    }

    /**
     * first throws if no balance text is on screen, so call this only after a waitFor has seen it.
     */
    private fun balanceShown(): String = phone.texts().first { it.startsWith("[tv_saldo]") }

    private fun payments(paypal: Boolean, card: Boolean) {
        Backend.call("admin/payments", Backend.json("paypal" to paypal, "card" to card))
    }

    @Test
    fun balanceShowsTheAmountAndTheMovements() {
        val ana = phone.signedIn("Ana")
        ana.topUp()
        phone.launch(Navigator.activityBalanceIntent(phone.app))
        // The balance is checked only after the movements, including the referral award, are
        // listed.
        phone.waitFor(what = "movements") { phone.texts().any { it.contains("Referral award: ") } }
        assertTrue(balanceShown(), balanceShown().contains("1.0000 USD"))
        assertTrue(phone.texts().any { it.contains("Ana Tester") })
    }

    @Test
    fun addFundsPaymentsStayUnpaidAndTheBalanceStays() {
        val ana = phone.signedIn("Ana")
        phone.launch(Navigator.activityBalanceIntent(phone.app))
        phone.waitFor(what = "balance") { phone.texts().any { it.startsWith("[tv_saldo]") } }
        val before = balanceShown()
        // The finally block switches both payment methods off again whether or not a step fails.
        try {
            payments(paypal = false, card = false)
            phone.tap("fab_pagar")
            phone.waitFor(what = "no payments dialog") { phone.texts().contains("[message] " + phone.app.getString(R.string.error_payments_not_available)) }
            phone.back()

            payments(paypal = true, card = true)
            phone.tap("fab_pagar")
            phone.waitFor(what = "amount picker") { phone.find("bt_ok") != null }
            phone.tap("bt_ok")
            (phone.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            phone.waitFor(what = "PayPal unpaid") { phone.toast() == phone.app.getString(R.string.msj_cancelar_compra) }

            phone.tap("fab_pagar")
            phone.waitFor(what = "amount picker") { phone.find("bt_ok") != null }
            phone.tap("bt_ok")
            (phone.dialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
            phone.waitFor(what = "card unpaid") { phone.toast() == phone.app.getString(R.string.msg_invalid_card) }
        } finally {
            payments(paypal = false, card = false)
        }
        assertTrue(phone.top is BalanceKActivity)
        assertEquals(before, balanceShown())
        // On the backend, the balance for Ana's extension is still zero.
        assertEquals("0.0000", Backend.ity("getBalance", "extension" to ana.extension).getAsJsonObject("data").get("balance").asString)
    }

    @Test
    fun awardsListTheReferralAward() {
        val ana = phone.signedIn("Ana")
        phone.launch(Navigator.activityAwardsIntent(phone.app))
        // Before topUp the awards screen shows its empty message; it is launched again afterwards
        // to load the award.
        phone.waitFor(what = "no awards") { phone.find("tv_premios_mensaje_vacio") != null }
        ana.topUp()
        phone.launch(Navigator.activityAwardsIntent(phone.app))
        phone.waitFor(what = "award") { phone.texts().any { it.contains("Bob Tester joined with your code") } }
    }
}
