/*
 * Singleton Boolean callback whose done method ignores the result and takes no action.
 */
package com.alretix.gui.main.chat

import com.alretix.core.utility.Callback

object ShowReplyDataInputCallback: Callback<Boolean> {
    override fun done(result: Boolean) {
    }
}
