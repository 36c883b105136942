// Stands in for com.google.firebase.auth.FacebookAuthCredential (firebase-auth is not served): a Facebook access token.
package com.google.firebase.auth

class FacebookAuthCredential(val accessToken: String) : AuthCredential()
