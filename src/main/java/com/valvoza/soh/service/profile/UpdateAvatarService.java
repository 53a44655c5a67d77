/*
 * Uploads a profile photo as a multipart/form-data POST. It resizes the bitmap, encodes it to JPEG
 * in memory, and writes the image part first and then one text part per entry in dataParts. It
 * then checks for HTTP 200 and returns the response body. Any exception, including a non-200
 * status, is logged and yields an empty string, and the connection is disconnected if it was
 * opened.
 */
package com.valvoza.soh.service.profile;

import android.graphics.Bitmap;
import android.util.Log;

import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.service.BaseService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UpdateAvatarService extends BaseService {

    private String url = kServerBaseAddressB + "/api/v2/profiles/avatar_update";

    public String run(Bitmap photo) {

        String attachmentName = "profile[avatar]";
        String crlf = "\r\n";
        String twoHyphens = "--";
        // Each part below starts with "--" plus this boundary, and the body ends with the boundary
        // followed by "--". The current time in milliseconds makes the value differ between calls.
        String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";

        Map<String, String> dataParts = new HashMap<String, String>();
        // This map holds only text fields, which are written after the image part. Any further
        // field added here is sent automatically by the loop below.
        dataParts.put("access_token", SettingsHelper.accessToken);

        HttpURLConnection conn = null;
        try {
            URL url = new URL(this.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            // The boundary in this header must match the one written in the body, or the server
            // cannot split the parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setConnectTimeout(REQUEST_TIMEOUT);
            conn.setReadTimeout(REQUEST_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            DataOutputStream request = new DataOutputStream(
                    conn.getOutputStream());

            // The bitmap is passed through the BaseService resize helper with the value 800, and
            // the result replaces the parameter before encoding.
            photo = getResizedBitmap(photo, 800);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The image is compressed to JPEG at quality 95 into a byte buffer so it can be
            // written raw into the request stream.
            photo.compress(Bitmap.CompressFormat.JPEG, 95, stream);
            byte[] imageInByte = stream.toByteArray();

            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\""
                    + attachmentName + "\"; filename=\"" + randomString() + ".jpg\"" + crlf);
            request.writeBytes("Content-Type: image/jpg" + crlf);
            request.writeBytes("Content-Transfer-Encoding: binary" + crlf);
            request.writeBytes(crlf);

            request.write(imageInByte);

            // This CRLF ends the binary data so the next boundary line begins on its own line.
            request.writeBytes(crlf);

            for (String key : dataParts.keySet()) {
                String value = dataParts.get(key);
                Log.d(TAG, "Writing key " + key);
                request.writeBytes(twoHyphens + boundary + crlf);
                request.writeBytes("Content-Disposition: form-data; name=\""
                        + key + "\"" + crlf);
                request.writeBytes("Content-Type: text/plain" + crlf);
                request.writeBytes(crlf);
                request.writeBytes(value);
                request.writeBytes(crlf);
            }

            // The closing delimiter must come after every part. Nothing may be written to the
            // stream after it.
            request.writeBytes(twoHyphens + boundary + twoHyphens + crlf);

            // Calling getResponseCode sends the request and waits for the status. Any status other
            // than 200 throws here and ends up as the empty-string result.
            if (200 != conn.getResponseCode()) {
                throw new Exception("Failed to upload code:" + conn.getResponseCode() + " " + conn.getResponseMessage());
            }

            return readResponse(conn);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (conn != null)
                conn.disconnect();
        }

    }
}
