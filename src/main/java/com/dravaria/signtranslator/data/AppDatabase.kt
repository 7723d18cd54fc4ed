/*
 * The app's Room database: labels and the landmark samples recorded under them, one instance per
 * process.
 */
package com.dravaria.signtranslator.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Room checks the stored schema against this version, so changing an entity needs a new version
 * number.
 */
@Database(entities = [SignLabel::class, LandmarkSample::class], version = 1, exportSchema = false)
@TypeConverters(LandmarkConverters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun signDao(): SignDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * The second null check inside synchronized means two threads racing here build only one
         * database. applicationContext keeps the instance from holding on to an Activity.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "signs.db")
                .build()
                .also { instance = it }
        }
    }
}

/** Stores a landmark vector as little-endian float bytes. */
class LandmarkConverters {
    @TypeConverter
    fun fromFloats(values: FloatArray): ByteArray {
        // Each float takes 4 bytes; for example, 3 floats become 12 bytes.
        val buffer = ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        values.forEach { buffer.putFloat(it) }
        return buffer.array()
    }

    @TypeConverter
    fun toFloats(bytes: ByteArray): FloatArray {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // The division truncates: 10 bytes give 2 floats, and the last 2 bytes are not read.
        return FloatArray(bytes.size / 4) { buffer.getFloat() }
    }
}
