/*
 * Declares the server calls as a Retrofit service interface; the library's ApiBuilder builds the
 * implementation, and MainActivity and MainFragment call it. Every method is asynchronous: it
 * returns nothing and hands its parsed result, or a RetrofitError, to the Callback passed last.
 * POST methods send form fields and GET methods send query parameters, and every call includes the
 * device's aid. The nested static classes are the response shapes named in those callbacks.
 */
package cl.ucsc.expucsc;

import com.syvator.libstuff.CommentItem;
import com.syvator.libstuff.annotation.Endpoint;
import com.syvator.libstuff.annotation.TypeAdapters;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

@Endpoint("http://campus.example/api")
@TypeAdapters(CommentItem.class)
public interface Api {
	@FormUrlEncoded
	@POST("/register.json")
	void register(
		@Field("aid") String aid,
		@Field("brand") String brand,
		@Field("model") String model,
		Callback<RegisterResult> callback);

	@FormUrlEncoded
	@POST("/logout.json")
	void logout(
		@Field("aid") String aid,
		Callback<String> callback);

	/**
	 * Its result carries the three category averages that MainFragment shows.
	 */
	@GET("/exp_avg.json")
	void exp_avg(
		@Query("aid") String aid,
		Callback<AvgResult> callback);

	/**
	 * All selected scores travel together in the one "score" string field.
	 */
	@FormUrlEncoded
	@POST("/exp_report.json")
	void exp_report(
		@Field("category") int category,
		@Field("menu_id") int menu_id,
		@Field("aid") String aid,
		@Field("score") String scores,
		@Field("comment") String comment,
		Callback<CommentResult> callback);

	@GET("/exp_comments.json")
	void exp_comments(
		@Query("id") int reportId,
		@Query("aid") String aid,
		@Query("reply_to") int replyTo,
		@Query("pos") int pos,
		Callback<List<CommentItem>> callback);

	@FormUrlEncoded
	@POST("/exp_reply.json")
	void exp_reply(
		@Field("reply_to") int replyTo,
		@Field("text") String message,
		@Field("aid") String aid,
		Callback<CommentResult> callback);

	@FormUrlEncoded
	@POST("/exp_vote.json")
	void exp_vote(
		@Field("id") int messageId,
		@Field("vote") int delta,
		@Field("aid") String aid,
		Callback<String> callback);

	@GET("/menu_casino.json")
	void menu_casino(
		@Query("aid") String aid,
		Callback<List<Pair>> callback);
	
	/**
	 * MainFragment copies r0, r1 and r2 in that order into the casino, biblioteca and deporte
	 * slots of its average array.
	 */
	public static class AvgResult {
		float r0;
		float r1;
		float r2;
	}

	public static class Pair {
		String k;
		String v;
	}

	/**
	 * MainActivity uses logged to choose between the main screen and the login page.
	 */
	public static class RegisterResult {
		boolean logged;
		int id;
	}
	
	public static class CommentResult {
		String msg;
		CommentItem cmt;
	}
}
