/*
 * Collects unrelated static helpers in the companion object of an abstract class: JSON and
 * token-claim decoding, auth credential conversion, credential error mapping, byte-range checks,
 * logging wrappers, window and typeface adjustments, and reads of special map fields. Most helpers
 * are stateless and independent of each other. decodeTokenClaims hands parsed JSON to toMap, which
 * recurses with toList to turn nested JSON into maps and lists. getPreviousValue uses
 * isServerTimestamp to walk a chain of nested values, and logVerbose and logWarn both go through
 * logAtLevel. The abstract instance members form a separate callback contract that subclasses
 * implement, with defaults only for the two range queries and the selection hook.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.EmailAuthCredential
import com.google.firebase.auth.FacebookAuthCredential
import com.google.firebase.auth.GithubAuthCredential
import com.google.firebase.auth.GoogleAuthCredential
import com.google.firebase.auth.PlayGamesAuthCredential
import com.google.firebase.auth.TwitterAuthCredential
import okio.ByteString
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.firebase_auth_api.zzags
import com.google.firebase.Timestamp
import androidx.credentials.exceptions.GetCredentialCustomException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import domerror.DomErrorType
import androidx.core.graphics.drawable.DrawableCompat
import enums.EnumEntryList
import errors.ErrorFactory
import events.AppEvent
import levels.LevelOrdinal
import androidx.collection.ArrayMap
import androidx.core.math.MathUtils
import singletons.SharedInstance
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit
import typecheck.UnsupportedTypeException
import androidx.core.view.WindowCompat
import java.io.UnsupportedEncodingException
import java.util.Collections
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses implement the abstract callbacks at the bottom, while the helpers live in the
 * companion so callers use them without an instance.
 */
abstract class CommonUtils {

    companion object {
        /**
         * Volatile so a value written on one thread is seen by reads on other threads, and
         * JvmField exposes it to Java as a plain static field. It starts null, and nothing in this
         * class assigns it.
         */
        @Volatile
        @JvmField
        var instanceOne: SharedInstance? = null

        /**
         * Has the same visibility and Java exposure as instanceOne but is a separate slot, and it
         * is also null until some caller assigns it.
         */
        @Volatile
        @JvmField
        var instanceTwo: SharedInstance? = null

        /**
         * Returns the claims of a dot-separated token as a map, reading only its second segment.
         * Every failure handled here yields an empty map rather than an exception, so callers
         * cannot tell a malformed token from one with no claims.
         */
        @JvmStatic
        fun decodeTokenClaims(token: String): Map<*, *> {
            // An empty token is rejected here by an exception rather than by the empty-map paths
            // below.
            Preconditions.checkNotEmpty(token)
            // For "x.y.z" this gives three parts and the claims come from "y", while a token with
            // no dot gives one part and stops at the next check.
            val parts = token.split(".")
            if (parts.size < 2) {
                Log.e("FirebaseAppCheck", "Invalid token (too few subsections)")
                return emptyMap<Any?, Any?>()
            }
            val rawClaims =
                try {
                    // The segment is decoded as URL-safe Base64 without padding or line breaks and
                    // then read as UTF-8, and only the charset failure is caught here.
                    String(
                        Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING),
                        charset("UTF-8")
                    )
                } catch (e: UnsupportedEncodingException) {
                    Log.e("FirebaseAppCheck", "Unable to decode token (charset unknown):\n$e")
                    return emptyMap<Any?, Any?>()
                }
            // A segment that decodes to no bytes gives an empty string, which could not parse as
            // an object, so the method returns early.
            if (TextUtils.isEmpty(rawClaims)) {
                return emptyMap<Any?, Any?>()
            }
            val claims: Map<*, *>? =
                try {
                    // Nested objects and arrays inside the claims become maps and lists through
                    // toMap and toList.
                    val json = JSONObject(rawClaims)
                    if (json !== JSONObject.NULL) toMap(json) else null
                } catch (e: Exception) {
                    // Any parse error, including JSON that is not an object, is swallowed, and the
                    // message is written only when debug logging is enabled for the tag.
                    val message = "Failed to parse JSONObject into Map:\n$e"
                    if (Log.isLoggable("FirebaseAppCheck", Log.DEBUG)) {
                        Log.d("FirebaseAppCheck", message)
                    }
                    emptyMap<Any?, Any?>()
                }
            return claims ?: emptyMap<Any?, Any?>()
        }

