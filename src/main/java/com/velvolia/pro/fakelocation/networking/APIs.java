package com.velvolia.pro.fakelocation.networking;

import com.velvolia.pro.fakelocation.networking.models.AltitudeResultsList;
import com.velvolia.pro.fakelocation.networking.models.BuildApplicationRequestModel;
import com.velvolia.pro.fakelocation.networking.models.BuildApplicationResponseModel;
import com.velvolia.pro.fakelocation.networking.models.CheckPackageRequestModel;
import com.velvolia.pro.fakelocation.networking.models.CheckPackageResponseModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface APIs {

    /**
     * The relative paths "check" and "build-application" resolve against the Retrofit base URL.
     */
    @Headers({"Cache-Control: no-cache"})
    @POST("check")
    Call<CheckPackageResponseModel> checkPackageName(@Body CheckPackageRequestModel checkPackageRequestModel);

    @Headers({"Cache-Control: no-cache"})
    @POST("build-application")
    Call<BuildApplicationResponseModel> apkBuilder(@Body BuildApplicationRequestModel buildApplicationRequestModel);

    @GET
    Call<AltitudeResultsList> getRealAltitude(@Url String url, @Query("locations") String altitudesString);

}
