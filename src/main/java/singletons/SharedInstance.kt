package singletons

/** A lazily made instance that CommonUtils keeps for the process. */
class SharedInstance
