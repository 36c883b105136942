package query

/** The target that a query listener listens to. */
class QueryTarget
