/*
 * Fetches the category tree and a category's questions from the backend as LiveData. Each public
 * call builds a fresh Retrofit service from the current baseUrl and starts the request in the
 * background through fill. It returns an empty MutableLiveData at once, and the value arrives
 * later when the response comes.
 */
package com.miberel.siaptpa.data

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.miberel.siaptpa.model.BaseCategory
import com.miberel.siaptpa.model.Question
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object MainRepository {
    /**
     * Retrofit rejects a base URL that does not end in '/'.
     */
    var baseUrl: String = "https://apps.app-backend.example/index.php/api/v0/"

    /**
     * Reads baseUrl on every call, so a change to it applies from the next request on.
     */
    private fun create(): ApiServices {
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(baseUrl)
            .build()
            .create(ApiServices::class.java)
    }

    fun getCategories(): MutableLiveData<List<BaseCategory>> {
        return fill(create().getCategories())
    }

    fun getQuestionsByCategory(categoryId: Int): MutableLiveData<List<Question>> {
        return fill(create().getQuestionsByCategory(categoryId))
    }

    /**
     * The LiveData gets a value only when a successful answer comes; a failure is logged.
     */
    private fun <T> fill(call: Call<T>): MutableLiveData<T> {
        val data = MutableLiveData<T>()
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                Log.d("repository", "${call.request().url()} : ${response.code()}")
                // Retrofit gives a null body for an error status such as 404, so such an answer
                // only shows in the log.
                response.body()?.let { data.value = it }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                Log.d("repository", "error : $t")
            }
        })
        return data
    }
}
