/*
 * Shows a cancelable progress dialog, then in the background reads two PeticionPost responses: the
 * first checks whether the user is blocked, the second fetches the mobile info. The background
 * step returns "-3" for a blocked user, "-1" for a WARNING status, "-2" for any other non-OK
 * status, null when a request or parse fails, and otherwise the result text. onPostExecute turns
 * those codes into a toast, an alert, a full logout, or a call to the listener. The data field
 * carries the last parsed JSON from the background thread to onPostExecute, which reads its
 * message texts. The cancel flag records that the user closed the dialog, which suppresses all
 * result handling.
 */
package com.nordenex.david.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.maps.SupportMapFragment;
import com.nordenex.david.agriexplorer.LoginActivity;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.services.MainIntentService;
import com.nordenex.david.utilities.CustomProgressDialog;
import com.nordenex.david.utilities.PeticionPost;
import com.nordenex.david.utilities.Utils;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetInfoMobile extends AsyncTask<PeticionPost, Void, String> {
    /**
     * Only told of a successful result; error codes and null never reach it.
     */
    private LoadingTaskFinishedListener finishedListener;
    private CustomProgressDialog pd;
    private final Activity activity;
    /**
     * Set when the dialog is no longer showing at a check, meaning the user dismissed it.
     */
    private Boolean cancel = false;
    private JSONObject data;

    public GetInfoMobile(final Activity activity, final SupportMapFragment mapFragment, final LoadingTaskFinishedListener finishedListener) {
        this.activity = activity;
        this.finishedListener = finishedListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd = new CustomProgressDialog(activity, activity.getString(R.string.label_progress_placemarcks));
        // Making the dialog cancelable is how the user stops the work: the background step checks
        // whether it is still showing.
        pd.setCancelable(true);
        pd.show();
    }

    @Override
    protected String doInBackground(PeticionPost... params) {
        String response = "";
        try {
            if (pd.isShowing()) {
                // CHECK THE BLOCK STATE OF USER
                String result_block = params[0].getRespueta();
                if (pd!= null && pd.isShowing()) {
                    data = new JSONObject(result_block);
                    if (data.getString("status").equals("BLOCK")) {
                        // Returned before the second request, so data still holds this first
                        // response when the block alert reads it.
                        return "-3";
                    }
                } else {
                    cancel = true;
                }
                //GET THE MOBILE INFO
                String result = params[1].getRespueta();
                if (pd!= null && pd.isShowing()) {
                    data = new JSONObject(result);
                    if (data.getString("status").equals("OK")) {
                        response = data.getString("result");
                        if (response.equals("Sin dato")) {
                            // The "Sin dato" placeholder reaches the listener as an empty string.
                            response = "";
                        }
                    } else if (data.getString("status").equals("WARNING")){
                        return "-1";
                    } else {
                        return "-2";
                    }
                } else {
                    cancel = true;
                }
            } else {
                cancel = true;
            }
        } catch (JSONException | IOException | CertificateException
                | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // Null is shown to the user as a lost connection.
            return null;
        }
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        pd.dismiss();
        // When the user dismissed the dialog, nothing is shown and the listener is not called.
        if (!cancel) {
            if (result == null) {
                Toast.makeText(activity, activity.getString(R.string.msg_lost_conection), Toast.LENGTH_LONG).show();
            } else {
                if (result.equals("-1") || result.equals("-2") || result.equals("-3")) {
                    if (result.equals("-2") || result.equals("-3")) {
                        if (result.equals("-3")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            try {

                                // The dialog cannot be cancelled, so the only way on is the logout
                                // button below.
                                builder.setTitle(R.string.title_alert_warning)
                                        .setMessage(data.getString("block_message"))
                                        .setPositiveButton(R.string.back_login_button, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                                // Removes the session ("usr") and "map_type" from
                                                // the "Datos" preferences that LoginTask writes the
                                                // session into.
                                                SharedPreferences.Editor editor = activity.getSharedPreferences("Datos", Context.MODE_PRIVATE).edit();
                                                editor.remove("usr");
                                                editor.apply();
                                                editor.remove("map_type");
                                                editor.apply();
                                                activity.finish();
                                                Utils.getDB(activity).clearTableMeasures();
                                                Utils.placemark_type = "color_status";
                                                Utils.last_view = R.id.nav_map;
                                                // Undoes the flag LoginTask sets to false on a
                                                // successful login.
                                                Utils.isLogout = true;
                                                Utils.alertShown = false;
                                                Utils.getDB(activity).clearTableMeasures();
                                                Utils.getDB(activity).clearTables();
                                                // The background service is stopped before the login
                                                // screen opens, so it does not keep running for the
                                                // logged-out user.
                                                Intent myService = new Intent(activity, MainIntentService.class);
                                                activity.stopService( myService );
                                                Intent intent = new Intent(activity, LoginActivity.class);
                                                activity.startActivity(intent);
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else {
                            Toast.makeText(activity, activity.getString(R.string.no_data), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // The "-1" case: data holds the second response, whose "message" is shown.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        try {

                            builder.setTitle(R.string.title_alert_warning)
                                .setMessage(data.getString("message"))
                                .setPositiveButton((R.string.btn_ok_alert_logout), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (finishedListener != null) {
                        finishedListener.onTaskFinished(result);
                    }
                }
            }
        }
        cancel = false;
    }

    public interface LoadingTaskFinishedListener {
        void onTaskFinished(String result);
    }
}
