/*
 * Fetches message data in the background through WorkManager and hands it to the host app as
 * package-scoped broadcasts. The static get*Data helpers enqueue one-time requests that need a
 * connected network, storing a work type and its parameters in input Data; doWork reads them,
 * posts the matching AsyncTask to the main thread after 2000 ms and blocks until it finishes. Text
 * and online-message work download JSON, broadcast title, body and image URL, then enqueue image
 * work, which downloads the bitmap and broadcasts it Base64-encoded. Broadcasts go through the
 * static context of SBAPIReceiverService, and a result equal to DOWNLOAD_FAILED makes WorkManager
 * retry.
 */
package com.lordevia.api.receiver;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.sb.sonicboomlibrary.R;
import com.lordevia.api.SBConstants;
import com.lordevia.api.SBUtils;
import com.lordevia.wrapper.SBDataRequest;
import com.lordevia.wrapper.SBDataResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SBDownloadWorker extends Worker {
    /**
     * Keys of the worker's input Data; the enqueueing helpers and doWork must use the same key for
     * each value.
     */
    protected static final String KEY_URL = "url";
    protected static final String KEY_WORK_TYPE = "type";
    protected static final String KEY_SHORT = "short";
    protected static final String KEY_LONG = "long";
    protected static final String KEY_COMP = "comp";
    protected static final String KEY_USERID = "uid";
    protected static final String KEY_MSG_ID = "mnum";
    protected static final String KEY_SENDER_ID = "sid";
    protected static final String KEY_ACTION_URL = "action";
    private static final String KEY_SECRET = "secret";

    /**
     * Endpoint that online-message work posts its JSON request to.
     */
    protected static String URL_GET_TEXT = "https://api.messaging.example/API/v1/message/online";

    /**
     * Work type codes stored under KEY_WORK_TYPE; doWork picks the task by them, and any other
     * value, including the 0 that getInt returns for a missing key, matches none of its branches.
     */
    protected static int WORK_TYPE_TEXT_MESSAGE = 1;
    protected static int WORK_TYPE_ONLINE_MESSAGE = 3;
    protected static int WORK_TYPE_IMAGE_MESSAGE = 2;

    /**
     * Failure sentinel: the text tasks return this exact string on error and doWork compares the
     * task result against it with equals to choose a retry.
     */
    private static final String DOWNLOAD_FAILED = "Unable to retrieve data. URL may be invalid.";

    /**
     * Assigned on the main thread inside the posted runnable and read on the worker thread after
     * start.get(); FutureTask.get makes the assignment done in run visible to the reader.
     */
    private AsyncTask<String, Void, ?> task;

    public SBDownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        int workType = getInputData().getInt(KEY_WORK_TYPE, 0);

        final String url = getInputData().getString(KEY_URL);
        final String shortMessage = getInputData().getString(KEY_SHORT);
        final String longMessage = getInputData().getString(KEY_LONG);
        final String actionUrl = getInputData().getString(KEY_ACTION_URL);

        // the AsyncTasks are started on the main thread
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = null;
        if (workType == WORK_TYPE_TEXT_MESSAGE) {
            myRunnable = new Runnable() {
                @Override
                public void run() {
                    // execute is called from a runnable on the main looper because AsyncTask must
                    // be started on the main thread.
                    task = new DownloadTask().execute(url);
                }
            };
        } else if (workType == WORK_TYPE_IMAGE_MESSAGE) {
            myRunnable = new Runnable() {
                @Override
                public void run() {
                    DownloadImageTask downloader = new DownloadImageTask(shortMessage, longMessage, actionUrl);
                    task = downloader.execute(url);
                }
            };
        } else if (workType == WORK_TYPE_ONLINE_MESSAGE) {
            // Read only for online-message work, since only getOnlineMessageData stores these
            // keys.
            final String companyId = getInputData().getString(KEY_COMP);
            final String userId = getInputData().getString(KEY_USERID);
            final String messageId = getInputData().getString(KEY_MSG_ID);
            final String senderId = getInputData().getString(KEY_SENDER_ID);
            final String secret = getInputData().getString(KEY_SECRET);

            myRunnable = new Runnable() {
                @Override
                public void run() {
                    OnlineMessageTask onlineMessageTask = new OnlineMessageTask(companyId, messageId, senderId, userId, secret);
                    task = onlineMessageTask.execute();
                }
            };
        }

        // Wrapping the runnable in a FutureTask lets this worker thread wait: it is posted with a
        // 2000 ms delay, and start.get() returns once run has executed on the main thread and task
        // has been assigned.
        FutureTask<Void> start = new FutureTask<>(myRunnable, null);
        mainHandler.postDelayed(start, 2000);
        // task.get() then waits for doInBackground to return; an image task yields a Bitmap, which
        // never equals the string, so finished image work always counts as success.
        try {
            start.get();
            // a download that the network failed is tried again
            return DOWNLOAD_FAILED.equals(task.get()) ? Result.retry() : Result.success();
        } catch (InterruptedException | ExecutionException e) {
            // An interrupt while waiting, or an exception thrown by run or by the task, ends the
            // work as failed without a retry.
            return Result.failure();
        }
    }

    /**
     * Builds the request from the five ids and posts it; the two security exceptions can only come
     * from the SBDataRequest constructor, and like an IOException they become DOWNLOAD_FAILED, so
     * doWork retries for all three.
     */
    private class OnlineMessageTask extends AsyncTask<String, Void, String> {

        String companyId;
        String messageId;
        String senderId;
        String secret;

        String userId;

        protected OnlineMessageTask(String companyId, String messageId, String senderId, String userId, String secret) {
            this.companyId = companyId;
            this.messageId = messageId;
            this.senderId = senderId;
            this.userId = userId;
            this.secret = secret;
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                SBDataRequest sbDataRequest = new SBDataRequest(companyId, messageId, senderId, userId, secret);
                return downloadOnlineMessage(sbDataRequest);
            } catch (IOException e) {
                return DOWNLOAD_FAILED;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return DOWNLOAD_FAILED;
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                return DOWNLOAD_FAILED;
            }
        }
    }

    /**
     * Runs downloadContent on the background thread for the single URL passed to execute.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        String returnMessage;

        @Override
        protected String doInBackground(String... urls) {
            // urls comes from the execute() call: urls[0] is the url.
            try {
                return downloadContent(urls[0]);
            } catch (IOException e) {
                return DOWNLOAD_FAILED;
            }
        }
    }

    // Given a URL, establishes an HttpUrlConnection, parses the first
    // message of the returned JSON array, broadcasts it and queues its image.
    private String downloadContent(String myurl) throws IOException {
        InputStream is = null;
        // At most 10000 characters of the response are read; anything longer is cut off and then
        // fails to parse as a JSON array below.
        int length = 10000;
        String contentAsString = "";
        String thisContentAsString = "";
        try {
            Log.d("bbbtext url ", myurl + "");
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Read timeout 1800000 ms is 30 minutes; connect timeout 120000 ms is 2 minutes.
            conn.setReadTimeout(1800000 /*milliseconds*/);
            conn.setConnectTimeout(120000 /* milliseconds */);
            // POST with output enabled, but no body is written here.
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.connect();
            // getResponseCode sends the request and reads the status; the value is ignored, but
            // for an error status getInputStream throws IOException, which DownloadTask turns into
            // DOWNLOAD_FAILED and so a retry.
            conn.getResponseCode();

            // Convert the InputStream into a string
            is = conn.getInputStream();
            thisContentAsString = convertInputStreamToString(is, length);

            try {
                JSONArray jsonArray = new JSONArray(thisContentAsString);

                // Only the first element is used; an empty array, a missing key or a non-JSON body
                // throws and lands in the catch below.
                JSONObject obj = jsonArray.getJSONObject(0);
                String titleMessage = obj.getString("msg_short_message");
                String bodyMessage = obj.getString("msg_full_message");
                String extraData = obj.getString("msg_extra_data");
                String imageUrl = obj.getString("msg_image_url");

                Log.i("worker titleMessage ", titleMessage + "");
                Log.i("worker bodyMessage ", bodyMessage + "");
                Log.i("worker extraData ", extraData + "");
                Log.i("worker imageUrl ", imageUrl + "");

                // The text is broadcast first and the image is queued as separate work, so the
                // image arrives in a later broadcast after that work's own 2000 ms start delay.
                broadcastData(1, "", titleMessage, bodyMessage, imageUrl);
                getImageData(titleMessage, bodyMessage, imageUrl, "");
            } catch (Throwable t) {
                // Parse and broadcast errors are only logged, so doWork still reports success and
                // such data is not fetched again.
                Log.e("worker", "Unreadable message data: " + thisContentAsString, t);
            }

        } finally {
            if (is != null) {
                is.close();
            }
        }
        // contentAsString keeps its initial empty value, so the result never equals
        // DOWNLOAD_FAILED; only an IOException thrown above leads to a retry.
        return contentAsString;
    }

    /**
     * Same flow as downloadContent, but the request body is the Gson JSON of sbDataRequest and the
     * reply is parsed as one SBDataResponse object rather than an array.
     */
    private String downloadOnlineMessage(SBDataRequest sbDataRequest) throws IOException {
        InputStream is = null;
        String contentAsString = "";
        StringBuilder sb = new StringBuilder();

        String parameter = new Gson().toJson(sbDataRequest, SBDataRequest.class);
        try {
            Log.d("bbbtext url ", URL_GET_TEXT);
            URL url = new URL(URL_GET_TEXT);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(1800000 /*milliseconds*/);
            conn.setConnectTimeout(120000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Getting the output stream already opens the connection, so the later connect() call
            // has no further effect.
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            writer.write(parameter);
            writer.flush();
            writer.close();
            out.close();
            conn.connect();

            conn.getResponseCode();

            try {
                is = conn.getInputStream();

                // Lines are joined without separators, which JSON parsing does not need.
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String inputLine = "";
                while ((inputLine = br.readLine()) != null) {
                    sb.append(inputLine);
                }
                contentAsString = sb.toString();
            } catch (Exception e) {
                Log.i("ERR", "Error reading InputStream");
                // On a read error the content becomes null; Gson returns null for null input, so
                // the getter call below throws and is logged instead of broadcasting.
                contentAsString = null;
            }

            try {
                Gson gson = new Gson();
                SBDataResponse sbDataResponse = gson.fromJson(contentAsString, SBDataResponse.class);

                String titleMessage = sbDataResponse.getShortMessage();
                String bodyMessage = sbDataResponse.getFullMessage();
                String imageUrl = sbDataResponse.getImageUrl();

                Log.i("RESP titleMessage ", titleMessage + "");
                Log.i("RESP bodyMessage ", bodyMessage + "");
                Log.i("RESP imageUrl ", imageUrl + "");

                broadcastData(1, "", titleMessage, bodyMessage, imageUrl);
                getImageData(titleMessage, bodyMessage, imageUrl, "");
            } catch (Throwable t) {
                Log.e("RESP", "Unreadable message data: " + contentAsString, t);
            }

        } finally {
            if (is != null) {
                is.close();
            }
        }
        // The body, or null after a read error, never equals DOWNLOAD_FAILED, so here too only an
        // IOException leads to a retry.
        return contentAsString;
    }

    // Reads up to length characters of an InputStream and converts them to a String.
    protected String convertInputStreamToString(InputStream stream, int length) throws IOException,
            UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[length];
        int total = 0;
        int read;
        // read may return fewer characters than asked, so the loop reads on at offset total until
        // length characters are filled or the stream ends with -1; a 2500-character body arriving
        // as 1000 then 1500 ends with total 2500 and a 2500-character string.
        while (total < length && (read = reader.read(buffer, total, length - total)) != -1) {
            total += read;
        }
        return new String(buffer, 0, total);
    }

    /**
     * Enqueues one text-message download of a fixed test URL under the same network constraint as
     * getTextData.
     */
    protected static void testWorker() {
        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data mData = new Data.Builder()
                .putString(KEY_URL, "http://203.0.113.10/API/v1/partner/message/1/1")
                .putInt(KEY_WORK_TYPE, WORK_TYPE_TEXT_MESSAGE)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(SBDownloadWorker.class)
                .setInputData(mData)
                .setConstraints(myConstraints)
                .build();

        WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }

    /**
     * The request waits in WorkManager until a network connection is available; doWork then runs
     * DownloadTask on url.
     */
    protected static void getTextData(String url) {
        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data mData = new Data.Builder()
                .putString(KEY_URL, url)
                .putInt(KEY_WORK_TYPE, WORK_TYPE_TEXT_MESSAGE)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(SBDownloadWorker.class)
                .setInputData(mData)
                .setConstraints(myConstraints)
                .build();

        WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }

    /**
     * All ids and the secret travel in the input Data; KEY_URL is stored too, though
     * downloadOnlineMessage posts to URL_GET_TEXT itself.
     */
    protected static void getOnlineMessageData(String companyId, String messageId, String senderId, String userId, String secret) {
        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data mData = new Data.Builder()
                .putString(KEY_URL, URL_GET_TEXT)
                .putString(KEY_COMP, companyId)
                .putString(KEY_USERID, userId)
                .putString(KEY_MSG_ID, messageId)
                .putString(KEY_SENDER_ID, senderId)
                .putInt(KEY_WORK_TYPE, WORK_TYPE_ONLINE_MESSAGE)
                .putString(KEY_SECRET, secret)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(SBDownloadWorker.class)
                .setInputData(mData)
                .setConstraints(myConstraints)
                .build();

        WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }

    /**
     * Called by both download methods after the text broadcast, with actionUrl set to ""; imageUrl
     * becomes the URL that DownloadImageTask opens.
     */
    protected static void getImageData(String shortMessage, String longMessage, String imageUrl, String actionUrl) {
        Constraints myConstraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data mData = new Data.Builder()
                .putString(KEY_URL, imageUrl)
                .putInt(KEY_WORK_TYPE, WORK_TYPE_IMAGE_MESSAGE)
                .putString(KEY_SHORT, shortMessage)
                .putString(KEY_LONG, longMessage)
                .putString(KEY_ACTION_URL, actionUrl)
                .build();

        OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(SBDownloadWorker.class)
                .setInputData(mData)
                .setConstraints(myConstraints)
                .build();

        WorkManager.getInstance().enqueue(oneTimeWorkRequest);
    }

    protected void broadcastData(int flagMessage, String rcvMessage, String shortMessage, String longMessage, String imageUrl) {
        // Nulls become "" so every extra is present as a String.
        rcvMessage = rcvMessage == null ? "" : rcvMessage;
        shortMessage = shortMessage == null ? "" : shortMessage;
        longMessage = longMessage == null ? "" : longMessage;
        imageUrl = imageUrl == null ? "" : imageUrl;
        // to broadcast data to Activity that uses the SDK
        Intent intent = new Intent(SBConstants.ACTION_TEXT_MESSAGE);
        intent.putExtra(SBConstants.EXTRA_FLAG_MSG, flagMessage);
        intent.putExtra(SBConstants.EXTRA_RCV_MSG, rcvMessage);
        intent.putExtra(SBConstants.EXTRA_SHORT_MSG, shortMessage);
        intent.putExtra(SBConstants.EXTRA_LONG_MSG, longMessage);
        intent.putExtra(SBConstants.EXTRA_IMG_URL, imageUrl);
        try {
            // setPackage limits delivery to receivers in the package of
            // SBAPIReceiverService.mContext; any exception, including one from a null context, is
            // logged and the broadcast is dropped.
            intent.setPackage(SBAPIReceiverService.mContext.getPackageName());
            SBAPIReceiverService.mContext.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e("Failed Broadcast", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fetches the bitmap in the background and broadcasts it from onPostExecute, which AsyncTask
     * runs on the main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        String shortMessage, longMessage, action;

        protected DownloadImageTask(String shortMessage, String longMessage, String action) {
            this.shortMessage = shortMessage;
            this.longMessage = longMessage;
            this.action = action;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bmp = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                bmp = SBUtils.getImageNotFound(SBAPIReceiverService.parentActivity);
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Intent intent = new Intent(SBConstants.ACTION_IMAGE_MESSAGE);
            // The bitmap travels as a Base64 string made by SBUtils, next to the two texts and the
            // action URL.
            intent.putExtra(SBConstants.EXTRA_IMG_PARCEL, SBUtils.bitmapToBase64(result));
            intent.putExtra(SBConstants.EXTRA_SHORT_MSG, shortMessage);
            intent.putExtra(SBConstants.EXTRA_LONG_MSG, longMessage);
            intent.putExtra(SBConstants.EXTRA_ACTION_URL, action);
            try {
                intent.setPackage(SBAPIReceiverService.mContext.getPackageName());
                SBAPIReceiverService.mContext.sendBroadcast(intent);
            } catch (Exception e) {
                Log.e("Failed Broadcast", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales to fit within maxWidth by maxHeight keeping the aspect ratio; a null image or a
     * non-positive bound yields the bundled notfound drawable. A 400x200 image (ratio 2.0) into
     * 300x300 (ratio 1.0) keeps width 300 and gets height 300 / 2.0 = 150; a 200x400 image (ratio
     * 0.5) gets width 300 * 0.5 = 150 and height 300.
     */
    private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
        if (image == null || maxHeight <= 0 || maxWidth <= 0) {
            return BitmapFactory.decodeResource(SBAPIReceiverService.mContext.getResources(), R.drawable.notfound);
        } else {
            int width = image.getWidth();
            int height = image.getHeight();
            float ratioBitmap = width / (float) height;
            float ratioMax = maxWidth / (float) maxHeight;

            int finalWidth = maxWidth;
            int finalHeight = maxHeight;
            if (ratioMax > ratioBitmap) {
                // The int cast drops the fraction, so a computed width of 33.3 becomes 33.
                finalWidth = (int) (maxHeight * ratioBitmap);
            } else {
                finalHeight = (int) (maxWidth / ratioBitmap);
            }
            image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
            return image;
        }
    }
}
