/*
 * Sends a prepared POST request off the main thread and, when the JSON reply has no "status" key,
 * stores "hasFCM" = true in the "Datos" preferences. onPreExecute opens those preferences before
 * doInBackground runs the request, and onPostExecute reads them when it handles the reply on the
 * UI thread. Any network or certificate failure yields a null reply, which leaves the flag
 * untouched.
 */
package com.nordenex.david.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.nordenex.david.utilities.PeticionPost;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFCMTokenTask extends AsyncTask<PeticionPost, Void, String> {

    private Context context;
    private SharedPreferences sp;
    private String url, data;
    private SharedPreferences.Editor editor;

    public UpdateFCMTokenTask(Context context) {
        this.context = context;
        this.url = url;
        this.data = data;
    }

    @Override
    protected void onPreExecute() {
        sp = context.getSharedPreferences("Datos", Context.MODE_PRIVATE);
    }

    @Override
    protected String doInBackground(PeticionPost... params) {
        try {
            // Only the first request in params is sent, so the caller must pass at least one; any
            // others are ignored.
            return params[0].getRespueta();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        // The request failed in the background
        if (response == null) {
            return;
        }

        try {
            JSONObject json_object = new JSONObject(response);
            // A reply without a status key counts as success. A reply that has one, or text that
            // is not a JSON object, leaves hasFCM as it was.
            if (!json_object.has("status")) {
                editor = sp.edit();
                editor.putBoolean("hasFCM", true);
                editor.apply();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }
}
