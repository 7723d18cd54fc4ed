/*
 * Text callback that discards any string it receives.
 */
package com.dravaria.signtranslator

private object IgnoreText : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
