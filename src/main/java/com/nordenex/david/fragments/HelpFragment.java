/*
 * Support screen that shows the app version, FCM token, Android device ID, manufacturer and model,
 * and OS release. The token arrives asynchronously, and the other values are set directly in
 * onCreateView. The send button copies the "agex_db" database file into the cache directory and
 * opens a chooser for an email. The email has that copy attached through a FileProvider URI and
 * carries the shown values in its body. On API 23 and later the button also requests external
 * storage write permission, but the copy proceeds without waiting for the answer.
 */
package com.nordenex.david.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.nordenex.david.agriexplorer.R;
import com.nordenex.david.utilities.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpFragment extends Fragment {
    /**
     * Links the request made in checkPermissions to the matching case in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    public HelpFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        final TextView app_version = rootView.findViewById(R.id.app_version);
        app_version.setText(Utils.getVersionApp(getActivity()));

        final TextView text_fcm = rootView.findViewById(R.id.text_fcm);
        // Until this task succeeds or fails, the field keeps the layout's initial text, and an
        // email sent earlier carries that text. On failure the field shows "-".
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String mToken = instanceIdResult.getToken();
                        text_fcm.setText(mToken);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        text_fcm.setText("-");
                    }
                });

        final TextView text_device_id = rootView.findViewById(R.id.text_device_id);
        text_device_id.setText(Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));

        final TextView text_model = rootView.findViewById(R.id.text_model);
        text_model.setText(Build.MANUFACTURER + " " + Build.MODEL);

        final TextView text_android_version = rootView.findViewById(R.id.text_android_version);
        text_android_version.setText(Build.VERSION.RELEASE);

        Button btnSend = rootView.findViewById(R.id.btnSendRequest);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The runtime request is asynchronous, so the copy below runs immediately whatever
                // the user answers.
                if( Build.VERSION.SDK_INT >= 23) {
                    checkPermissions();
                }
                // Resolves the file of the database named "agex_db" in the app's database
                // directory.
                File sourceLocation = getActivity().getDatabasePath("agex_db");
                InputStream in = null;
                OutputStream out = null;
                // Stays empty only on failure, and every failure returns before the URI is built.
                String s_path = "";
                try {
                    in = new FileInputStream(sourceLocation);

                    // Copy the database into the cache directory
                    String username = getActivity().getSharedPreferences("Datos", Context.MODE_PRIVATE)
                            .getString("usr_name", "");
                    // The copy goes to internal cache storage.
                    File cacheDir = getActivity().getCacheDir();

                    String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
                    // With no stored username the name becomes "/agex_db_.db".
                    String fileName = "/agex_db_" + username + ".db";
                    // Joins the cache directory path with a name that already starts with "/".
                    s_path = cacheDir + fileName;
                    out = new FileOutputStream(s_path);

                    // Copies in 1024-byte chunks until read returns -1 at end of file.
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }

                    out.flush();
                    out.close();

                    in.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // On any read or write failure the method returns, so no email is offered.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                } finally {
                    // On a failure the streams are still open; closing a closed one does nothing.
                    try {
                        if (in != null) in.close();
                        if (out != null) out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The authority string must match the FileProvider declared in the manifest, and
                // its paths must cover the cache directory. Otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(getContext(), "com.nordenex.david.agriexplorer", new File(s_path));
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // Declares the attachment as an SQLite file for the receiving app.
                emailIntent.setType("application/x-sqlite3");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "soporte@vendor.example" });
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Solicitud de soporte");
                // Built from the TextViews' current text, so the body shows exactly what the
                // screen shows.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        "Version: " + app_version.getText() +
                    "\nDevice ID: " + text_device_id.getText() +
                    "\nFCM token: " + text_fcm.getText() +
                    "\nModel: " + text_model.getText() + "" +
                    "\nAndroid version: " + text_android_version.getText());
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // setFlags replaces any earlier flags with the read grant, which lets the chosen
                // mail app open the content URI.
                emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(emailIntent, "Enviar e-mail mediante:"));

            }
        });

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // Defaults the write permission to granted, so result arrays that omit it, such as
                // the empty arrays of an interrupted request, count as granted.
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for WRITE_EXTERNAL_STORAGE
                Boolean writeStorage = perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

                // Nothing further happens on the result, whether granted or denied.
                break;
            default:
                // Other request codes are handed to the base Fragment.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Collects the permissions not yet granted, currently only external storage write, and
     * requests them in one call.
     */
    private void checkPermissions() {
        List<String> listPermissions = new ArrayList<>();
        // Storage
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            listPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (!listPermissions.isEmpty()) {
            // Pedir permisos en Marshmallow 6.0
            String[] permissions = new String[listPermissions.size()];
            listPermissions.toArray(permissions);
            // Repeats the caller's API level check, so the method is safe to call from elsewhere
            // on older systems.
            if( Build.VERSION.SDK_INT >= 23) {
                requestPermissions(permissions, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            }
        }
    }
}
