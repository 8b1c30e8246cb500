/*
 * Operations of a SIP engine: register and unregister, place single or group calls, answer,
 * decline or end them, and control speaker, mute, DTMF and transfer.
 */
package com.alretix.sip

interface LogicSip {

    fun init(extension: String, password: String, name: String)

    fun refreshRegister()

    fun unregister()

    val duration: Long

    fun call(extension: String, name: String)

    fun callGroup(extensions: List<String>, name: String)

    fun decline()

    fun acceptCall()

    fun hangout()

    val isSpeakerEnabled: Boolean

    fun speakerRinging()

    fun speakerInitCall()

    fun speaker(isEnabled: Boolean)

    fun mute(isEnabled: Boolean)

    fun sendDTMF(dtmf: Char)

    fun transferCall(extension: String)
}
