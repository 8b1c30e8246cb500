package com.alretix.gui.fragment

import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alretix.core.model.DBScheduledMeeting
import com.alretix.core.model.ListMeetingsResponse
import com.alretix.gui.R
import com.alretix.gui.activity.HomeActivity
import com.alretix.gui.custom.adapter.AdapterScheduledMeeting
import com.alretix.gui.utility.Navigator
import es.dmoral.toasty.Toasty

/**
 * The Rooms page of the home screen. HomeActivity's presenter signs in to Rooms, merges the own
 * and the invited meetings sorted by date and posts them to liveDataMeetings; this page lists
 * them and opens a tapped meeting's url in the browser. Pull to refresh asks HomeActivity to load
 * them again.
 */
class RoomsFragment : Fragment() {

    internal val meetings = mutableListOf<DBScheduledMeeting>()

    val adapter: AdapterScheduledMeeting
            by lazy {
                AdapterScheduledMeeting(meetings, object : AdapterScheduledMeeting.OnClickListener {
                    override fun onClick(meeting: DBScheduledMeeting) {
                        openMeeting(meeting)
                    }
                })
            }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rooms, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_rooms).setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent)
        view.findViewById<SwipeRefreshLayout>(R.id.swipe_rooms).setOnRefreshListener {
            val activity = requireActivity()
            when (activity) {
                is HomeActivity -> activity.bypassLoadMeetings()
            }

            // The spinner stops at once: without Rooms credentials no answer ever comes back.
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_rooms).isRefreshing = false
        }

        view.findViewById<RecyclerView>(R.id.recycler_rooms).layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.recycler_rooms).addItemDecoration(DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL))
        (activity as HomeActivity).liveDataMeetings.observe(viewLifecycleOwner, changeObserver)
    }

    private fun openMeeting(meeting: DBScheduledMeeting) {
        // Without an app able to open the url, startActivity throws; a toast is shown instead.
        try {
            startActivity(Navigator.intentOpenBrowser(requireContext(), meeting.url))
        } catch (e: ActivityNotFoundException) {
            Toasty.error(requireContext(), getString(R.string.error_app_not_available_open), Toast.LENGTH_SHORT).show()
        }
    }

    private val changeObserver = Observer<ListMeetingsResponse> {
        if (it != null) {
            val recycler = requireView().findViewById<RecyclerView>(R.id.recycler_rooms)
            // The adapter is attached on the first response received.
            if (recycler.adapter == null) {
                recycler.adapter = adapter
            }

            // Diff before refilling: the adapter holds this same list and the diff needs both
            // versions.
            val diff = DiffUtil.calculateDiff(AdapterScheduledMeeting.CustomDiffCallback(meetings, it.meetings))
            meetings.clear()
            meetings.addAll(it.meetings)
            diff.dispatchUpdatesTo(adapter)

            // With no meeting the page says why: Rooms could not be reached, or there is none.
            val noElementsTv = requireView().findViewById<AppCompatTextView>(R.id.tv_rooms_no_elements)
            noElementsTv.setText(if (it.errorMessage.isNotEmpty()) R.string.error_meeting_get_token else R.string.message_data_empty)
            noElementsTv.visibility = if (meetings.isNotEmpty()) View.GONE else View.VISIBLE
        }
    }
}
