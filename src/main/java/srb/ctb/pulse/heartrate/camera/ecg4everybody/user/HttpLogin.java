/*
 * Posts a login form with action 6, email and password on a worker thread. It then marks success
 * or failure on the login view carried in the LoginParams, on the UI thread. doInBackground stores
 * that view and the params in fields that onPostExecute later reads, so the task must be executed
 * with at least one LoginParams. A reply that is a user id logs that id into Session and hides the
 * login button.
 */
package srb.ctb.pulse.heartrate.camera.ecg4everybody.user;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import srb.ctb.pulse.heartrate.camera.ecg4everybody.R;

public class HttpLogin extends AsyncTask<LoginParams, Void, String>
{
    private View frView = null;

    private Session session;
    private LoginParams [] paramsNew;

    /**
     * The system calls this to perform work in a worker thread and delivers
     * it the parameters given to AsyncTask.execute().
     */
    protected String doInBackground(LoginParams... params)
    {
        // Only the first params entry is used. It is kept in fields because onPostExecute receives
        // only the result string.
        frView = params[0].frView;
        paramsNew = params;
        // Stays empty if a network or encoding exception is caught, and onPostExecute treats empty
        // as failure.
        String returnResult = "";

        try
        {
            Log.i("CTBNEW", "POKUSAVAM DA POSTUJEM " + params[0].email);
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost("https://heartapp.example/crowdsourcing/user.php");

            List nameValuePairs = new ArrayList();
            nameValuePairs.add(new BasicNameValuePair("pw", "YOUR_API_PASSWORD"));
            nameValuePairs.add(new BasicNameValuePair("action", "6"));
            nameValuePairs.add(new BasicNameValuePair("email",params[0].email));
            nameValuePairs.add(new BasicNameValuePair("pass",params[0].password));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpClient.execute(httpPost);
            // Trimmed so a trailing newline cannot make Integer.parseInt throw.
            returnResult = EntityUtils.toString(response.getEntity()).trim();

        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return returnResult;
    }

    /**
     * The system calls this to perform work in the UI thread and delivers
     * the result from doInBackground().
     */
    protected void onPostExecute(String result)
    {
        try
        {
            Log.i("CTBNEW", "POST Response LOGIN >>> " + result);
            Button bLogin = (Button)frView.findViewById(R.id.buttonLoginUser);
            TextView successLogin = (TextView)frView.findViewById(R.id.successLogin);
            TextView failLogin = (TextView)frView.findViewById(R.id.failLogin);

            // Checks run left to right. Empty, 0A and 0B fail before any parsing. For other
            // replies, parseInt decides: 17 logs in user 17, and -2 shows the failure text. A
            // reply that is not an integer makes parseInt throw into the catch below, which leaves
            // the view as it was.
            if(result.isEmpty() || result.equals("0A") || result.equals("0B") || Integer.parseInt(result) == -1 || Integer.parseInt(result) == -2)
            {
                successLogin.setVisibility(View.GONE);
                failLogin.setVisibility(View.VISIBLE);
                Log.i("CTBNEW", "NEUSPESNO LOGOVANJE");
            }
            else
            {
                // login must run before updateAgeAndGender, which is given the same parsed id.
                Session.getInstance().login(Integer.parseInt(result), paramsNew[0].email, paramsNew[0].password);
                Session.getInstance().updateAgeAndGender(Integer.parseInt(result));
                bLogin.setVisibility(View.GONE);
                failLogin.setVisibility(View.GONE);
                successLogin.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
