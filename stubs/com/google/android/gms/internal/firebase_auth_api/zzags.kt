// Stands in for firebase-auth's internal sign-in request (firebase-auth is not served): what a credential sends
// to the sign-in server.
package com.google.android.gms.internal.firebase_auth_api

data class zzags(
    val idToken: String?,
    val accessToken: String?,
    val providerId: String?,
    val email: String?,
    val tokenSecret: String?,
    val authCode: String?,
    val tenantId: String?,
    val pendingToken: String?,
    val nonce: String?
)
