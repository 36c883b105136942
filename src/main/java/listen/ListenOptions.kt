package listen

/** The options of a query listener. */
class ListenOptions
