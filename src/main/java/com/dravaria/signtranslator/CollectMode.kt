package com.dravaria.signtranslator

/** Mode in which sample collection runs. */
enum class CollectMode { Video, Live }
