/*
 * Downloads an image on an AsyncTask background thread and decodes it into a Bitmap. On the main
 * thread it passes the result to onDone or onError, both empty hooks for subclasses.
 * doInBackground uses only the first URL. downloadUrl sets bError on a non-200 status or any
 * exception, and onPostExecute reads that flag to choose the hook.
 */
package Network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

public class HttpImageTask extends AsyncTask<String, Void, Bitmap>
{
    /**
     * Written by downloadUrl on the background thread and read later in onPostExecute.
     */
    private boolean bError = false;

    @Override
    protected Bitmap doInBackground (String... urls)
    {
        try
        {
            return downloadUrl (urls[0]);
        }
        catch (IOException e)
        {
            return null;
        }
    }

    private Bitmap downloadUrl (String myurl) throws IOException
    {
        InputStream is = null;
        Bitmap bmPic;

        try
        {
            URL url = new URL (myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection ();
            conn.setReadTimeout (10000 /* milliseconds */);
            conn.setConnectTimeout (15000 /* milliseconds */);
            conn.setDoInput (true);
            // Starts the query
            conn.connect ();
            conn.getResponseCode ();
            if (conn.getResponseCode () == 200)
            {
                is = conn.getInputStream ();
            }
            else
            {
                is = conn.getErrorStream ();
                bError = true;
                return null;
            }

            // If the bytes aren't a decodable image, decodeStream returns null without throwing,
            // so bError stays false and onDone receives null.
            bmPic = BitmapFactory.decodeStream (is);

            return bmPic;
        }
        catch (Exception e)
        {
            bError = true;
        }
        finally
        {
            // Runs on every path, including after the return inside the try, so the stream is
            // always released.
            if (is != null)
            {
                is.close ();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap result)
    {
        if (bError)
        {
            onError (result);
        }
        else
        {
            // A JSONException from onDone is only printed here; onError is not called for it.
            try
            {
                onDone (result);
            }
            catch (JSONException e)
            {
                e.printStackTrace ();
            }
        }
    }

    /**
     * Runs on the main thread with the decoded bitmap; subclasses override it.
     */
    protected void onDone (Bitmap result) throws JSONException
    {

    }

    protected void onError (Bitmap result)
    {

    }
}
