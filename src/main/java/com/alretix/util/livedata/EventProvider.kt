package com.alretix.util.livedata

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData

object EventProvider {

	private val liveDataEvent = ActiveMutableLiveData<Event>()

	/**
	 * Each event is handed to setValue on the main thread in order, so events are held until observed.
	 */
	fun post(event: Any) {
		Handler(Looper.getMainLooper()).post { liveDataEvent.setValue(Event(event)) }
	}

	val eventLiveData: MutableLiveData<Event>
		get() = liveDataEvent

	class Event(val value: Any) {
		var isConsumed = false
			private set

		fun setConsumed() {
			isConsumed = true
		}
	}
}
