/*
 * Posts a registration form on a worker thread and then updates the registration view carried in
 * RegisterParams. The form sends action 7 with email, password, birth date and numeric gender to
 * user.php. doInBackground keeps the view and params in fields for onPostExecute. A numeric reply
 * other than -1 or -2 becomes the new user's id: Session is logged in, the register button is
 * hidden, and MainActivity switches to item 1 with the session email in the drawer header.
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
import srb.ctb.pulse.heartrate.camera.ecg4everybody.activity.MainActivity;

public class HttpRegister extends AsyncTask<RegisterParams, Void, String>
{
    private View frView = null;

    private Session session;
    private RegisterParams[] paramsNew;

    /**
     * The system calls this to perform work in a worker thread and delivers
     * it the parameters given to AsyncTask.execute().
     */
    protected String doInBackground(RegisterParams... params)
    {
        // Only the first params entry is used. It is kept in fields because onPostExecute receives
        // only the result string.
        frView = params[0].frView;
        paramsNew = params;
        // Stays empty when an exception is caught below, and an empty reply takes the failure
        // branch.
        String returnResult = "";

        try
        {
            Log.i("CTBNEW", "POKUSAVAM DA POSTUJEM REG " + params[0].email + " " + params[0].birthDate + " " + params[0].gender);
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost("https://heartapp.example/crowdsourcing/user.php");

            List nameValuePairs = new ArrayList();
            nameValuePairs.add(new BasicNameValuePair("pw", "YOUR_API_PASSWORD"));
            nameValuePairs.add(new BasicNameValuePair("action", "7"));
            nameValuePairs.add(new BasicNameValuePair("email", params[0].email));
            nameValuePairs.add(new BasicNameValuePair("pass", params[0].password));
            nameValuePairs.add(new BasicNameValuePair("date", params[0].birthDate));
            // gender is an int in RegisterParams and is sent as its decimal text, for example 2 as
            // "2".
            nameValuePairs.add(new BasicNameValuePair("gender", Integer.toString(params[0].gender)));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpClient.execute(httpPost);
            // Trimmed so the integer checks in onPostExecute see only the digits.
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
        Log.i("CTBNEW", "POST Response REGISTER >>> " + result);
        Button bRegister = (Button)frView.findViewById(R.id.buttonNewRegister);
        TextView successLogin = (TextView)frView.findViewById(R.id.successRegister);
        TextView failLogin = (TextView)frView.findViewById(R.id.failRegister);

        // Empty, 0A and 0B fail without parsing, while -1 and -2 fail after parsing.
        if(result.isEmpty() || result.equals("0A") || result.equals("0B") || Integer.parseInt(result) == -1 || Integer.parseInt(result) == -2)
        {
            successLogin.setVisibility(View.GONE);
            failLogin.setVisibility(View.VISIBLE);
            Log.i("CTBNEW", "NEUSPESNO REG");
        }
        else
        {
            Session.getInstance().login(Integer.parseInt(result), paramsNew[0].email, paramsNew[0].password);
            // Reads back the id that the login call above has just stored, so the two calls must
            // keep this order.
            Session.getInstance().updateAgeAndGender(Session.getInstance().getId());
            bRegister.setVisibility(View.GONE);
            failLogin.setVisibility(View.GONE);
            successLogin.setVisibility(View.VISIBLE);
            Log.i("CTBNEW", "USPESNO REG");
            MainActivity.getInstance().selectItem(1);
            // Shows the email Session now holds, which the login call above set from the params.
            MainActivity.getInstance().updateDrawerHeader(Session.getInstance().getMail());
        }
    }
}
