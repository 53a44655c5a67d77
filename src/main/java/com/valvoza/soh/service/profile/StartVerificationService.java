/*
 * Asks the server to start phone verification by POSTing the phone number form-encoded along with
 * the stored access token, and returns the response body. Any exception is logged and turns into
 * an empty string. The connection is disconnected in the finally block whenever it was opened.
 */
package com.valvoza.soh.service.profile;

import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.service.BaseService;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class StartVerificationService extends BaseService {

    private String url = kServerBaseAddressB + "/api/v2/profiles/request_verification";

    public String run(String phone){

        HttpURLConnection conn = null;

        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(REQUEST_TIMEOUT);
            conn.setReadTimeout(REQUEST_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            OutputStreamWriter out = new OutputStreamWriter(
                    conn.getOutputStream(), "UTF-8");

            HashMap<String, String> params = new HashMap<>();
            // The token is read from SettingsHelper when run is called, so it must be set before
            // this request.
            params.put("access_token", SettingsHelper.accessToken);
            // The phone number is sent under the key "p", exactly as passed in.
            params.put("p", phone);

            out.write(getPostDataString(params));
            out.flush();
            out.close();

            return readResponse(conn);

        } catch (Exception e) {
            e.printStackTrace();
            // An empty string stands for every failure, including an exception thrown while
            // reading the response.
            return "";
        } finally {
            if (conn != null)
                conn.disconnect();
        }

    }

}
