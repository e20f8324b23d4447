/*
 * Reads one PeticionPost response in the background, then applies the JSON status it carries to
 * the "usr" session entry in the "Datos" preferences. OK and ALERT store the session_id and open
 * the splash screen, for ALERT only after the user continues past an alert. WARNING, BLOCK and any
 * other status leave the session empty: WARNING and BLOCK show an alert and clear it when the
 * button is tapped, while other statuses show the server message in txtError and clear it at once.
 * A null or unparsable response shows a connection error.
 */
package com.nordenex.david.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.agriexplorer.SplashScreenActivity;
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

public class LoginTask extends AsyncTask<PeticionPost, Void, String> {

    private Activity activity;
    private CustomProgressDialog pd;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * When false, pd stays null, which is why onPostExecute checks it before dismissing.
     */
    private boolean showProgress;

    public LoginTask(final Activity activity, boolean showProgress) {
        this.activity = activity;
        this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {

        if (showProgress) {
            pd = new CustomProgressDialog(activity, activity.getString(R.string.label_progress_login));
            pd.show();
        }
        // Fetched on the UI thread before the background step, so onPostExecute can write to it at
        // once.
        sp = activity.getSharedPreferences("Datos", Context.MODE_PRIVATE);
    }

    @Override
    protected String doInBackground(PeticionPost... params) {
        try {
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
        // Each failure is printed and gives null, which onPostExecute treats as a connection
        // error.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (pd != null) {
            pd.dismiss();
        }
        final TextView txtError = (TextView) activity.findViewById(R.id.txtError);
        // If the current layout has no txtError view, the result is ignored entirely and the
        // preferences are left untouched.
        if (txtError != null) {
            JSONObject data;
            String sessionId;
            try {
                // no response from the request: handled as a connection error
                if (result == null) {
                    // Sends the null case into the catch below, so it gets the same connection
                    // error as a malformed body.
                    throw new JSONException("No response");
                }
                data = new JSONObject(result);
                // Created only after parsing succeeds, so the catch finds editor null when the
                // body was unreadable and skips the write.
                editor = sp.edit();
                if (data.getString("status").equals("OK") || data.getString("status").equals("ALERT")) {
                    // A missing session_id throws here, before anything is stored, and the catch
                    // then clears "usr".
                    sessionId = data.getString("session_id");
                    editor.putString("usr", sessionId);
                    editor.apply();
                    Utils.isLogout = false;
                    if (data.getString("status").equals("ALERT")) {
                        AlertDialog.Builder info = new AlertDialog.Builder(activity);
                        info.setTitle(R.string.title_alert_warning);
                        info.setMessage(data.getString("alert_message"));
                        info.setPositiveButton(R.string.continue_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openActivity(activity);
                                }
                            }
                        );
                        info.create().show();
                    } else {
                        openActivity(activity);
                    }
                } else if (data.getString("status").equals("WARNING")) {

                    AlertDialog.Builder info = new AlertDialog.Builder(activity);
                    info.setTitle(R.string.title_alert_warning);
                    info.setMessage(data.getString("message"));
                    info.setPositiveButton(R.string.continue_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The session is only cleared once the user taps continue;
                                    // until then "usr" keeps any earlier value.
                                    Utils.openAppRating(activity);
                                    editor.putString("usr", "");
                                    editor.apply();
                                }
                            }
                    );
                    info.create().show();
                } else if (data.getString("status").equals("BLOCK")) {

                    AlertDialog.Builder info = new AlertDialog.Builder(activity);
                    info.setTitle(R.string.title_alert_warning);
                    info.setMessage(data.getString("block_message"));
                    info.setPositiveButton(R.string.continue_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    editor.putString("usr", "");
                                    editor.apply();
                                }
                            }
                    );
                    info.create().show();
                } else {
                    // Any other status, such as a rejected login, shows the server's message
                    // beside the form instead of in a dialog.
                    txtError.setText(data.getString("message"));
                    editor.putString("usr", "");
                    editor.apply();
                }
            } catch (JSONException e) {
                txtError.setText(activity.getString(R.string.msg_error_conection));
                if(editor != null) {
                    editor.putString("usr", "");
                    editor.apply();
                }
            }
        }
    }

    /**
     * The current screen is finished before the splash screen starts, which keeps the login screen
     * out of the back stack.
     */
    private static void openActivity(final Activity activity) {
        activity.finish();
        Intent intent = new Intent(activity, SplashScreenActivity.class);
        activity.startActivity(intent);
    }
}
