package modules

import runtime.Assembly

/** The runtime's database module, built from the context. */
class ContextModule(vararg parts: Any?) : Assembly(*parts)
