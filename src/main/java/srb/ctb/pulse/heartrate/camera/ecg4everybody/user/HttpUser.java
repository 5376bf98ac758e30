/*
 * Runs a generic user POST on a worker thread. The caller passes the URL followed by email,
 * password, action, date and gender, in that order. The reply text is then handed to the callback
 * on the UI thread.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.user;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.util.Util;

public class HttpUser extends AsyncTask<String, Void, String>
{
    /**
     * May be null, in which case the reply is dropped.
     */
    private Util.OnHTTPRequestExecuted doThisOnPostexecute;

    public HttpUser(Util.OnHTTPRequestExecuted doThisOnPostexecute)
    {
        this.doThisOnPostexecute = doThisOnPostexecute;
    }

    /**
     * The system calls this to perform work in a worker thread and delivers
     * it the parameters given to AsyncTask.execute().
     */
    protected String doInBackground(String... params)
    {
        try
        {

            HttpClient httpClient = new DefaultHttpClient();
            // params needs at least six entries. Fewer throw ArrayIndexOutOfBoundsException, which
            // the catch logs before returning null.
            HttpPost httpPost = new HttpPost(params[0]);

            List nameValuePairs = new ArrayList();
            nameValuePairs.add(new BasicNameValuePair("pw", "YOUR_API_PASSWORD"));
            nameValuePairs.add(new BasicNameValuePair("email", params[1]));
            nameValuePairs.add(new BasicNameValuePair("pass", params[2]));
            nameValuePairs.add(new BasicNameValuePair("action", params[3]));
            nameValuePairs.add(new BasicNameValuePair("date", params[4]));
            nameValuePairs.add(new BasicNameValuePair("gender", params[5]));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpClient.execute(httpPost);
            // Unlike the login and register tasks, this reply body is returned untrimmed.
            return EntityUtils.toString(response.getEntity());
        }
        catch (Exception e)
        {
            Log.w("CTB", "error HttpUser: " + e.getMessage(), e);
        }

        // Reached only after an exception, so the callback receives null for any failure.
        return null;
    }

    @Override
    protected void onPostExecute(String result)
    {
        if (doThisOnPostexecute != null)
            doThisOnPostexecute.doThis(result);
    }
}
