/*
 * Mutable holder that pairs an error message with a list of scheduled meetings.
 */
package com.alretix.core.model

class ListMeetingsResponse {
    var errorMessage = ""
    val meetings = mutableListOf<DBScheduledMeeting>()
}
