/*
 * Retrofit endpoints that return unexecuted Calls, one listing categories and one listing a
 * category's questions.
 */
package com.miberel.siaptpa.data

import com.miberel.siaptpa.model.BaseCategory
import com.miberel.siaptpa.model.Question
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface ApiServices {
    @GET("categories")
    fun getCategories(): Call<List<BaseCategory>>
    /**
     * The category id fills the {id} path segment, so id 5 requests questions/5.
     */
    @GET("questions/{id}")
    fun getQuestionsByCategory(@Path("id") categoryId: Int): Call<List<Question>>
}
