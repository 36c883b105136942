package enums

/** The entries of an enum class as an immutable list (what enumEntries gives). */
class EnumEntryList(private val entries: Array<out Enum<*>>) : AbstractList<Enum<*>>(), java.io.Serializable {
    override val size: Int
        get() = entries.size

    /**
     * An out-of-range index throws ArrayIndexOutOfBoundsException from the backing array.
     */
    override fun get(index: Int): Enum<*> = entries[index]
}
