/*
 * Posts the saved access token to the accept-rules endpoint on the second server base. It returns
 * readResponse's body or marker string, or "" when opening or writing the connection throws; the
 * connection is always disconnected.
 */
package com.valvoza.soh.service;

import com.valvoza.soh.helper.SettingsHelper;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class SaveAcceptedRulesService extends BaseService {

    /**
     * Uses kServerBaseAddressB, unlike the push-token service.
     */
    private String url = kServerBaseAddressB + "/api/v2/profiles/accept_rules";

    public SaveAcceptedRulesService() {
        super();
    }
    public String run() {
        String resp = "";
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
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            HashMap<String, String> pmap = new HashMap<>();
            pmap.put("access_token", SettingsHelper.accessToken);

            writer.write(getPostDataString(pmap));
            // Pushes the buffered form text to the connection before readResponse asks for the
            // status; without it the body could still sit in the BufferedWriter.
            writer.flush();
            writer.close();

           resp = readResponse(conn);

        } catch (Exception ex) {
            ex.printStackTrace();
            // A successful empty response also returns "", so the caller cannot tell the two apart
            // by value.
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }

        return resp;
    }


}
