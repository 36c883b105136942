package wiring

/** The parts that a runtime's uploader is wired from. */
class ServiceConfig {
    var contextSource: Any? = null
    var registrySource: Any? = null
    var storeSource: Any? = null
    var schedulerSource: Any? = null
    var executorSource: Any? = null
    var eventSource: Any? = null
    var primaryClock: Any? = null
    var secondaryClock: Any? = null
    var guardSource: Any? = null
}
