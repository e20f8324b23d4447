/*
 * Reuses the POST request type but sends the inherited jsonObject as a JSON body with the PUT
 * method, and returns the response text. Every failure is caught and logged, and the result is
 * whatever was read before the failure, often an empty string. Because of this, the exceptions
 * declared on getRespueta never actually reach the caller from this class.
 */
package com.nordenex.david.utilities;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class PetitionPut extends PeticionPost
{
    private URL url;
    public PetitionPut(String targetUrl) throws MalformedURLException {
        super(targetUrl);
        // The URL is parsed again into this class's own field, which getRespueta uses. data is
        // cleared because only jsonObject is written as the body.
        this.url = new URL(targetUrl);
        this.data = "";
    }

    @Override
    public String getRespueta() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        String respuesta  = "";
        try
        {
            HttpURLConnection connection;
            // An https URL gets an HttpsURLConnection with the default SSL socket factory, and any
            // other protocol gets a plain connection.
            if(url.getProtocol().toLowerCase().equals("https")){
                HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
                httpsConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                connection = httpsConnection;
            }else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            // Only a 10-second connect timeout is set here; no read timeout is set in this method.
            connection.setConnectTimeout(10000);
            connection.setRequestProperty ( "Content-Type", "application/json" );
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(jsonObject.toString());
            wr.close();
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = rd.readLine()) != null) {
                // Lines that are exactly "{}" are dropped, and the remaining lines are joined with
                // no separator. For example, a reply of "{\"ok\":1}" followed by "{}" returns
                // "{\"ok\":1}", and a reply of only "{}" returns "".
                if(!line.equals("{}")){
                    respuesta += line;
                }
            }
            rd.close();
            connection.disconnect();
        }
        catch(Exception e)
        {
            // String.valueOf keeps the log call working when the exception message is null.
            Log.e("Prueba",String.valueOf(e.getMessage()));
        }
        return respuesta;
    }
}
