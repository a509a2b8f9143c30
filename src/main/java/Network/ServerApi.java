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

/**
 * Retrofit endpoints. Relative paths resolve against the base URL of the Retrofit instance that
 * creates this interface.
 */
public interface ServerApi
{
    @GET("atm/listchanges")
    Call<Updater> Listchanges (@Query("version") String id);

    @GET("atm/currencies")
    Call<List<Currency>> getCurrencies ();

    /**
     * Both values are sent as given. Retrofit omits a query parameter whose value is null.
     */
    @GET("userhistory")
    Call<List<UserHistory>> getUserhistory (@Query("authprovider") String id, @Query("authorid") String id2);

    @GET("atm/dlist")
    Call<List<Likes>> getLikes ();

    @GET
    Call<Info> getInfo (@Url String _url);

    @POST
    Call<Responce> sendMessage (@Url String _url);

    @GET
    Call<LikeResponce> like (@Url String id);

    @GET
    Call<LikeResponce> dislike (@Url String id);

    @GET
    Call<LikeResponce> unlike (@Url String id);

    @GET
    Call<LikeResponce> undislike (@Url String id);

    @GET
    Call<LikeResponce> commentlike (@Url String id);

    @GET
    Call<LikeResponce> commentdislike (@Url String id);

    @GET
    Call<LikeResponce> commentunlike (@Url String id);

    @GET
    Call<LikeResponce> commentundislike (@Url String id);

}
