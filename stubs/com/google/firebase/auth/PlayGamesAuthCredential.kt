// Stands in for com.google.firebase.auth.PlayGamesAuthCredential (firebase-auth is not served): a Play Games server auth code.
package com.google.firebase.auth

class PlayGamesAuthCredential(val serverAuthCode: String) : AuthCredential()
