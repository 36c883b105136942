package app.util

import java.util.Calendar
import java.util.Date

/**
 * Helpers that the chat screens share: a Calendar with some fields set, its time after setting more,
 * and the element n from the end of a list. The several names are the ones the screens call.
 */
object DateUtils {

    /** The current time with each (field, value) pair set, e.g. (HOUR_OF_DAY, 0, MINUTE, 0). */
    fun calendarWith(vararg fieldValues: Int): Calendar = Calendar.getInstance().also { set(it, fieldValues) }

    fun calendarWithFields(vararg fieldValues: Int): Calendar = calendarWith(*fieldValues)

    fun getTimeRange(vararg fieldValues: Int): Calendar = calendarWith(*fieldValues)

    /** Sets more (field, value) pairs on [calendar] and returns its time. */
    fun dateWith(calendar: Calendar, vararg fieldValues: Int): Date = set(calendar, fieldValues).time

    /**
     * These set fields on the given calendar itself, so the caller's calendar changes too.
     */
    fun timeWithFields(calendar: Calendar, vararg fieldValues: Int): Date = dateWith(calendar, *fieldValues)

    fun setFieldsAndGetTime(calendar: Calendar, vararg fieldValues: Int): Date = dateWith(calendar, *fieldValues)

    fun adjustTimeRange(calendar: Calendar, vararg fieldValues: Int): Date = dateWith(calendar, *fieldValues)

    /** The element [n] from the end of [list] (1 is the last); [owner] is what the list was read from. */
    fun <T> elementFromEnd(owner: Any?, n: Int, list: List<T>): T = list[list.size - n]

    /**
     * For a list of 3, n = 1 gives index 2. n = 0 or n greater than the size throws
     * IndexOutOfBoundsException.
     */
    fun <T> lastOf(owner: Any?, n: Int, list: List<T>): T = elementFromEnd(owner, n, list)

    fun <T> getDocumentAt(owner: Any?, n: Int, list: List<T>): T = elementFromEnd(owner, n, list)

    fun <T> documentAt(owner: Any?, n: Int, list: List<T>): T = elementFromEnd(owner, n, list)

    private fun set(calendar: Calendar, fieldValues: IntArray): Calendar {
        // Values are read in pairs, and an odd trailing value is ignored. For example,
        // (HOUR_OF_DAY, 0, MINUTE) sets only the hour.
        for (i in 0 until fieldValues.size - 1 step 2) calendar.set(fieldValues[i], fieldValues[i + 1])
        return calendar
    }
}
