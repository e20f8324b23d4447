/*
 * Starts a background data update whenever the service is started, but only when the shared Utils
 * flags show no update running and no logout in progress. The request is built from the "Datos"
 * preferences, the app version and the language, then handed with the static msg_update view to a
 * ProgressNotification task. onHandleIntent is empty, so all the work happens in onStartCommand.
 */
package com.nordenex.david.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.nordenex.david.tasks.ProgressNotification;
import com.nordenex.david.utilities.PetitionBuilder;
import com.nordenex.david.utilities.Utils;

import java.net.MalformedURLException;

import org.json.JSONException;

public class MainIntentService extends IntentService {
    private SharedPreferences sp;
    // TextViews declarations
    public static TextView msg_update;

    public MainIntentService() {
        super("MainIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!Utils.isUpdating && !Utils.isLogout) {
            // Set before the request is built so that a second start arriving meanwhile is
            // skipped.
            Utils.isUpdating = true;
            sp = getSharedPreferences("Datos", MODE_PRIVATE);
            String versionApp = Utils.getVersionApp(this);
            String lenguaje = Utils.getLanguage();
            try {
                new ProgressNotification(this, msg_update).execute(PetitionBuilder.build(sp, versionApp, lenguaje));
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // No task was started, so the flag is cleared here; otherwise every later start
                // would be ignored.
                Utils.isUpdating = false;
            } catch (JSONException e) {
                e.printStackTrace();
                Utils.isUpdating = false;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
