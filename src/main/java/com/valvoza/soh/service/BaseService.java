/*
 * Gathers shared helpers for the app's HTTP services. Subclasses open connections, build bodies
 * with getPostDataString or multipartRequest, and turn the outcome into a string with
 * readResponse. readResponse maps HTTP status and failures to marker strings instead of throwing,
 * while multipartRequest throws. resourceUrl fills ":name" placeholders in paths. The image and
 * random-string helpers are static and stand alone.
 */
package com.valvoza.soh.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.valvoza.soh.helper.SettingsHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings({"unused", "WeakerAccess"})
public class BaseService {

    // Milliseconds, as taken by setConnectTimeout and setReadTimeout: 300000 ms is five minutes.
    public static int REQUEST_TIMEOUT = 300000;
    public static String TAG = "BaseService";

    public static String kServerBaseAddress = "https://a.service.example";
    public static String kServerBaseAddressB = "https://b.service.example";

    protected Context context;

    // Returns null when the URL is malformed or the connection is not HTTPS, because the failed
    // cast to HttpsURLConnection is caught.
    public HttpsURLConnection getURLConnection(String url) {
        try {
            URL u = new URL(url);
            return (HttpsURLConnection) u.openConnection();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    // On 200 the body lines are joined with the line breaks removed, and an empty body gives "".
    // Other outcomes return markers: 401 gives "AUTHRETRY", any other status such as 404 gives
    // "404 ERROR", and an I/O failure gives "NETERROR". Callers must check for these before
    // treating the result as a body.
    public String readResponse(HttpURLConnection conn) {
        String result = "";
        try {

            int code = conn.getResponseCode();
            Log.d(TAG, "response code: " + code);
            if (code == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));
                String line;
                Log.d(TAG, "service response [" + result + "]");
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
            } else if (code == 401) {
                Log.d(TAG, "AUTHRETRY");
                return "AUTHRETRY";
            } else {
                Log.d(TAG, code + " ERROR");
                return code + " ERROR";
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error reading response from API call");
            ex.printStackTrace();
            return "NETERROR";
        }

        return result;
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    public String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=");
            // values may hold access tokens, so only the key is logged
            Log.d(TAG, entry.getKey() + "=***");
            if (entry.getValue() != null) {
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }

        return result.toString();
    }

    // Sends one file followed by any text fields as multipart/form-data, with the access token as
    // a bearer header. It returns the response body on 200. Any other status, or any failure, is
    // thrown wrapped in a new Exception.
    public String multipartRequest(String urlTo, final Map<String, String> parameters, String filepath, String field, String fileMimeType) throws Exception {
        Log.d(TAG, "request to " + urlTo);

        String HTTP_METHOD_POST = "POST";

        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        FileInputStream fileInputStream = null;
        InputStream inputStream = null;

        // Built from the current time in milliseconds, so the boundary changes with each call.
        String BOUNDARY = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
        String LINE_FEED = "\r\n";

        // The last "/" segment becomes the filename sent to the server; "a/b/photo.jpg" gives
        // "photo.jpg".
        String[] pathParts = filepath.split("/");
        int idx = pathParts.length - 1;

        try {

            Uri uri = Uri.parse(filepath);
            File file = new File(uri.getPath());
            fileInputStream = new FileInputStream(file);
            URL url = new URL(urlTo);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(HTTP_METHOD_POST);
            connection.setRequestProperty("Authorization", "Bearer " + SettingsHelper.accessToken);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            outputStream = new DataOutputStream(connection.getOutputStream());
            outputStream.writeBytes("--" + BOUNDARY + LINE_FEED);
            Log.d(TAG, "W: Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + pathParts[idx] + "\"" + LINE_FEED);
            // writeBytes keeps only the low byte of each char, so field names, filenames and MIME
            // types need to be ASCII; text values are written as UTF-8 further down.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + pathParts[idx] + "\"" + LINE_FEED);
            outputStream.writeBytes("Content-Type: " + fileMimeType + LINE_FEED);
            outputStream.writeBytes("Content-Transfer-Encoding: binary" + LINE_FEED);
            outputStream.writeBytes(LINE_FEED);
            int maxBufferSize = 1024 * 1024;
            // Each chunk is sized from available(), capped at 1024 * 1024 = 1,048,576 bytes, so a
            // 3 MB file goes out in about three passes.
            int bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
            byte[] buffer = new byte[bufferSize];

            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            Log.d(TAG, "read " + bytesRead + " bytes from file on device");
            // Once available() reaches 0, the read asks for 0 bytes and returns 0, which ends the
            // loop; an empty file writes no content.
            while (bytesRead > 0) {

                outputStream.write(buffer, 0, bufferSize);
                bufferSize = Math.min(fileInputStream.available(), maxBufferSize);

                // Read file
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }

            // This CRLF ends the file content before the next boundary, with or without text parts.
            outputStream.writeBytes(LINE_FEED);

            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    String value = parameters.get(key);
                    outputStream.writeBytes("--" + BOUNDARY + LINE_FEED);
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"" + LINE_FEED);
                    outputStream.writeBytes("Content-Type: text/plain" + LINE_FEED);
                    outputStream.writeBytes(LINE_FEED);
                    outputStream.write(value.getBytes("UTF-8"));
                    outputStream.writeBytes(LINE_FEED);
                }
            }

            // The closing boundary ends with "--" to mark the end of the body.
            outputStream.writeBytes("--" + BOUNDARY + "--" + LINE_FEED);

            // getResponseCode sends the request and waits for the status.
            if (200 != connection.getResponseCode()) {
                throw new Exception("Failed to upload code:" + connection.getResponseCode() + " " + connection.getResponseMessage());
            }

            inputStream = connection.getInputStream();

            String result = this.convertStreamToString(inputStream);

            Log.d(TAG, result);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e);
        } finally {
            // Runs on both success and failure, after the body has been read, so the returned
            // string is already complete.
            if (fileInputStream != null) fileInputStream.close();
            if (inputStream != null) inputStream.close();
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (connection != null) connection.disconnect();

        }
    }

    /*
     * Reads the stream line by line into a single string (line breaks dropped)
     * and closes the stream afterwards.
     */
    private String convertStreamToString(InputStream is) {
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    is));
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    // Replaces each ":key" with its value, so "/polls/:id" with {id: "42"} gives "/polls/42".
    // Every occurrence is replaced, including inside longer names: key "id" also turns ":idx" into
    // "42x".
    public String resourceUrl(String resourceUrl, Map<String,String> parameters) {
        String url = resourceUrl;

        for (String key : parameters.keySet()) {
            String value = parameters.get(key);
            url = url.replace(":" + key, value);
        }

        return url;
    }

    // Keeps the aspect ratio and makes the longer side maxSize. A 400×200 image with maxSize 100
    // has factor 2 and becomes 100×50. A 200×400 image becomes 50×100, and a square image goes
    // through the else branch to 100×100. Smaller images are scaled up.
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        double factor = width * 1.0d / height;

        if (factor > 1) {
            // to scale horizontally
            height = (int) (maxSize * 1.0d / factor);
            width = maxSize;
        } else {
            // to scale vertically
            height = maxSize;
            width = (int) (height * 1.0d * factor);
        }

        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    public static String randomString() {
        Random random = new Random();
        StringBuilder randomString = new StringBuilder();
        int letterOffset = 26;
        for (int index = 0; index < 10; ++index) {
            // nextInt(96) gives 0–95, so each character has a code from 26 to 121.
            char character = (char) (random.nextInt(96) + letterOffset);
            randomString.append(character);
        }

        return randomString.toString();
    }



}
