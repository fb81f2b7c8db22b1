/*
 * Form-encoded POST endpoints that send the app package name and receive update or promotion
 * details as Gson-converted models.
 */
package com.miberel.siaptpa.data.dialog

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface DialogServices {
    @FormUrlEncoded
    @POST("update")
    fun getUpdate(
        @Field("package") appPackage: String
    ): Call<DialogUpdateModel>
    @FormUrlEncoded
    @POST("promote")
    fun getPromote(
        @Field("package") appPackage: String
    ): Call<DialogPromoteModel>
}
