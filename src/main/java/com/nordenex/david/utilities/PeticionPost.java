package com.nordenex.david.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects key/value pairs and sends them with POST as an application/x-www-form-urlencoded body.
 * Every pair is kept twice: URL-encoded in data ("key=value" joined with '&') and in jsonObject,
 * which PetitionPut sends instead.
 */
public class PeticionPost
{
    private URL url;
    protected String data;
    protected JSONObject jsonObject;

    public PeticionPost(String targetUrl) throws MalformedURLException {
        this.url = new URL(targetUrl);
        this.data = "";
        this.jsonObject = new JSONObject();
    }

    /**
     * A null value is sent as an empty form value and as JSON null.
     */
    public void add(String key, String value) throws JSONException {
        jsonObject.put(key, value == null ? JSONObject.NULL : value);
        if (!data.equals("")) {
            data += "&";
        }
        data += encode(key) + "=" + encode(value == null ? "" : value);
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends data and returns the reply's lines joined without line breaks, leaving out lines that
     * are exactly "{}". Any failure, an error status included (getInputStream throws), reaches
     * the caller as an exception.
     */
    public String getRespueta() throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        String respuesta = "";
        HttpURLConnection connection;
        if(url.getProtocol().toLowerCase().equals("https")){
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            httpsConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
            connection = httpsConnection;
        }else {
            connection = (HttpURLConnection) url.openConnection();
        }
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The connect limit is 10 s. Reads use the connection's default timeout.
            connection.setConnectTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            wr.write(data);
            wr.close();
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = rd.readLine()) != null) {
                if(!line.equals("{}")){
                    respuesta += line;
                }
            }
            rd.close();
        } finally {
            connection.disconnect();
        }
        return respuesta;
    }
}
