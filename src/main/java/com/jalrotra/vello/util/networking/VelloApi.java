/*
 * Every method returns void and takes a Callback<JsonObject> last, so Retrofit runs each call
 * asynchronously and hands the raw reply to the callback that ApiCall adds. Form calls send
 * URL-encoded fields; the two uploads send multipart parts. ApiCall matches on the name alone, so
 * each name here must stay unique.
 */
package com.jalrotra.vello.util.networking;

import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Every call the app makes to its server. BaseActivity.ApiCall finds a method by its name and
 * passes the caller's arguments in order, followed by the callback.
 */
public interface VelloApi {

	/**
	 * ApiCall passes arguments by position, so callers must give them in this order: offset, name,
	 * email, phone, password.
	 */
	@FormUrlEncoded @POST("/signuprequest")
	void signuprequest(@Field("gmtoffset") String gmtOffset, @Field("name") String name, @Field("email") String email,
			@Field("phone") String phone, @Field("password") String password, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/loginrequest")
	void loginrequest(@Field("gmtoffset") String gmtOffset, @Field("email") String email,
			@Field("password") String password, Callback<JsonObject> cb);

	/**
	 * velloaccountids is a single String, so a list of e-mail addresses must be joined into one
	 * string before the call.
	 */
	@FormUrlEncoded @POST("/getmyfeed")
	void getmyfeed(@Field("access_token") String token, @Field("velloaccountids") String velloAccountIds,
			Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/like")
	void like(@Field("access_token") String token, @Field("greetid") String greetId, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/unlike")
	void unlike(@Field("access_token") String token, @Field("greetid") String greetId, Callback<JsonObject> cb);

	/**
	 * This is the only GET and the only call with no access token: ApiCall gets no arguments, and
	 * the callback it appends is the single parameter.
	 */
	@GET("/getexplore")
	void getexplore(Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/getgreetdata")
	void getgreetdata(@Field("access_token") String token, @Field("greetid") String greetId, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/removecontribution")
	void removecontribution(@Field("access_token") String token, @Field("contributionid") String contributionId,
			Callback<JsonObject> cb);

	/**
	 * BaseActivity sends this once a delete overlay has faded out, with the saved token and the
	 * open Vello's id.
	 */
	@FormUrlEncoded @POST("/deletegreet")
	void deletegreet(@Field("access_token") String token, @Field("greetid") String greetId, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/creategreet")
	void creategreet(@Field("access_token") String token, @Field("mode") String mode, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/createcontribution")
	void createcontribution(@Field("access_token") String token, @Field("greetid") String greetId,
			@Field("mode") String mode, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/createpkg")
	void createpkg(@Field("access_token") String token, @Field("contributionid") String contributionId,
			Callback<JsonObject> cb);

	/**
	 * Multipart parts are typed: ApiCall invokes by reflection, so a plain String where a
	 * TypedString is declared makes invoke throw, and that is reported as "Bad call".
	 */
	@Multipart @POST("/uploadimage")
	void uploadimage(@Part("image") TypedFile image, @Part("contributionid") TypedString contributionId,
			@Part("access_token") TypedString token, Callback<JsonObject> cb);

	/**
	 * The clip number and the camera flag also travel as TypedString text, not as numbers or
	 * booleans.
	 */
	@Multipart @POST("/uploadclip")
	void uploadclip(@Part("clip") TypedFile clip, @Part("packageid") TypedString packageId,
			@Part("access_token") TypedString token, @Part("clipnumber") TypedString clipNumber,
			@Part("frontcamera") TypedString frontCamera, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/readypackage")
	void readypackage(@Field("access_token") String token, @Field("packageid") String packageId, Callback<JsonObject> cb);

	@FormUrlEncoded @POST("/uploadtitle")
	void uploadtitle(@Field("access_token") String token, @Field("greetid") String greetId,
			@Field("title") String title, Callback<JsonObject> cb);

	/**
	 * Its reply carries the share address that the publish screen reads.
	 */
	@FormUrlEncoded @POST("/completecontribution")
	void completecontribution(@Field("access_token") String token, @Field("contributionid") String contributionId,
			Callback<JsonObject> cb);
}
