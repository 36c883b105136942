/*
 * Exercises the static helpers on CommonUtils, one group per test. Robolectric runs them so that
 * Base64, views, Configuration and SharedPreferences behave as they would on a device. setUp calls
 * Host.prepare first, so the manifest's providers exist and the credential service is off before
 * any helper reaches Firebase or androidx.credentials. Apart from the application context and the
 * dom prefix, the tests share no state and can run in any order.
 */
package app.helpers

import android.content.res.Configuration
import android.graphics.Typeface
import android.util.Base64
import android.widget.FrameLayout
import androidx.credentials.exceptions.GetCredentialCustomException
import androidx.credentials.exceptions.domerrors.AbortError
import androidx.credentials.exceptions.domerrors.DataCloneError
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import app.util.CommonUtils
import app.util.ProtoValue
import com.google.android.gms.internal.firebase_auth_api.zzags
import com.google.firebase.Timestamp
import com.google.firebase.auth.EmailAuthCredential
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.TwitterAuthCredential
import events.AppEvent
import host.Host
import kotlin.time.DurationUnit
import okio.ByteString
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommonUtilsTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Marks a credential error type as a DOM exception. toCredentialException gets this prefix
     * plus a DOM error type, and a type without the prefix is expected to come back as a custom
     * exception.
     */
    private val dom = "androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/"

    /**
     * Runs before each test, because the credential service setting in Host.prepare is reset after
     * every test.
     */
    @Before
    fun setUp() = Host.prepare()

    @Test
    fun decodesTheClaimsOfAJwt() {
        // The payload covers a string, an explicit null, an array that mixes a string, an object
        // and a null, and a nested object, so each JSON kind's mapping to Kotlin values is
        // checked.
        val payload = """{"sub":"u1","gone":null,"roles":["a",{"n":1},null],"ctx":{"k":"v"}}"""
        // URL-safe, unwrapped and unpadded Base64 is how a token segment is encoded. Only the
        // middle segment carries the claims checked here; the outer two just need the dots around
        // it.
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        val claims = CommonUtils.decodeTokenClaims("h." + Base64.encodeToString(payload.toByteArray(), flags) + ".sig")
        assertEquals("u1", claims["sub"])
        // A top-level JSON null is expected as a present key with a Kotlin null value, not as a
        // missing key.
        assertTrue(claims.containsKey("gone") && claims["gone"] == null)
        // Inside an array, a null is expected as JSONObject.NULL rather than Kotlin null, and a
        // nested object is expected as a Map, so top-level and nested nulls come back differently.
        assertEquals(listOf("a", mapOf("n" to 1), org.json.JSONObject.NULL), claims["roles"])
        assertEquals(mapOf("k" to "v"), claims["ctx"])
        // A token with no dots yields an empty map instead of throwing.
        assertTrue(CommonUtils.decodeTokenClaims("no-dots").isEmpty())
    }

    @Test
    fun byteHelpers() {
        // The result depends on the default passed: with this default the test expects 3, and with
        // -1 it expects the default itself.
        assertEquals(3, CommonUtils.getIntOrDefault(ByteString.of(1, 2, 3), -1234567890))
        assertEquals(-1, CommonUtils.getIntOrDefault(ByteString.of(1, 2, 3), -1))
        // regionMatches compares count bytes from each offset. From offset 1, {9,1,2} gives {1,2}
        // and matches; from offset 0 it gives {9,1} and does not.
        assertTrue(CommonUtils.regionMatches(byteArrayOf(9, 1, 2), 1, byteArrayOf(1, 2), 0, 2))
        assertFalse(CommonUtils.regionMatches(byteArrayOf(9, 1, 2), 0, byteArrayOf(1, 2), 0, 2))
        // Offset 4 plus count 6 reaches exactly size 10, the upper edge, and passes. Count 7
        // overruns by one and a negative offset is refused, both with
        // ArrayIndexOutOfBoundsException.
        CommonUtils.checkOffsetAndCount(10, 4, 6)
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { CommonUtils.checkOffsetAndCount(10, 4, 7) }
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { CommonUtils.checkOffsetAndCount(10, -1, 1) }
    }

    @Test
    fun viewAndTypefaceHelpers() {
        // Parent and child share id 7, so the search must look at children only. The parent's own
        // id does not count, and searching the childless child finds nothing.
        val parent = FrameLayout(context).apply { id = 7 }
        val child = FrameLayout(context).apply { id = 7 }
        parent.addView(child)
        assertSame(child, CommonUtils.findViewInChildren(parent, 7))
        assertNull(CommonUtils.findViewInChildren(child, 7))
        // A font weight adjustment of 300 is expected to yield a new typeface, while an adjustment
        // of 0 yields null.
        val config = Configuration().apply { fontWeightAdjustment = 300 }
        assertNotNull(CommonUtils.createAdjustedTypeface(config, Typeface.DEFAULT))
        assertNull(CommonUtils.createAdjustedTypeface(Configuration().apply { fontWeightAdjustment = 0 }, Typeface.DEFAULT))
    }

    @Test
    fun hashing() {
        // A fixed expected value pins scrambleHash's output, so any change to its mixing fails
        // here. hashOf on a non-null value must agree with scrambleHash, and null hashes to 0.
        assertEquals(-1017931171, CommonUtils.scrambleHash(1))
        assertEquals(CommonUtils.scrambleHash(42), CommonUtils.hashOf(42))
        assertEquals(0, CommonUtils.hashOf(null))
    }

    @Test
    fun logHelpers() {
        // Ordinals 0 to 2 map to levels 1 to 3, and an ordinal outside that range, here 7, falls
        // back to level 1.
        assertEquals(listOf(1, 2, 3, 1), listOf(0, 1, 2, 7).map { CommonUtils.levelFromOrdinal(it) })
        // These two calls are only checked not to throw; nothing reads what they log.
        CommonUtils.logWarn("T", "%s", "warned")
        CommonUtils.logVerbose("T", "%s", "not logged")
        // logAtLevel is expected to reject level 3 with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { CommonUtils.logAtLevel(3, "T", "x") }
    }

    @Test
    fun authCredentialsBecomeRequests() {
        // A Google credential becomes a request holding its id token, access token, the provider
        // id google.com and the given tenant, with every other slot null.
        val google = CommonUtils.toAuthCredential(GoogleAuthProvider.getCredential("id", "acc"), "tenant")
        assertEquals(zzags("id", "acc", "google.com", null, null, null, "tenant", null, null), google)
        // A Twitter credential's secret is expected to carry through as tokenSecret.
        assertEquals("sec", CommonUtils.toAuthCredential(TwitterAuthCredential("tok", "sec"), null).tokenSecret)
        val cached = zzags(null, null, "p", null, null, null, null, null, null)
        // An email credential that already holds a request is expected to return that same
        // instance, whatever tenant is passed.
        assertSame(cached, CommonUtils.toAuthCredential(EmailAuthCredential("e", "pw", cachedRequest = cached), "t"))
    }

    @Test
    fun eventsBecomeBundles() {
        // One event becomes one bundle, with its type under event_type and its timestamp under
        // event_timestamp.
        val bundle = CommonUtils.eventsToBundles(arrayListOf(AppEvent(2, 99L))).single()
        assertEquals(2, bundle.getInt("event_type"))
        assertEquals(99L, bundle.getLong("event_timestamp"))
    }

    @Test
    fun convertsTimeUnits() {
        // 2 seconds converts to 2000 milliseconds.
        assertEquals(2000L, CommonUtils.convertTimeUnit(2, DurationUnit.SECONDS, DurationUnit.MILLISECONDS))
    }

    @Test
    fun domErrorTypesAndAnUnknownOne() {
        // The DOM prefix plus an error type selects the matching DomError subclass, and the
        // message is passed through as errorMessage.
        val abort = CommonUtils.toCredentialException(dom + "androidx.credentials.TYPE_ABORT_ERROR", "stop")
        assertTrue((abort as GetPublicKeyCredentialDomException).domError is AbortError)
        assertEquals("stop", abort.errorMessage)
        val clone = CommonUtils.toCredentialException(dom + "androidx.credentials.TYPE_DATA_CLONE_ERROR", "m")
        assertTrue((clone as GetPublicKeyCredentialDomException).domError is DataCloneError)
        // A type without the DOM prefix becomes a GetCredentialCustomException that keeps the type
        // string unchanged.
        val unknown = CommonUtils.toCredentialException("some.TYPE_NEW", "m")
        assertEquals("some.TYPE_NEW", (unknown as GetCredentialCustomException).type)
    }

    @Test
    fun smallValueHelpers() {
        // enumEntries over values() is expected to equal the enum's entries list.
        assertEquals(DurationUnit.entries, CommonUtils.enumEntries(DurationUnit.values()))
        // objectsEqual compares by equality, not identity. Two distinct String instances with
        // equal text match, two nulls match, and null against a value does not.
        assertTrue(CommonUtils.objectsEqual("a", String("a".toCharArray())) && CommonUtils.objectsEqual(null, null))
        assertFalse(CommonUtils.objectsEqual(null, "a"))
        assertEquals(listOf("x"), CommonUtils.singletonListOf("x"))
        // getMessagingPrefs must open the preferences file named com.google.firebase.messaging, so
        // a commit made through it shows up under that name.
        CommonUtils.getMessagingPrefs(context).edit().putBoolean("auto_init", false).commit()
        assertTrue(context.getSharedPreferences("com.google.firebase.messaging", 0).contains("auto_init"))
    }

    @Test
    fun serverTimestampValues() {
        val written = Timestamp(100, 0)
        // Builds a server timestamp marker: a map with __type__ set to server_timestamp, the local
        // write time and, when given, the prior value under __previous_value__.
        fun placeholder(previous: ProtoValue?) = ProtoValue(fields = listOfNotNull(
            "__type__" to ProtoValue("server_timestamp"), "__local_write_time__" to ProtoValue(timestamp = written),
            previous?.let { "__previous_value__" to it }).toMap())
        val old = ProtoValue("old")
        // Nesting one marker inside another checks that getPreviousValue unwraps a previous value
        // that is itself a marker, down to the plain old value.
        val nested = placeholder(placeholder(old))
        assertTrue(CommonUtils.isServerTimestamp(nested))
        // Plain values and null are not server timestamps.
        assertFalse(CommonUtils.isServerTimestamp(old) || CommonUtils.isServerTimestamp(null))
        assertEquals(written, CommonUtils.getLocalWriteTime(nested))
        assertSame(old, CommonUtils.getPreviousValue(nested))
        // With no previous value stored, getPreviousValue returns null.
        assertNull(CommonUtils.getPreviousValue(placeholder(null)))
    }
}
