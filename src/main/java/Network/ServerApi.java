/*
 * Declares the app's server calls for Retrofit, which builds an implementation whose methods
 * return Call objects that run when executed or enqueued. Fixed-path methods resolve against the
 * client's base URL, with @Query values appended, e.g. atm/listchanges?version=3. Methods taking
 * @Url use the address the caller builds, so like and comment-vote requests carry their parameters
 * in that string and the server answers with LikeResponce.
 */
package Network;

import Model.Currency;
import Model.Info;
import Model.LikeResponce;
import Model.Likes;
import Model.Responce;
import Model.Updater;
import Model.UserHistory;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface ServerApi
{
    @GET("atm/listchanges")
    Call<Updater> Listchanges (@Query("version") String version);

    @GET("atm/currencies")
    Call<List<Currency>> getCurrencies ();

    @GET("userhistory")
    Call<List<UserHistory>> getUserhistory (@Query("authprovider") String authProvider, @Query("authorid") String authorId);

    @GET("atm/dlist")
    Call<List<Likes>> getLikes ();

    @GET
    Call<Info> getInfo (@Url String url);

    /**
     * Sends a POST with no body; any message data must travel in the given URL.
     */
    @POST
    Call<Responce> sendMessage (@Url String url);

    @GET
    Call<LikeResponce> like (@Url String url);

    @GET
    Call<LikeResponce> dislike (@Url String url);

    @GET
    Call<LikeResponce> unlike (@Url String url);

    @GET
    Call<LikeResponce> undislike (@Url String url);

    @GET
    Call<LikeResponce> commentlike (@Url String url);

    @GET
    Call<LikeResponce> commentdislike (@Url String url);

    @GET
    Call<LikeResponce> commentunlike (@Url String url);

    @GET
    Call<LikeResponce> commentundislike (@Url String url);

}
