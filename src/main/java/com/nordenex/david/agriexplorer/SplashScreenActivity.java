/*
 * Shows the splash layout with a progress bar and message while a background placemark task runs,
 * then stores the load time and opens the main screen. onCreate builds the task request from the
 * "Datos" preferences, app version and language, and starts the task. The activity is also the
 * task's finish listener, so onTaskFinished runs when the task reports back, or directly when
 * building the request throws.
 */
package com.nordenex.david.agriexplorer;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nordenex.david.tasks.GetPlacemarksTask2;
import com.nordenex.david.utilities.PetitionBuilder;
import com.nordenex.david.utilities.Utils;

import java.net.MalformedURLException;
import java.util.Calendar;

import org.json.JSONException;

public class SplashScreenActivity extends AppCompatActivity implements GetPlacemarksTask2.LoadingTaskFinishedListener {


    private SharedPreferences sp;
    private AlarmManager alarm;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears the shared update flag from Utils on each splash start.
        if(Utils.isUpdatingDb == true) {
            Utils.isUpdatingDb = false;
        }

        setContentView(R.layout.activity_splash_screen);

        sp = getSharedPreferences("Datos", Context.MODE_PRIVATE);
        String current_version = Utils.getVersionApp(this);
        String lang = Utils.getLanguage();
        try {
            ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);
            TextView msg = (TextView) findViewById(R.id.txtMsg);
            // Passes this activity both as context and as the listener whose onTaskFinished the
            // task calls.
            GetPlacemarksTask2 getPlacemarksTask = new GetPlacemarksTask2(this, null, pb, this, msg, null, null, null);
            getPlacemarksTask.execute(PetitionBuilder.build(sp, current_version, lang));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // If the request cannot be built, skips loading and goes straight to the main screen,
            // so the app does not stay on the splash.
            onTaskFinished(null);
        } catch (JSONException e) {
            e.printStackTrace();
            onTaskFinished(null);
        }
    }

    @Override
    public void onTaskFinished(MenuItem item) {
        // Removes the splash from the back stack, so Back from the main screen does not return
        // here.
        finish();
        SharedPreferences.Editor ed = sp.edit();
        // Stores the finish moment in epoch milliseconds under "last_time" in the "Datos"
        // preferences.
        ed.putLong("last_time", Calendar.getInstance().getTimeInMillis());

        ed.apply();
        ed.clear();

        startActivity(new Intent(this, Main2Activity.class));
    }

}