        // -1234567890 marks a size that was left unset by the caller
        @JvmStatic
        fun getIntOrDefault(receiver: ByteString, value: Int): Int {
            var newLen = value

            // For example, value 8 returns 8 unchanged, while the sentinel returns the byte
            // string's size, such as 16 for a 16-byte string. Any other negative number passes
            // through as it is.
            if (value == -1234567890) {
                newLen = receiver.size()
            }
            return newLen
        }

        @JvmStatic
        fun setSystemBarsVisible(window: Window, visible: Boolean) {
            // From API 30 the inset API of WindowCompat is used, and older releases set the
            // matching layout flags on the decor view directly. In both branches visible=true
            // keeps content clear of the system bars and false lets it draw under them.
            if (Build.VERSION.SDK_INT >= 30) {
                WindowCompat.setDecorFitsSystemWindows(window, visible)
            } else {
                @Suppress("DEPRECATION")
                updateSystemUiVisibility(
                    window.decorView,
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
                    visible,
                )
            }
        }

        /**
         * Sets or clears only the given flags and leaves every other bit of the view's current
         * systemUiVisibility as it was.
         */
        private fun updateSystemUiVisibility(view: View, flags: Int, visible: Boolean) {
            var flags = flags
            var systemUiVisibility = view.systemUiVisibility
            if (visible) {
                // Inverting turns the mask into one that keeps every bit except the flags, so the
                // AND below clears exactly those bits. For example, current 7 (binary 111) with
                // flags 5 (101) gives 2 when visible, and when not visible the OR turns 2 back
                // into 7.
                flags = (flags).inv()
            }
            systemUiVisibility = if (visible) {
                systemUiVisibility and flags
            } else {
                systemUiVisibility or flags
            }
            view.systemUiVisibility = systemUiVisibility
        }

        /**
         * The three tint helpers pass straight through to DrawableCompat, so callers need no
         * API-level checks of their own.
         */
        @JvmStatic
        fun setDrawableTint(drawable: Drawable, tint: Int) {
            DrawableCompat.setTint(drawable, tint)
        }

        @JvmStatic
        fun setDrawableTintList(drawable: Drawable, list: ColorStateList?) {
            DrawableCompat.setTintList(drawable, list)
        }

        @JvmStatic
        fun setDrawableTintMode(drawable: Drawable, mode: PorterDuff.Mode?) {
            DrawableCompat.setTintMode(drawable, mode)
        }

        // Mixes the bits of a hash code
        @JvmStatic
        fun scrambleHash(i: Int): Int {
            // The product is computed as a Long and cut to its low 32 bits, which matches Int
            // overflow, and after the 15-bit left rotation the second multiply wraps as Int. Zero
            // stays zero at every step, so hashOf(null) and any value whose hashCode is 0 both
            // give 0.
            return (-862048943L.times(i)).toInt().rotateLeft(15) * 461845907L.toInt()
        }

