/*
 * Builds a Retrofit client with a Gson converter for the update and promotion dialog endpoints.
 */
package com.miberel.siaptpa.data.dialog

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object DialogRepository {
    var baseUrl: String = "https://apps.app-backend.example/index.php/api/v0/"
    /**
     * Builds a new Retrofit instance on every call, so a changed baseUrl applies to later calls.
     */
    fun create(): DialogServices {
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(baseUrl)
            .build()
            .create(DialogServices::class.java)
    }
}
