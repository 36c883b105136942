package app.result

/** A task result that carries a value (DispatchHandler.then hands the value on). */
class ResultHolder(@JvmField val value: Any?)
