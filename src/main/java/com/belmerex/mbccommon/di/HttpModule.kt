/*
 * Builds a fresh OkHttpClient with the builder's default settings on each call.
 */
package com.belmerex.mbccommon.di

import okhttp3.OkHttpClient

class HttpModule {
    fun createHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
            .build()
    }
}
