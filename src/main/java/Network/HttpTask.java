/*
 * Runs an HTTP request on a background thread, returns the response body as text, and routes it on
 * the main thread to onDone or onError, which subclasses override. The method is a second argument
 * to execute if given, else the constructor's, else GET. downloadUrl sets bError for a non-200
 * status or any exception. For a non-200 status the error stream's body is still read and passed
 * to onError.
 */
package Network;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

public class HttpTask extends AsyncTask<String, Void, String>
{
    /**
     * Default for execute calls that pass only a URL; the constructor can replace it.
     */
    private String method = "GET";
    private boolean bError = false;

    public HttpTask ()
    {
    }

    public HttpTask (String method)
    {
        this.method = method;
    }

    @Override
    protected String doInBackground (String... urls)
    {
        try
        {
            // A second argument overrides the method field, e.g. execute(url, "POST") sends POST
            // even for a task built with the default constructor.
            if (urls.length > 1)
            {
                return downloadUrl (urls[0], urls[1]);
            }

            return downloadUrl (urls[0], method);

        }
        catch (IOException e)
        {
            // Only closing the stream in downloadUrl's finally block can throw IOException out of
            // it, since its catch takes every other exception; this fixed text then replaces the
            // body.
            return "Unable to retrieve web page. URL may be invalid.";
        }
    }

    private String downloadUrl (String myurl, String method) throws IOException
    {
        InputStream is = null;
        try
        {
            URL url = new URL (myurl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection ();

            conn.setReadTimeout (5000 /* milliseconds */);
            conn.setConnectTimeout (15000 /* milliseconds */);
            conn.setRequestMethod (method);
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
            }

            // Convert the InputStream into a string

            return readIt (is);

        }
        catch (Exception e)
        {
            bError = true;
            e.getMessage ();
        }
        finally
        {
            if (is != null)
            {
                is.close ();
            }
        }
        // Reached only after an exception, so the result is empty with bError set, and onError
        // receives "".
        return "";
    }

    /**
     * Reads an InputStream and converts it to a String.
     */
    public String readIt (InputStream stream) throws IOException
    {
        // Decodes with the platform default charset. Each line gets '\n' appended, so "a\r\nb"
        // becomes "a\nb\n".
        BufferedReader in = new BufferedReader (new InputStreamReader (stream));
        String line;
        StringBuilder result = new StringBuilder ();
        while ((line = in.readLine ()) != null)
        {
            result.append (line);
            result.append ('\n');
        }
        return result.toString ();
    }

    @Override
    protected void onPostExecute (String result)
    {
        if (bError)
        {
            onError (result);
        }
        else
        {
            try
            {
                onDone (result);
            }
            catch (JSONException e)
            {
                // An answer the subclass can't read counts as a failed request.
                e.printStackTrace ();
                onError (result);
            }
        }

    }

    @Override
    protected void onCancelled ()
    {
        super.onCancelled ();
    }

    /**
     * Runs on the main thread with the body text; throwing JSONException sends the same text to
     * onError instead.
     */
    protected void onDone (String msg) throws JSONException
    {

    }

    protected void onError (String msg)
    {

    }
}
