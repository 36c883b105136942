package store

import runtime.Assembly

/** The runtime's configuration (its schema), built from the context. */
class ConfigProvider(vararg parts: Any?) : Assembly(*parts)
