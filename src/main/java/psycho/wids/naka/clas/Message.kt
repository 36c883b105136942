package psycho.wids.naka.clas

/**
 * One chat message, as stored in topics/<topic>/messages. The defaults give the no-argument
 * constructor that Firestore's toObject needs; a data class, so two messages with the same fields are
 * equal, which the refresh paths use to skip messages already listed.
 */
data class Message(
    var text: String = "",
    var timestamp: Any? = null,
    var username: String = "",
    var senderId: String = ""
)
