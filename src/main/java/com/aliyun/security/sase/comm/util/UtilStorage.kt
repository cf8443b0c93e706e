/*
 * Wraps one private SharedPreferences file in typed getters and setters. init opens the file from
 * the application context.
 */
package com.aliyun.security.sase.comm.util

import android.content.Context
import android.content.SharedPreferences

/**
 * One process-wide key-value store on SharedPreferences; init must run before any other call.
 */
object UtilStorage {
    private const val kStoreName = "sase.store"
    /**
     * This is lateinit, so any call before init throws UninitializedPropertyAccessException.
     * Calling init again reopens the same named file.
     */
    private lateinit var store: SharedPreferences

    fun init(context: Context) {
        store = context.applicationContext.getSharedPreferences(kStoreName, Context.MODE_PRIVATE)
    }

    fun contains(key: String): Boolean = store.contains(key)

    fun getString(key: String, default: String): String = store.getString(key, default) ?: default

    fun getLong(key: String, default: Long): Long = store.getLong(key, default)

    fun getBoolean(key: String, default: Boolean): Boolean = store.getBoolean(key, default)

    /**
     * apply updates memory at once and disk in the background, so a read right after a put already
     * sees the new value.
     */
    fun putString(key: String, value: String) = store.edit().putString(key, value).apply()

    fun putLong(key: String, value: Long) = store.edit().putLong(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = store.edit().putBoolean(key, value).apply()

    fun remove(key: String) = store.edit().remove(key).apply()
}
