package helpers

import async.Holder

/** A value of a toString helper that is shown even when it is null and null values are omitted. */
class AlwaysShownHolder(kind: Int) : Holder(kind)