        @JvmStatic
        fun hashOf(value: Any?): Int {
            // Null counts as hash code 0 before mixing.
            return scrambleHash(value?.hashCode() ?: 0)
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun toList(array: JSONArray): ArrayList<Any?> {
            // Converts the array element by element, keeping order and recursing into nested
            // arrays and objects. Unlike toMap, elements equal to JSONObject.NULL are kept as that
            // marker. An empty array gives an empty list, and the recursion goes as deep as the
            // JSON nesting.
            val list = ArrayList<Any?>()
            var i = 0
            while (i < array.length()) {
                var value = array[i]
                if (value is JSONArray) value = toList(value)
                else if (value is JSONObject) value = toMap(value)

                list.add(value)
                i++
            }
            return list
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun toMap(json: JSONObject): ArrayMap<String, Any?> {
            // Copies each key of the object once, converts nested containers recursively and turns
            // the JSON null marker into Kotlin null. A key with an explicit JSON null therefore
            // stays in the map with a null value.
            val map = ArrayMap<String, Any?>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                var value = json[key]
                if (value is JSONArray) value = toList(value)
                else if (value is JSONObject) value = toMap(value)
                else if (value == JSONObject.NULL) value = null

                map[key] = value
            }
            return map
        }

        @JvmStatic
        fun logWarn(tag: String, format: String, vararg args: Any?) {
            // Passes level 2 to logAtLevel, which decides through LevelOrdinal whether and how the
            // message is written.
            logAtLevel(2, tag, format, *args)
        }

        // Maps an ordinal to its 1-based level value, falling back to the first level
        @JvmStatic
        fun levelFromOrdinal(ordinal: Int): Int {
            // For example, ordinal 1 matches value 2 because 2 - 1 == 1, while ordinal 3 or -1
            // matches nothing and returns 1.
            val values = intArrayOf(1, 2, 3)
            for (value in values) {
                if (value - 1 == ordinal) {
                    return value
                }
            }
            return 1
        }

        /**
         * Builds the request object for each supported credential subtype. In every newly built
         * case the provider id string goes in the third argument and the caller's tenantId in the
         * seventh.
         */
        @JvmStatic
        fun toAuthCredential(credential: AuthCredential, tenantId: String?): zzags {
            Preconditions.checkNotNull(credential)
            return when (credential) {
                is GoogleAuthCredential -> {
                    // Google passes both the ID token and the access token, and the providers
                    // below pass only what their credential carries.
                    zzags(
                        credential.idToken,
                        credential.accessToken,
                        "google.com",
                        null,
                        null,
                        null,
                        tenantId,
                        null,
                        null,
                    )
                }
                is FacebookAuthCredential -> {
                    zzags(
                        null, credential.accessToken, "facebook.com", null, null, null, tenantId, null, null
                    )
                }
                is TwitterAuthCredential -> {
                    // Twitter is the only case that also passes a secret, in the fifth argument.
                    zzags(
                        null, credential.token, "twitter.com", null, credential.secret, null, tenantId, null, null
                    )
                }
                is GithubAuthCredential -> {
                    zzags(null, credential.token, "github.com", null, null, null, tenantId, null, null)
                }
                is PlayGamesAuthCredential -> {
                    // Play Games sends neither token, only the server auth code in the sixth
                    // argument.
                    zzags(null, null, "playgames.google.com", null, null, credential.serverAuthCode, tenantId, null, null)
                }
                is EmailAuthCredential -> {
                    // A cached request on the email credential is returned as it is, so the
                    // tenantId argument is not applied to it. Otherwise the email and password
                    // fill the first two slots and the credential's own tenant id goes in the
                    // fifth argument.
                    credential.cachedRequest ?: zzags(
                        credential.email,
                        credential.password,
                        credential.providerId,
                        null,
                        credential.tenantId,
                        null,
                        tenantId,
                        credential.pendingToken,
                        credential.nonce,
                    )
                }
                else -> {
                    // Any other subtype fails with IllegalArgumentException rather than producing
                    // a partial request.
                    throw IllegalArgumentException("Unsupported credential type.")
                }
            }
        }

        @JvmStatic
        fun eventsToBundles(events: ArrayList<AppEvent>): ArrayList<Bundle> {
            // Each event becomes a Bundle holding only its type and timestamp, in input order, so
            // readers must use the same two key strings. An empty input gives an empty list.
            val newEvents = ArrayList<Bundle>()
            for (event in events) {
                val newEvent = Bundle()
                newEvent.putInt("event_type", event.type)
                newEvent.putLong("event_timestamp", event.timestamp)
                newEvents.add(newEvent)
            }
            return newEvents
        }

        @JvmStatic
        fun regionMatches(a: ByteArray, aOffset: Int, b: ByteArray, bOffset: Int, byteCount: Int): Boolean {
            // There are no bounds checks, so the caller must make sure aOffset+byteCount and
            // bOffset+byteCount fit their arrays, or indexing throws
            // ArrayIndexOutOfBoundsException. A byteCount of 0 or less returns true without
            // comparing anything.
            for (index in 0 until byteCount) {
                if (a[index + aOffset] != b[index + bOffset]) return false
            }
            return true
        }

        @JvmStatic
        fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
            // The value of offset or byteCount is negative exactly when either operand is, so one
            // test covers both. Comparing size - offset with byteCount also avoids the overflow
            // that offset + byteCount could hit. For example, size 10, offset 4 and byteCount 7
            // fails because 6 < 7, while byteCount 6 passes.
            if (offset or byteCount < 0 || offset > size || size - offset < byteCount) {
                throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
            }
        }

        @JvmStatic
        fun convertTimeUnit(time: Long, sourceUnit: DurationUnit, targetUnit: DurationUnit): Long {
            // Goes through TimeUnit.convert, which truncates toward zero and saturates at
            // Long.MIN_VALUE or Long.MAX_VALUE. For example, 1500 milliseconds converted to
            // seconds gives 1.
            return targetUnit.toTimeUnit().convert(time, sourceUnit.toTimeUnit())
        }

