/*
 * Application subclass that lazily builds one AppContainer and deletes the "auth.db" database on
 * every process start.
 */
package com.dravaria.signtranslator

import android.app.Application

class SignTranslatorApp : Application() {
    val container by lazy { AppContainer(this) }

    override fun onCreate() {
        super.onCreate()
        deleteDatabase("auth.db")
    }
}
