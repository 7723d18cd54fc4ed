package com.dravaria.signtranslator.auth.ui

/** Which form is shown — the screen toggles between the two. */
enum class AuthMode { SignIn, SignUp }
