package com.alretix.gui.activity

import com.alretix.gui.call.audio.CallActivity

/**
 * The in-call screen reached through Navigator.AudioCallNew. Its extras ("address.userName",
 * "address.displayName", "SipManager.isIncoming") are the ones CallActivity reads, so it is the
 * same screen.
 */
class AudioCallAndreeActivity : CallActivity()
