package levels

/** The ordinal of a log level (1 = debug, 2 = warn, 3 = none): the inverse of CommonUtils.levelFromOrdinal. */
object LevelOrdinal {
    @JvmStatic
    fun of(level: Int): Int = level - 1
}
