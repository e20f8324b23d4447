package com.nordenex.david.agriexplorer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.nordenex.david.tasks.LoginTask;
import com.nordenex.david.utilities.PeticionPost;
import com.nordenex.david.utilities.Utils;

import java.net.MalformedURLException;

import org.json.JSONException;

/**
 * Launcher. With a session id stored under "usr" in "Datos" it goes straight to the splash screen;
 * otherwise it shows the login form and hands the request to LoginTask, which stores the session
 * and opens the splash screen, or shows the server's message in txtError.
 */
public class LoginActivity extends AppCompatActivity {

    private SharedPreferences sp;
    private EditText txtUser;
    private EditText txtPassword;
    private TextView txtError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = getSharedPreferences("Datos", Context.MODE_PRIVATE);
        if (!sp.getString("usr", "").equals("")) {
            finish();
            startActivity(new Intent(this, SplashScreenActivity.class));
            return;
        }

        setContentView(R.layout.activity_login);

        txtUser = (EditText) findViewById(R.id.txtUser);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtError = (TextView) findViewById(R.id.txtError);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    private void login() {
        String user = txtUser.getText().toString();
        txtError.setText("");

        // The drawer header and the help screen show this name.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("usr_name", user);
        editor.apply();

        try {
            PeticionPost p = new PeticionPost(Utils.URL_DOMAIN + Utils.LOGIN_CONTROLLER);
            p.add("user", user);
            p.add("password", txtPassword.getText().toString());
            p.add("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            p.add("version_app", Utils.getVersionApp(this));
            p.add("lang", Utils.getLanguage());
            new LoginTask(this, true).execute(p);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
