package listeners

/** The listener that a query listener reports to. */
interface ListenerHandle
