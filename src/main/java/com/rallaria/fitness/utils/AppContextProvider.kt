package com.rallaria.fitness.utils

import android.content.Context

/**
 * Keeps the application context for code that has none of its own.
 */
object AppContextProvider {
    lateinit var context: Context
        private set

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }
}
