/*
 * Builds the account requests sent to the server. Each public method lists its form fields,
 * starting with a tag that names the operation, and passes them with its own Config URL to
 * getJSONFromUrl. That helper makes a blocking POST and parses the whole reply. In the shown code
 * the callers run these methods from AsyncTask.doInBackground and check for null before reading
 * the answer.
 */
package com.obveza.simoneesposito.netcomgroup.library;

import android.util.Log;

import com.obveza.simoneesposito.netcomgroup.Config;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Richieste dell'account al server aziendale: ogni funzione invia un form con il suo tag all'url di
 * Config e restituisce la risposta json (null se il server non risponde o la risposta non è json).
 */
public class UserFunctions {

    private static final String login_tag = "login";
    private static final String register_tag = "register";
    private static final String forpass_tag = "forpass";
    private static final String chgpass_tag = "chgpass";

    public JSONObject loginUser(String email, String password, String version) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", login_tag));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        // Login passes null here when its package lookup fails.
        params.add(new BasicNameValuePair("app_version", version));
        return getJSONFromUrl(Config.loginURL, params);
    }

    public JSONObject registerUser(String fname, String lname, String email, String uname, String password) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", register_tag));
        params.add(new BasicNameValuePair("fname", fname));
        params.add(new BasicNameValuePair("lname", lname));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("uname", uname));
        params.add(new BasicNameValuePair("password", password));
        return getJSONFromUrl(Config.registerURL, params);
    }

    public JSONObject forPass(String forgotpassword) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", forpass_tag));
        // The address whose password should be reset is sent under the email key.
        params.add(new BasicNameValuePair("email", forgotpassword));
        return getJSONFromUrl(Config.forpassURL, params);
    }

    public JSONObject chgPass(String email, String newpas) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", chgpass_tag));
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("newpas", newpas));
        return getJSONFromUrl(Config.chgpassURL, params);
    }

    /**
     * Sends params form-encoded and returns the reply parsed as a JSON object. Any exception on
     * the way, from a network failure to a body that is not a JSON object, is logged with the URL
     * and becomes null, so callers cannot tell the causes apart.
     */
    private JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
        try {
            HttpClient client = new DefaultHttpClient();
            HttpPost request = new HttpPost(url);
            request.setEntity(new UrlEncodedFormEntity(params));
            HttpResponse response = client.execute(request);
            InputStream is = response.getEntity().getContent();
            // Lines are decoded as ISO-8859-1 and rejoined, each followed by a newline. The added
            // newlines are whitespace to the JSON parser and do not change the parsed result.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Log.e("USER_FUNCTIONS", "Error with " + url + ": " + e.toString());
            return null;
        }
    }
}
