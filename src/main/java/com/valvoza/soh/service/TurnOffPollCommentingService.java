/*
 * Sends a form-encoded POST with the stored access token and a poll id to the server's
 * disable-poll-commenting endpoint, and returns the response text read by readResponse, or an
 * empty string if anything throws.
 */
package com.valvoza.soh.service;

import com.valvoza.soh.helper.SettingsHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class TurnOffPollCommentingService extends BaseService {
    /**
     * Built on kServerBaseAddress, whereas the services under the poll package use
     * kServerBaseAddressB.
     */
    private String url = kServerBaseAddress + "/profiles/disable_poll_commenting";

    public TurnOffPollCommentingService() {
    }

    public String run(Long pollId)  {
        HttpURLConnection conn = null;
        try {
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection)requestUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(REQUEST_TIMEOUT);
            conn.setReadTimeout(REQUEST_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            java.io.OutputStreamWriter wr = new java.io.OutputStreamWriter(conn.getOutputStream(),"UTF-8");
            HashMap<String, String> postVars = new HashMap<>();
            postVars.put("access_token", SettingsHelper.accessToken);
            // The poll id goes under key "p" as decimal text; a null pollId becomes the text
            // "null" through string concatenation.
            postVars.put("p", ""+pollId);
            wr.write(getPostDataString(postVars));
            wr.flush();
            wr.close();
            return readResponse(conn);
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
