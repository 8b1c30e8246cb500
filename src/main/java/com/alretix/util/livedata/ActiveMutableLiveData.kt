/*
 * Queues values set while inactive and replays them in arrival order once observers become active.
 */
package com.alretix.util.livedata

import androidx.lifecycle.MutableLiveData

import java.util.LinkedList
import java.util.Queue

class ActiveMutableLiveData<T>(): MutableLiveData<T>() {

	private var isActive = false

	private val values: Queue<T> = LinkedList<T>()

	override fun onActive() {
		isActive = true
		while (!values.isEmpty())
			// isActive is already true here, so each polled value goes straight to super.setValue.
			setValue(values.poll())
	}

	override fun onInactive() {
		isActive = false
	}

	override fun setValue(value: T) {
		if (isActive)
			super.setValue(value)
		else
			values.add(value)
	}
}
