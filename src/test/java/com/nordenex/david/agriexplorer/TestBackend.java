package com.nordenex.david.agriexplorer;

import org.json.JSONException;
import org.json.JSONObject;

import backend.BackendServer;

/**
 * The stand-in backend with its payment check answered as a test sets it. This is test code
 * alone: the stand-in itself always answers unpaid. paycheckStatus null leaves it untouched.
 */
public class TestBackend extends BackendServer {

    public String paycheckStatus = "OK";

    @Override
    protected JSONObject paycheck(String user) throws JSONException {
        if (paycheckStatus == null) {
            return super.paycheck(user);
        }
        return new JSONObject().put("status", paycheckStatus)
                .put("alert_message", "Aviso de pago para " + user)
                .put("block_message", "Cuenta bloqueada: " + user)
                .put("message", "Mensaje de " + paycheckStatus);
    }
}
