/*
 * Declares the Retrofit multipart upload call for photos; its part names match the fields
 * PhotoUploadTask sends, so both upload paths post the same form.
 */
package com.fenrimex.zzqy.http;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface RetrofitService {

    /**
     * The file part carries its own field name, which the caller sets when it builds the
     * MultipartBody.Part.
     */
    @Multipart
    @POST("/hyce/file/uploadFileImg.do")
    Call<ResponseBody> uploadPhoto(
            @Part("requestNo") RequestBody requestNo,
            @Part("channelCode") RequestBody channelCode,
            @Part("encryptValue") RequestBody encryptValue,
            @Part("fileUploadDate") RequestBody fileUploadDate,
            @Part("uploadFileName") RequestBody uploadFileName,
            @Part MultipartBody.Part file,
            @Part("clientId") RequestBody clientId
    );

}
