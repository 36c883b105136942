package events

/** An app event: its type and when it happened (milliseconds). */
class AppEvent(val type: Int, val timestamp: Long)
