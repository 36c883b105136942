// Stands in for com.google.firebase.auth.EmailAuthCredential (firebase-auth is not served): an e-mail and password
// (or another provider's token pair), with the request it made before when there is one.
package com.google.firebase.auth

import com.google.android.gms.internal.firebase_auth_api.zzags

class EmailAuthCredential @JvmOverloads constructor(
    val email: String?,
    val password: String?,
    val providerId: String = "password",
    val tenantId: String? = null,
    val pendingToken: String? = null,
    val nonce: String? = null,
    val cachedRequest: zzags? = null
) : AuthCredential()
