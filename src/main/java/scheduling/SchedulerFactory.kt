package scheduling

import runtime.Assembly

/** The runtime's work scheduler, or (with the executor first) its work initializer, built from its parts. */
class SchedulerFactory(vararg parts: Any?) : Assembly(*parts)