        // Maps a DOM exception type to its error; unknown types fall back to a generic error
        @JvmStatic
        fun toCredentialException(type: String, message: String): GetCredentialException {
            // Only UnsupportedTypeException, which is thrown for a type string with no match, is
            // caught here, and any exception from ErrorFactory.create itself propagates.
            return try {
                // Built before the match and passed to every branch, using the same
                // DomErrorType(26) as the unknown-error type string.
                val unknownError = GetPublicKeyCredentialDomException(DomErrorType(26), null)
                // Each accepted string is the public-key DOM exception prefix, a slash and one
                // error type name. Some branches build DomErrorType from a number and others from
                // that name string.
                val exception: Exception = when (type) {
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ABORT_ERROR" ->
                        ErrorFactory.create(DomErrorType(0), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_CONSTRAINT_ERROR" ->
                        ErrorFactory.create(DomErrorType(1), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_CLONE_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_DATA_CLONE_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_DATA_ERROR" ->
                        ErrorFactory.create(DomErrorType(3), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_ENCODING_ERROR" ->
                        ErrorFactory.create(DomErrorType(4), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_HIERARCHY_REQUEST_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_HIERARCHY_REQUEST_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_IN_USE_ATTRIBUTE_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_CHARACTER_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_INVALID_CHARACTER_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_MODIFICATION_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_INVALID_MODIFICATION_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_NODE_TYPE_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_INVALID_NODE_TYPE_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_INVALID_STATE_ERROR" ->
                        ErrorFactory.create(DomErrorType(10), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NAMESPACE_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_NAMESPACE_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NETWORK_ERROR" ->
                        ErrorFactory.create(DomErrorType(12), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NO_MODIFICATION_ALLOWED_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_NO_MODIFICATION_ALLOWED_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_ALLOWED_ERROR" ->
                        ErrorFactory.create(DomErrorType(14), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_FOUND_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_NOT_FOUND_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_READABLE_ERROR" ->
                        ErrorFactory.create(DomErrorType(16), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_NOT_SUPPORTED_ERROR" ->
                        ErrorFactory.create(DomErrorType(17), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPERATION_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_OPERATION_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_OPT_OUT_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_OPT_OUT_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_QUOTA_EXCEEDED_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_READ_ONLY_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_READ_ONLY_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SECURITY_ERROR" ->
                        ErrorFactory.create(DomErrorType(22), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_SYNTAX_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_SYNTAX_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TIMEOUT_ERROR" ->
                        ErrorFactory.create(DomErrorType(24), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_TRANSACTION_INACTIVE_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_UNKNOWN_ERROR" ->
                        ErrorFactory.create(DomErrorType(26), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_VERSION_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_VERSION_ERROR"), message, unknownError)
                    "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/androidx.credentials.TYPE_WRONG_DOCUMENT_ERROR" ->
                        ErrorFactory.create(DomErrorType("androidx.credentials.TYPE_WRONG_DOCUMENT_ERROR"), message, unknownError)
                    else -> throw UnsupportedTypeException()
                }
                // The cast relies on ErrorFactory.create returning a GetCredentialException
                // subtype for these inputs.
                exception as GetCredentialException
            } catch (e: UnsupportedTypeException) {
                // For example, a type string without the DOM exception prefix ends up here and
                // keeps both its type and its message.
                GetCredentialCustomException(type, message)
            }
        }

        @JvmStatic
        fun logDebug(arg: Any?, tag: String, format: String) {
            // The tag gets a fixed prefix, and String.format runs only when that prefixed tag is
            // loggable at debug, so disabled logging does no formatting.
            val fullTag = "TRuntime.".plus(tag)
            if (Log.isLoggable(fullTag, Log.DEBUG)) {
                Log.d(fullTag, String.format(format, arg))
            }
        }

        @JvmStatic
        fun logVerbose(tag: String, format: String, vararg args: Any?) {
            // Passes level 1 to logAtLevel.
            logAtLevel(1, tag, format, *args)
        }

        @JvmStatic
        fun logAtLevel(level: Int, tag: String, format: String, vararg args: Any?) {
            // The message, with the tag in square brackets after a fixed prefix, is formatted only
            // when the mapped level is at least 1.
            if (LevelOrdinal.of(level) >= 1) {
                val message = "(25.0.0) [$tag]: " + String.format(format, *args)
                // Mapped level 0 logs as info and 1 as a warning under one fixed tag, 2 throws
                // IllegalStateException, and any other value writes nothing.
                when (LevelOrdinal.of(level)) {
                    0 -> {
                        Log.i("Firestore", message)
                    }
                    1 -> {
                        Log.w("Firestore", message)
                    }
                    2 -> {
                        throw IllegalStateException("Trying to log something on level NONE")
                    }
                }
            }
        }

        @JvmStatic
        fun logError(e: Exception, tag: String, message: String) {
            // Uses the same prefixed-tag check as logDebug, and passes the exception so its stack
            // trace is logged with the message.
            val fullTag = "TRuntime.".plus(tag)
            if (Log.isLoggable(fullTag, Log.ERROR)) {
                Log.e(fullTag, message, e)
            }
        }

        @JvmStatic
        fun enumEntries(entries: Array<out Enum<*>>): EnumEntryList {
            return EnumEntryList(entries)
        }

        @JvmStatic
        fun objectsEqual(a: Any?, b: Any?): Boolean = a === b || (a != null && a == b)

        @JvmStatic
        fun findViewInChildren(view: View, id: Int): View? {
            // Only the children are searched, never the view itself, and a view that is not a
            // ViewGroup has no children, so the result is null.
            if (view !is ViewGroup) {
                return null
            }
            for (i in 0 until view.childCount) {
                // findViewById on a child also matches the child itself and its descendants, so
                // the first child subtree in index order that holds the id wins.
                val found = view.getChildAt(i).findViewById<View>(id)
                if (found != null) {
                    return found
                }
            }
            return null
        }

        @JvmStatic
        fun getLocalWriteTime(value: ProtoValue): Timestamp {
            // Reads the local-write-time entry of the value's map and returns it as a Timestamp,
            // so the value must be a map that carries that field.
            val mapValue = value.mapValue()
            return mapValue.fieldOrThrow("__local_write_time__").timestampValue()
        }

        @JvmStatic
        fun getMessagingPrefs(context: Context): SharedPreferences {
            // Uses the application context when one exists and otherwise falls back to the given
            // context, so both paths open the same private preferences file.
            val applicationContext = context.applicationContext
            return (applicationContext ?: context).getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
        }

        @JvmStatic
        fun getPreviousValue(value: ProtoValue): ProtoValue? {
            // Follows the previous-value field, and when that value is itself a server-timestamp
            // marker the search continues into its own previous value. For example, if A's
            // previous is marker B and B's previous is the plain value C, C is returned. A missing
            // field returns null.
            val previous = value.mapValue().fieldOrNull("__previous_value__")
            // isServerTimestamp returns false for null, so the recursive call only sees a value
            // that exists.
            return if (isServerTimestamp(previous)) getPreviousValue(previous!!) else previous
        }

        @JvmStatic
        fun isServerTimestamp(value: ProtoValue?): Boolean {
            // A null input, a missing type field or any other type string all give false.
            val type = value?.mapValue()?.fieldOrNull("__type__")

            return type != null && "server_timestamp" == type.stringValue()
        }

        @JvmStatic
        fun singletonListOf(t: Any?): List<Any?> = Collections.singletonList(t)

        @JvmStatic
        fun createAdjustedTypeface(configuration: Configuration, typeface: Typeface?): Typeface? {
            // fontWeightAdjustment needs API 31. Int.MAX_VALUE is the platform's undefined marker
            // and 0 means no change, so in those cases, or with a null typeface, null is returned
            // instead of a new typeface.
            return if (
                Build.VERSION.SDK_INT >= 31 &&
                configuration.fontWeightAdjustment != Int.MAX_VALUE &&
                configuration.fontWeightAdjustment != 0 && typeface != null
            ) {
                val weight = typeface.weight
                // The adjusted weight is clamped to 1..1000 and italic is kept. For example, 400 +
                // 300 gives 700, and 900 + 300 gives 1200, which is clamped to 1000.
                Typeface.create(
                    typeface, MathUtils.clamp((configuration.fontWeightAdjustment + weight), 1, 1000), typeface.isItalic
                )
            } else null
        }
    }

    /**
     * Subclasses must implement this and the other abstract callbacks, because this class defines
     * no behavior for them.
     */
    abstract fun moveView(view: View, x: Int, y: Int)

    abstract fun releaseView(view: View, xVelocity: Float, yVelocity: Float)

    abstract fun setFloatValue(target: Any?, value: Float)

    abstract fun acceptsView(view: View, id: Int): Boolean

    abstract fun clampHorizontal(view: View, position: Int): Int

    abstract fun clampVertical(view: View, position: Int): Int

    @Throws(SSLPeerUnverifiedException::class)
    abstract fun cleanChain(hostname: String, chain: List<*>): List<*>

    abstract fun getFloatValue(target: Any?): Float

    /**
     * Returns 0 unless a subclass overrides it, and verticalRange has the same default.
     */
    open fun horizontalRange(view: View): Int {
        return 0
    }

    open fun verticalRange(): Int {
        return 0
    }

    /**
     * Does nothing by default, so subclasses override it only if they need it.
     */
    open fun onViewSelected(view: View, id: Int) {}

    /**
     * Abstract like the other callbacks, so every subclass must supply it.
     */
    abstract fun onStateChanged(state: Int)
}
