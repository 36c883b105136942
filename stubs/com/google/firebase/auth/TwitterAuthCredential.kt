// Stands in for com.google.firebase.auth.TwitterAuthCredential (firebase-auth is not served): a Twitter token and secret.
package com.google.firebase.auth

class TwitterAuthCredential(val token: String, val secret: String) : AuthCredential()
