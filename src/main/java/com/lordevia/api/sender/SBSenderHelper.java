/*
 * Wraps a native-backed SBSender so an app can fetch its list of sender items from a web API and
 * play messages as audio. The three-argument constructor stores the context, callback and remote
 * config. Init then creates the sender and asks for microphone access if needed. reInit makes this
 * helper the sender's listener and starts a background POST whose parsed items reach
 * getDataSender. The Play family forwards to the sender, start and end events return through
 * SBSender.Listener as onStartPlay and onStopPlay, and authenticationTask posts an API-key request
 * whose outcome arrives through onAuthorised.
 */
package com.lordevia.api.sender;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.lordevia.wrapper.SBLogHelper;
import com.lordevia.wrapper.SBRemoteConfig;
import com.lordevia.wrapper.SBSenderAuthRequest;
import com.lordevia.wrapper.SBSenderAuthResponse;
import com.lordevia.wrapper.SBSenderRequest;
import com.lordevia.wrapper.SBSenderResponse;
import com.lordevia.wrapper.SenderItem;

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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SBSenderHelper implements SBSender.Listener {
    private static final String TAG = "SBAPISender";

    private SBSender mSBSender;

    /**
     * Set by the three-argument constructor, so it points at the most recently built helper; the
     * no-argument constructor leaves it unchanged.
     */
    public static SBSenderHelper instance;


    /**
     * Static and shared by every helper: the three-argument constructor overwrites it, and both
     * the list and the broadcast requests append their path to whatever value it holds when they
     * start.
     */
    public static String mBaseUrl = "https://development.sender-api.example/api/v1/message";
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    /**
     * Inner helper that carries the sender and context for the list download; SetCompanyId fills
     * its fields before each request.
     */
    private Encoding mEncoding = new Encoding();
    /**
     * Defaults to 0.7 until setConstantVolume replaces it.
     */
    private float constantVolume = 0.7f;

    public void enableConstantVolume(boolean isConstantVolumeEnabled) {
        this.useConstantVolume = isConstantVolumeEnabled;
    }

    static {
        // Loads the native library when the class is first initialised, before any constructor
        // runs; if it cannot be found, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("AVsonicboom");
    }
    /**
     * The boxed Float is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setConstantVolume(Float vol) {
        constantVolume = vol;
    }

    public float getConstantVolume() {
        return this.constantVolume;
    }


    private String mcompanyId;
    private int lastVolume = 0;
    private boolean useConstantVolume = false;
    public Context _context;

    private SBRemoteConfig remoteConfig = null;

    /**
     * Use this constructor for normal work: Init reads remoteConfig and the callbacks use
     * senderCallBack, and only this constructor sets them.
     */
    public SBSenderHelper(Context context, SBAPISenderCallBack callBack, SBRemoteConfig remoteConfig) {
        this._context = context;
        this.senderCallBack = callBack;

        instance = this;
        this.remoteConfig = remoteConfig;
        mBaseUrl = "https://my.sender-api.example/api/v1/message";
    }

    /**
     * TedPermission shows a microphone rationale, requests both permissions and reports through
     * the listener; both branches end in reInit whenever the microphone is granted, so the sender
     * starts even if storage is refused.
     */
    private void getPermission() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                reInit();
                Toast.makeText(_context, "Permission Granted", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                Toast.makeText(_context, "Permission Denied\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
                // the microphone alone is enough to go on
                if (isRecordAudioAllowed()) reInit();
            }

        };

        TedPermission.with(_context)
                .setPermissionListener(permissionlistener)
                .setRationaleTitle("Permission required")
                .setRationaleMessage("we need permission for Microphone")
                .setDeniedTitle("Permission denied")
                .setDeniedMessage("If you reject permission,you can not use this service\n\nPlease turn on permissions at [Setting] > [Permission]")
                .setGotoSettingButtonText("bla bla")
                .setPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();
    }

    private boolean isRecordAudioAllowed() {


        int result = ContextCompat.checkSelfPermission(_context, Manifest.permission.RECORD_AUDIO);

        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Must run before any Play, Stop or Uninit call, since mSBSender is only created here. The
     * init code is read before the permission check so that reInit, which may run later from a
     * permission callback, finds mcompanyId set.
     */
    public void Init() {
        mSBSender = new SBSender();

        mcompanyId = remoteConfig.getInitCode(_context);

        // Only RECORD_AUDIO is checked here. getPermission requests WRITE_EXTERNAL_STORAGE as well,
        // and reInit runs once the user grants the microphone.
        if (!isRecordAudioAllowed()) {
            getPermission();
        } else {
            reInit();
        }

    }

    /**
     * Makes this helper the sender's listener, clears the received flag and starts the item list
     * download; it can run from Init or from either permission callback.
     */
    private void reInit() {
        mSBSender.init(_context);
        mSBSender.setListener(this);
        isMessageReceived = false;
        SetCompanyId(mcompanyId);
    }

    public void SetCompanyId(String companyId) {


        mEncoding.sbSender = mSBSender;
        mEncoding.context = _context;
        // Posts to mBaseUrl + "/list". The user is the fixed "USER DEFAULT", the branch is "1",
        // and the app id fills the messageId slot. The companyId argument is not used; the company
        // id comes from remoteConfig.
        mEncoding.DlTask(SBSenderHelper.mBaseUrl + "/list", remoteConfig.getCompanyId(), "USER DEFAULT", "1", remoteConfig.getAppId());
    }

    /**
     * Calls straight through with no guard, so it needs Init to have run.
     */
    public void Uninit() {
        mSBSender.uninit();
    }


    public class Encoding {
        public Context context;
        public String thisContentAsString;
        public SBSender sbSender;
        public JSONArray jsonArray;

        /**
         * Starts a new AsyncTask on each call, with the url as its only execute argument; the
         * result arrives on the main thread in onPostExecute.
         */
        public void DlTask(String baseurl, String companyCode, String userId, String branchId, String messageId) {
            new DownloadTask(companyCode, userId, branchId, messageId).execute(baseurl);
        }

        private class DownloadTask extends AsyncTask<String, Void, SBSenderResponse> {
            String companyId, userId, branchId, messageId;

            SBSenderRequest sbSenderRequest;

            String returnMessage;

            public DownloadTask(String companyId, String userId, String branchId, String messageId) {
                this.companyId = companyId;
                this.userId = userId;
                this.branchId = branchId;
                this.messageId = messageId;
            }

            @Override
            protected SBSenderResponse doInBackground(String... urls) {

                // If building the request fails, the exception is printed, sbSenderRequest stays
                // null and the download below still runs.
                try {
                    sbSenderRequest = new SBSenderRequest(companyId, userId, branchId, messageId);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // urls comes from the execute() call: urls[0] is the url.
                try {
                    // An IOException from the connection or stream becomes a null result, which
                    // onPostExecute receives.
                    return downloadContent(urls[0], sbSenderRequest);
                } catch (IOException e) {
                    return null;
                }
            }


            // onPostExecute hands the received items to the callback.
            @Override
            protected void onPostExecute(SBSenderResponse sbSenderResponse) {

                try {
                    isMessageReceived = true;
                    // A null response, from a failed download or a null body, makes getItemList
                    // throw; the catch stops it, so the callback is not called, though
                    // isMessageReceived is already true.
                    senderCallBack.getDataSender(sbSenderResponse.getItemList());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }


        /**
         * Serialises the request to JSON, POSTs it as the UTF-8 body and parses the reply into an
         * SBSenderResponse. Connection failures propagate as IOException, while a failure reading
         * the body gives a null string, which Gson turns into a null response.
         */
        private SBSenderResponse downloadContent(String myurl, SBSenderRequest sbSenderRequest) throws IOException {
            InputStream is = null;

            String contentAsString = "";
            StringBuilder sb = new StringBuilder();
            this.thisContentAsString = "";

            String postData = new Gson().toJson(sbSenderRequest, SBSenderRequest.class);

            SBSenderResponse sbSenderResponse = new SBSenderResponse();

            try {
                URL url = new URL(myurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The read timeout of 1,800,000 ms is 30 minutes and the connect timeout of
                // 120,000 ms is 2 minutes, so a stalled server can hold this background thread for
                // a long time.
                conn.setReadTimeout(1800000 /* milliseconds */);
                conn.setConnectTimeout(120000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(postData);

                writer.flush();
                writer.close();
                out.close();

                conn.connect();

                // Waits for the reply status. The code is not checked, but HttpURLConnection
                // throws from getInputStream for status 400 and above, which lands in the catch
                // below.
                conn.getResponseCode();

                try {
                    is = conn.getInputStream();

                    // readLine strips line breaks, so the lines are joined with nothing between
                    // them; JSON still parses because line breaks there are only whitespace. With
                    // no charset given, the reader uses the platform default, which is UTF-8 on
                    // Android.
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String inputLine = "";
                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine);
                    }

                    contentAsString = sb.toString();

                } catch (Exception e) {
                    Log.i("ERR", "Error reading InputStream");
                    contentAsString = null;
                }

                try {
                    sbSenderResponse = new Gson().fromJson(contentAsString, SBSenderResponse.class);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Makes sure that the InputStream is closed after the app is
                // finished using it.
            } finally {
                // Only the response stream is closed here; the request streams were closed right
                // after writing.
                if (is != null) {
                    is.close();
                }
            }
            return sbSenderResponse;
        }

        // Reads an InputStream and converts it to a String.
        public String convertInputStreamToString(InputStream stream, int length) throws IOException, UnsupportedEncodingException {
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[length];
            int total = 0;
            int read;
            while (total < length && (read = reader.read(buffer, total, length - total)) != -1) {
                total += read;
            }
            return new String(buffer, 0, total);
        }

    }




    private SBAPISenderCallBack senderCallBack;
    private boolean isMessageReceived = false;









    /**
     * Each Play variant catches Throwable and drops it, so a call made before Init, or one the
     * sender rejects, returns quietly with no callback.
     */
    public void Play(String comp, String branch, int messageT, String messageId, String validFrom, String validTo, String messageTitle, int band) {

        try {
            SBLogHelper.d("sonicboom", "Play");
            mSBSender.play(comp, branch, messageT, false, 2000, messageId, validFrom, validTo, messageTitle, band);
        } catch (Throwable throwable) {
        }
    }

    public void Play(String comp, String branch, int messageT, int partnerId, int messageMultiplier, int messageNum, int partNum, int totalParts, int band) {

        try {
            SBLogHelper.d("sonicboom", "Play");
            mSBSender.play(comp, branch, messageT, partnerId, messageMultiplier, messageNum, partNum, totalParts, false, 2000, band);
        } catch (Throwable throwable) {
        }
    }

    /**
     * Same pattern as Play: logs, forwards arr and taLen unchanged to the sender and discards any
     * error.
     */
    public void playText(String comp, String branch, int messageT, int partnerId, int[] arr, int taLen, int partNum, int indexTotal, int band) {

        try {
            SBLogHelper.d("sonicboom", "PlayText");
            mSBSender.playText(comp, branch, messageT, partnerId, arr, taLen, partNum, indexTotal, false, 2000, band);

        } catch (Throwable throwable) {
        }
    }


    /**
     * Logs under the PlayText tag, as playText does; any error is dropped in the same way.
     */
    public void playMixed(String comp, String branch, int messageT, int partnerId, int[] arr, int taLen, int messageNumber, int band) {

        try {
            SBLogHelper.d("sonicboom", "PlayText");
            mSBSender.playMixed(comp, branch, messageT, partnerId, arr, taLen, messageNumber, false, 2000, band);

        } catch (Throwable throwable) {
        }
    }

    /**
     * The caller passes messageNumber before the date parts, but the sender receives date, month
     * and year first and messageNumber after them.
     */
    public void playWithExpiration(String comp, String branch,
                                   int messageT, int partnerId, int messageMultiplier,
                                   int messageNumber, int date, int month, int year,
                                   int band) {
        try {
            SBLogHelper.d("sonicboom", "Play");
            mSBSender.playWithExpiration(comp, branch, messageT, partnerId, messageMultiplier,
                    date, month, year, messageNumber, false, 2000, band);
        } catch (Throwable throwable) {
        }
    }

    public void Play(String comp, String branch, String msg, String messageId, int band) {


        try {

            // For example, "é" gives a taLen of 1 with the single entry 233 under a small table,
            // but a taLen of 2 with entries -61 and -87 otherwise.
            byte[] sb = msg.getBytes("UTF8");
            // Small encoder tables take characters, larger ones the raw UTF-8 bytes.
            int maxEncoderIndex = mSBSender.getMaxEncoderIndex();
            int taLen = maxEncoderIndex < 0xff ? msg.length() : sb.length;
            int[] arr = new int[taLen];

            for (int i = 0; i < taLen; i++) {
                // Below an encoder index of 0xff a slot takes a char code, otherwise it takes a
                // raw UTF-8 byte. Java bytes are signed, so bytes from 0x80 upward arrive as
                // negative values (0xC3 becomes -61).
                if (maxEncoderIndex < 0xff) {
                    arr[i] = msg.charAt(i);
                } else {
                    arr[i] = sb[i];
                }
            }

            // arr holds taLen entries, one per char or per UTF-8 byte of msg.
            mSBSender.play(comp, branch, arr, taLen, false, 2000, messageId, band);

        } catch (Throwable throwable) {
        }

    }

    /**
     * Unlike Play, there is no catch here, so calling before Init throws NullPointerException.
     */
    public void Stop() {
        mSBSender.stop();
    }




    /**
     * Called by SBSender once reInit has registered this helper; senderCallBack must be set, and
     * only the three-argument constructor sets it.
     */
    @Override
    public void onSBSenderStart() {
        senderCallBack.onStartPlay();
        SBLogHelper.d(TAG, "start play");
    }

    @Override
    public void onSBSenderEnd() {
        senderCallBack.onStopPlay();
        SBLogHelper.d(TAG, "stop play");
    }

    public SBSenderHelper() {

    }



    /**
     * Builds a request that carries the app's API key, POSTs it in the same way as the list
     * download and maps the reply to onAuthorised on the main thread.
     */
    public class AuthTask extends AsyncTask<String, Void, SBSenderAuthResponse> {
        String companyId, userId, branchId, messageId;

        SBSenderAuthRequest sbSenderAuthRequest;

        String returnMessage;

        public AuthTask(String companyId, String userId, String branchId, String messageId) {
            this.companyId = companyId;
            this.userId = userId;
            this.branchId = branchId;
            this.messageId = messageId;
        }

        @Override
        protected SBSenderAuthResponse doInBackground(String... urls) {

            try {
                ApplicationInfo ai = null;
                try {
                    ai = _context.getPackageManager().getApplicationInfo(_context.getPackageName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // The app manifest must declare a meta-data entry named SonicboomApiKey. Without it
                // the request is not made, and the caller hears that it is not authorised.
                if (ai == null || ai.metaData == null || ai.metaData.get("SonicboomApiKey") == null) {
                    return null;
                }
                String apiKey = ai.metaData.get("SonicboomApiKey").toString();


                // A crypto or IO failure here is printed and leaves sbSenderAuthRequest null, and
                // the POST below still runs.
                sbSenderAuthRequest = new SBSenderAuthRequest(companyId, userId, branchId, messageId, apiKey);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // urls comes from the execute() call: urls[0] is the url.
            InputStream is = null;

            StringBuilder sb = new StringBuilder();
            String contentAsString = "";

            String postData = new Gson().toJson(sbSenderAuthRequest, SBSenderAuthRequest.class);

            SBSenderAuthResponse sbSenderAuthResponse = new SBSenderAuthResponse();

            // Unlike downloadContent, every exception in this block, connection failures included,
            // yields a null result, which onPostExecute reports as not authorised.
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(1800000 /* milliseconds */);
                conn.setConnectTimeout(120000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(postData);

                writer.flush();
                writer.close();
                out.close();

                conn.connect();

                conn.getResponseCode();

                try {
                    is = conn.getInputStream();

                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String inputLine = "";
                    while ((inputLine = br.readLine()) != null) {
                        sb.append(inputLine);
                    }

                    contentAsString = sb.toString();

                } catch (Exception e) {
                    Log.i("ERR", "Error reading InputStream");
                    contentAsString = null;
                }

                try {
                    sbSenderAuthResponse = new Gson().fromJson(contentAsString, SBSenderAuthResponse.class);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Makes sure that the InputStream is closed after the app is
                // finished using it.

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sbSenderAuthResponse;
        }

        // onPostExecute reports the authorisation result to the callback.
        @Override
        protected void onPostExecute(SBSenderAuthResponse sbSenderAuthResponse) {

            try {
                // Authorised only when status is exactly the string "1"; any other status or a
                // null response gives false with a null id and OTP. A null status makes equals
                // throw, the catch takes it, and no callback is made.
                if (sbSenderAuthResponse != null && sbSenderAuthResponse.getStatus().equals("1")) {
                    senderCallBack.onAuthorised(true, messageId, sbSenderAuthResponse.getOtp());
                } else {
                    senderCallBack.onAuthorised(false, null, null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }


    }

    /**
     * Fire-and-forget: the result returns only through onAuthorised, and the url uses mBaseUrl as
     * it stands at the time of this call.
     */
    public void authenticationTask(String companyId, String userId, String branchId, String messageId) {
        AuthTask aTask = new AuthTask(companyId, userId, branchId, messageId);
        aTask.execute(SBSenderHelper.mBaseUrl + "/broadcast");
    }

    /**
     * getDataSender and onAuthorised are called on the main thread from onPostExecute; onStartPlay
     * and onStopPlay come from the sender's listener events.
     */
    public interface SBAPISenderCallBack {
        void onStartPlay();
        void onStopPlay();
        void onAuthorised(Boolean status, String messageId,String otp);
        void getDataSender(List<SenderItem> items);
    }

}
