package com.valvoza.soh.service.poll;

import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.service.BaseService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UpvoteQuestionService extends BaseService {
    private String url = kServerBaseAddressB + "/api/v2/polls/:poll_id/upvote_question";

    public UpvoteQuestionService() {
    }

    public String run(Long poll_id, int voteValue)  {
        HttpURLConnection conn = null;

        Map<String, String> params = new HashMap<>();
        // The key "poll_id" matches the ":poll_id" segment of the url template, and both are
        // passed together to resourceUrl.
        params.put("poll_id", "" + poll_id);

        try {
            URL requestUrl = new URL(resourceUrl(url, params));
            conn = (HttpURLConnection)requestUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(REQUEST_TIMEOUT);
            conn.setReadTimeout(REQUEST_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            java.io.OutputStreamWriter wr = new java.io.OutputStreamWriter(conn.getOutputStream(),"UTF-8");
            HashMap<String,String> postVars = new HashMap<>();
            postVars.put("access_token", SettingsHelper.accessToken);
            // The vote is sent as decimal text, e.g. -1 becomes "-1"; its range is not checked
            // here.
            postVars.put("v", "" + voteValue);
            wr.write(getPostDataString(postVars));
            wr.flush();
            wr.close();
            return readResponse(conn);
        }
        catch (Exception e) {
            // Network, encoding and URL errors all end here, so an empty return cannot be told
            // apart from an empty server reply.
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
