package com.valvoza.soh.service.poll;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.valvoza.soh.helper.JsonDataHelper;
import com.valvoza.soh.helper.SettingsHelper;
import com.valvoza.soh.service.BaseService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SubmitPollService extends BaseService {
    private String url = kServerBaseAddressB + "/api/v2/polls/submit_poll";

    public SubmitPollService() {
    }

    public JSONObject run(JSONObject pollObject, Activity activity)  {
        HttpURLConnection conn = null;
        DataOutputStream dos = null;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The boundary is the current time in milliseconds between five asterisks, e.g. 12345
        // gives "*****12345*****", and each part then starts with the line "--*****12345*****".
        String boundary =  "*****"+Long.toString(System.currentTimeMillis())+"*****";

        Map<String, String> value_map = new HashMap<String, String>();

        // q, l and r are read through JsonDataHelper.getString, while the other fields use
        // optString and fall back to "" when absent; the HashMap leaves the order of the text
        // parts unspecified.
        value_map.put("access_token", SettingsHelper.accessToken);
        Log.d(TAG, "sending access_token");

        value_map.put("c",pollObject.optString("census", ""));
        value_map.put("q", JsonDataHelper.getString(pollObject, "question"));
        value_map.put("l", JsonDataHelper.getString(pollObject, "left_answer"));
        value_map.put("r", JsonDataHelper.getString(pollObject, "right_answer"));
        value_map.put("cat", pollObject.optString("cat", ""));
        value_map.put("u", pollObject.optString("source_url",""));
        value_map.put("t", pollObject.optString("type", ""));
        // "dd" is always sent as "0", whatever the poll object holds.
        value_map.put("dd", "0");

        try {
            URL requestUrl = new URL(url);
            conn = (HttpURLConnection)requestUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            // This boundary must match the delimiter lines written below, or the server cannot
            // split the body into parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
            conn.setConnectTimeout(REQUEST_TIMEOUT);
            conn.setReadTimeout(REQUEST_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            dos = new DataOutputStream(conn.getOutputStream());

            // An exact, case-sensitive match on "Photo"; any other type sends no left or right
            // image parts.
            if ("Photo".equals(pollObject.optString("type", ""))) {
                // Write left image data.
                File photos_directory = new File(activity.getFilesDir(), "photos");
                // left_image_url is used as a file path relative to files/photos, not as a network
                // address.
                String left_image_path = pollObject.optString("left_image_url", "");
                File left_image_file = new File(photos_directory, left_image_path);

                Bitmap left_image_bitmap = BitmapFactory.decodeFile(left_image_file.getAbsolutePath());
                // The left image is resized with a bound of 600, the right and poll images with
                // 300.
                Bitmap resized_image_bitmap = getResizedBitmap(left_image_bitmap, 600);
                ByteArrayOutputStream left_image_bitmap_stream = new ByteArrayOutputStream();
                resized_image_bitmap.compress(Bitmap.CompressFormat.JPEG, 95, left_image_bitmap_stream);
                Log.d(TAG, "11writing left image bytes with size " + left_image_bitmap_stream.size());
                byte[] left_image_byte_array = left_image_bitmap_stream.toByteArray();

                // Every file part follows the same layout: delimiter line, headers, blank line,
                // raw JPEG bytes, then CRLF, with a new randomString as the file name.
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"lp\"; filename=\"" + randomString() +".jpg\"" + lineEnd);
                dos.writeBytes("Content-Type: image/jpg" + lineEnd);
                dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
                dos.writeBytes(lineEnd);
                dos.write(left_image_byte_array);
                dos.writeBytes(lineEnd);

                // The bytes are already copied into the byte array and written, so recycling the
                // decoded left bitmap does not affect the upload.
                left_image_bitmap.recycle();

                // Write right image data.
                String right_image_path = pollObject.optString("right_image_url", "");
                File right_image_file = new File(photos_directory, right_image_path);
                Bitmap right_image_bitmap = BitmapFactory.decodeFile(right_image_file.getAbsolutePath());
                Bitmap r_resized_image_bitmap = getResizedBitmap(right_image_bitmap, 300);

                ByteArrayOutputStream right_image_bitmap_stream = new ByteArrayOutputStream();
                r_resized_image_bitmap.compress(Bitmap.CompressFormat.JPEG, 95, right_image_bitmap_stream);
                Log.d(TAG, "writing right image bytes with size " + right_image_bitmap_stream.size());
                byte[] right_image_byte_array = right_image_bitmap_stream.toByteArray();

                // Same part layout as the left image, under field name "rp".
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                dos.writeBytes("Content-Disposition: form-data; name=\"rp\"; filename=\"" + randomString()+".jpg\"" + lineEnd);
                dos.writeBytes("Content-Type: image/jpg" + lineEnd);
                dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
                dos.writeBytes(lineEnd);
                dos.write(right_image_byte_array);
                dos.writeBytes(lineEnd);

            }  // close if


            if (pollObject.optString("poll_image_url") != null) {
                // Needs more than three characters, so the "" that optString returns for a missing
                // key skips this part, while "a.jpg" (five characters) is sent as part "pp"; this
                // check applies to every poll type, Photo included.
                if (pollObject.optString("poll_image_url").length() > 3) {
                    // Write poll image data.
                    Log.i(TAG, "writing poll image data");
                    File photos_directory = new File(activity.getFilesDir(), "photos");
                    String poll_image_path = pollObject.optString("poll_image_url", "");
                    File poll_image_file = new File(photos_directory, poll_image_path);

                    Bitmap poll_bitmap = BitmapFactory.decodeFile(poll_image_file.getAbsolutePath());
                    Bitmap poll_resized_bitmap = getResizedBitmap(poll_bitmap, 300);
                    ByteArrayOutputStream poll_image_bitmap_stream = new ByteArrayOutputStream();
                    poll_resized_bitmap.compress(Bitmap.CompressFormat.JPEG, 95, poll_image_bitmap_stream);
                    byte[] poll_image_byte_array = poll_image_bitmap_stream.toByteArray();

                    dos.writeBytes(twoHyphens + boundary + lineEnd);
                    dos.writeBytes("Content-Disposition: form-data; name=\"pp\"; filename=\"" + randomString()+".jpg\"" + lineEnd);
                    dos.writeBytes("Content-Type: image/jpg" + lineEnd);
                    dos.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
                    dos.writeBytes(lineEnd);
                    dos.write(poll_image_byte_array);
                    dos.writeBytes(lineEnd);
                }
            }  // close if



            // Write all our other variables.

            for (String key : value_map.keySet()) {
                String value = value_map.get(key);
                Log.d(TAG, "Writing key " + key);
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                // Text parts carry only the map key as the field name and no file name.
                dos.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
                dos.writeBytes("Content-Type: text/plain" + lineEnd);
                dos.writeBytes(lineEnd);
                // Sent as UTF-8, so accented and non-Latin text reaches the server whole.
                dos.write(value.getBytes("UTF-8"));
                dos.writeBytes(lineEnd);
            }

            // send multipart form data necesssary after file data...
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // getResponseCode sends the request and waits for the status; anything other than 200
            // throws into the catch, so run returns null.
            if(200 != conn.getResponseCode()){
                throw new Exception("Failed to upload code:" + conn.getResponseCode() + " " + conn.getResponseMessage());
            }

            String responseString = readResponse(conn);

            Log.d(TAG, "post poll result is: " + responseString);

            // nextValue parses the first JSON value; if the reply is an array or not JSON at all,
            // the cast or the parse throws and run returns null.
            return (JSONObject) new JSONTokener(responseString).nextValue();

        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            // If getOutputStream failed, dos is still null here; the empty catch swallows that
            // error, and the connection below is still disconnected.
            try {
                dos.flush();
                dos.close();
            } catch (Exception ex) {}

            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
