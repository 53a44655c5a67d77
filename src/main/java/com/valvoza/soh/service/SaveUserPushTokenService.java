/*
 * Registers the device's push token with the server by posting the access token, the push token
 * and the push type "fcm" as a form. It returns readResponse's body or marker string, or "" if the
 * request throws before a response is read.
 */
package com.valvoza.soh.service;

import android.content.Context;

import com.valvoza.soh.helper.SettingsHelper;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class SaveUserPushTokenService extends BaseService {

    private String url = kServerBaseAddress + "/profiles/register_device";

    public SaveUserPushTokenService(Context context) {
        super();
        this.context = context;
    }
    public String run() {
        String resp;
        HttpURLConnection conn = null;

        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection(); // use HTTPS

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(REQUEST_TIMEOUT);
            conn.setReadTimeout(REQUEST_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            @SuppressWarnings("CharsetObjectCanBeUsed") BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            HashMap<String, String> pmap = new HashMap<>();
            pmap.put("access_token", SettingsHelper.accessToken);
            // SohMessagingService.onNewToken sets this value; if it is still null,
            // getPostDataString sends "token=" with no value.
            pmap.put("token", SettingsHelper.pushToken);
            pmap.put("push_type", "fcm");

            writer.write(getPostDataString(pmap));
            writer.flush();
            writer.close();

           resp = readResponse(conn);

        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure while connecting or writing ends here; HTTP errors instead come back
            // from readResponse as marker strings.
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }

        return resp;
    }


}
