/*
 * Loads awards through logic.getAwards and shows them in a ListView, with a pull-to-refresh layout
 * for reloading. A single flag passed to getAwards chooses the loading indicator. True on first
 * load shows the progress bar, while false on refresh relies on the swipe spinner, and the
 * callback uses the same flag to clear whichever one was shown. An empty result shows three
 * no-awards views and removes the list adapter.
 */
package com.alretix.gui.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.alretix.core.Logic
import com.alretix.core.LogicAlreTix
import com.alretix.core.utility.Callback
import com.alretix.gui.R
import com.alretix.gui.custom.adapter.PremiosAdapter

class AwardsActivity : AppCompatActivity() {

    /** Objetos */
    private lateinit var logic: LogicAlreTix
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var loadingPbar: ProgressBar
    /** Indicators */
    private lateinit var indicatorNoAwardsTv: AppCompatTextView
    private lateinit var indicatorNoHayIv: AppCompatImageView
    private lateinit var indicatorNoHayTv: AppCompatTextView
    private lateinit var awardsLv: ListView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premios_ganados)
        logic = Logic.get(this)

        setupToolbar()
        setupViews()
        // The first load uses the central progress bar, since no swipe gesture started it.
        getAwards(true)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar_premios)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setupViews() {
        swipe = findViewById(R.id.srl_premios)
        swipe.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent)
        // Passes false because the swipe layout already shows its own spinner during a pull.
        swipe.setOnRefreshListener { getAwards(false) }

        loadingPbar = findViewById(R.id.pbar_premios_ganados)
        indicatorNoAwardsTv = findViewById(R.id.tv_premios_mensaje_vacio)
        indicatorNoHayIv = findViewById(R.id.iv_premios_no_hay)
        indicatorNoHayTv = findViewById(R.id.tv_premios_no_hay)
        awardsLv = findViewById(R.id.lvPremios)
    }

    /**
     * The message text, image and second text are always shown or hidden together.
     */
    private fun showNoAwards(wantVisible: Boolean) {
        val visibilidad = if (wantVisible) View.VISIBLE else View.GONE
        indicatorNoAwardsTv.visibility = visibilidad
        indicatorNoHayIv.visibility = visibilidad
        indicatorNoHayTv.visibility = visibilidad
    }

    private fun getAwards(wantShowProgressBar: Boolean) {
        // With false the bar is forced to GONE, so a refresh shows only the swipe spinner.
        loadingPbar.visibility = if (wantShowProgressBar) View.VISIBLE else View.GONE
        logic.getAwards(object : Callback<List<PremiosAdapter.PremiosItemAdapter>> {
            override fun done(data: List<PremiosAdapter.PremiosItemAdapter>) {
                // Example: a refresh calls getAwards(false), so here only isRefreshing is reset;
                // the bar was already hidden above.
                if (!wantShowProgressBar) {
                    swipe.isRefreshing = false
                } else {
                    loadingPbar.visibility = View.GONE
                }
                // An empty list shows the indicators and leaves the list blank; any non-empty list
                // hides them.
                showNoAwards(data.isEmpty())
                // A non-empty result replaces the whole list; an empty one clears it.
                if (data.isNotEmpty()) {
                    awardsLv.adapter = PremiosAdapter(this@AwardsActivity, data)
                } else {
                    awardsLv.adapter = null
                }
            }
        })
    }

}
