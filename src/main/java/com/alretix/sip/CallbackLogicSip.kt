/*
 * Receives SIP registration, incoming-caller, call-duration and call-status updates from a SIP
 * engine.
 */
package com.alretix.sip

interface CallbackLogicSip {
    fun onRegistrationStateChanged(state: Int)
    fun onIncomingExtensionReceived(extension: String)
    fun onCallDurationChanged(durationInSeconds: Int)
    fun onCallStatusChanged(state: Int)
}
