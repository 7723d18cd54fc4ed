package com.dravaria.signtranslator.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A sign in the set, identified by its Arabic text. The same sign can be recorded many
 * times (each recording is a set of [LandmarkSample] frames pointing here).
 */
@Entity(tableName = "labels", indices = [Index(value = ["arabicText"], unique = true)])
data class SignLabel(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val arabicText: String,
    val createdAt: Long,
    // Id of the linked server label; null while the label exists only locally.
    val remoteId: Long? = null,
    val active: Boolean = true,
)
