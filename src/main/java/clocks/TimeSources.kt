package clocks

import android.os.SystemClock
import javax.inject.Provider

/** The runtime's two clocks, in milliseconds: wall time (primary) and time since boot (secondary). */
object TimeSources {
    @JvmField
    val primary = Provider { System.currentTimeMillis() }

    /**
     * Time since boot keeps counting during sleep and ignores changes to the wall clock.
     */
    @JvmField
    val secondary = Provider { SystemClock.elapsedRealtime() }
}
