// Stands in for com.google.firebase.auth.FirebaseUser (firebase-auth is not served): the signed-in user, whose
// uid is derived from the Google account's subject, so one account always gets the same uid.
package com.google.firebase.auth

import android.net.Uri

class FirebaseUser internal constructor(
    val uid: String,
    val photoUrl: Uri?
)
