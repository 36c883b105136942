// Stands in for com.google.firebase.auth.GithubAuthCredential (firebase-auth is not served): a GitHub token.
package com.google.firebase.auth

class GithubAuthCredential(val token: String) : AuthCredential()
