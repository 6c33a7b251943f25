package com.aldatec.utils

import com.aldatec.Logger
import org.jpos.util.LogEvent
import org.jpos.util.LogListener

/**
 * Hands each channel event to the project's Logger.
 */
class JposLogListener : LogListener {
    override fun log(ev: LogEvent): LogEvent {
        Logger.info(ev.toString())
        // Returns the same event, so the listener chain gets it unchanged.
        return ev
    }
}
