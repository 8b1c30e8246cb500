package com.alretix.util.livedata

import androidx.lifecycle.MutableLiveData

object EventProvider {

	private val liveDataEvent = ActiveMutableLiveData<Event>()

	/**
	 * postValue hands off to setValue on the main thread, so events are held until observed.
	 */
	fun post(event: Any) {
		liveDataEvent.postValue(Event(event))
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
