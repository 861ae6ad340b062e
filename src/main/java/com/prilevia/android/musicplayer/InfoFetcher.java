/*
 * Talks to a backend over HTTP for a media app: it reports startup, then fetches lists of allowed
 * file prefixes or names depending on a configured mode, loads a JSON catalog of media items and
 * subtitles, sends an RSA-protected login, and writes, checks or finishes a device UUID. Four of
 * the five constructors start their request at once; the UUID constructor only stores its inputs
 * for later calls to writeUuid, checkUuid or finishUuid. Results land in static lists and fields
 * on MainActivity and in the static lastResponse, lastMessage and connected, shared by every
 * instance, and then a callback or listener is told of success or failure. Volley requests deliver
 * their results on the main thread, while the login runs on its own thread.
 */
package com.prilevia.android.musicplayer;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.core.FetchCallback;
import app.core.ServerListener;
import app.core.UuidCallback;

/**
 * Which fields an instance holds depends on the constructor used: callback is set by the catalog
 * and startup constructors, uuidCallback and the shop, device and account strings by the UUID
 * constructor, and listener by the login constructor.
 */
public class InfoFetcher implements Serializable {
    private String baseUrl;
    /**
     * Every request method passes this to Volley.newRequestQueue; the first constructor leaves it
     * null because it builds its queue from its own argument.
     */
    private Context context;
    /**
     * Set only by the UUID constructor, and sent as the three query parameters of the UUID
     * requests.
     */
    private String shopId, deviceUuid, account;
    private FetchCallback callback;
    private UuidCallback uuidCallback;
    private ServerListener listener;
    private String logTag = "Server";
    /**
     * Shared by all instances: the raw text of the most recent reply, or an error marker or
     * message, overwritten by whichever request completes last; getLastResponse exposes it.
     */
    private static String lastResponse;
    /**
     * Holds the failure text from the USB check and listing paths, either the whole rejected reply
     * or the error message.
     */
    private static String lastMessage;
    /**
     * Set to true only when the startup report succeeds. Network and encoding errors in the
     * startup, USB, listing and catalog paths set it back to false, and so does a rejected startup
     * reply.
     */
    private static boolean connected = false;

    public static String getLastResponse() {
        return lastResponse;
    }

    /**
     * Sends a single GET to url and routes the outcome to listener through parseResponse or
     * handleError; no fields are set, so the instance only carries this one request.
     */
    public InfoFetcher(String url, Context con, ServerListener listener){
        Volley.newRequestQueue(con).add(new StringRequest(url, response -> parseResponse(listener, response), error -> handleError(listener, error)));
    }

    private void handleError(ServerListener listener, VolleyError error) {
        Log.d(logTag, error.getMessage(), error);
        listener.onError(error.getMessage());
    }

    /**
     * Starts loading the catalog at once; token is appended to baseUrl as it is, without URL
     * encoding.
     */
    public InfoFetcher(String baseUrl, String token, Context con, FetchCallback callback) {
        this.baseUrl = baseUrl;
        this.context = con;
        this.callback = callback;
        loadCatalog(baseUrl, token);
    }

    /**
     * Reports startup for the id held in MainActivity.userInfo.userId, which must already be set;
     * on success the chain goes on to the USB or listing check chosen by the settings.
     */
    public InfoFetcher(String baseUrl, String Account, String PWD, Context con, Boolean forced, FetchCallback callback) {
        this.baseUrl = baseUrl;
        this.context = con;
        this.callback = callback;
        reportStartup(MainActivity.userInfo.userId, Account, PWD, forced);
    }

    /**
     * Only stores its inputs; no request is sent until writeUuid, checkUuid or finishUuid is
     * called, and each of those reports back to fetchCallback.
     */
    public InfoFetcher(String baseUrl, String shopId, String deviceUuid, String account, Context context, UuidCallback fetchCallback){
        this.baseUrl = baseUrl;
        this.context = context;
        uuidCallback = fetchCallback;
        this.shopId = shopId;
        this.deviceUuid = deviceUuid;
        this.account = account;
    }

    /**
     * The login starts immediately on a background thread, and listener is later called from that
     * thread, not from the main thread.
     */
    public InfoFetcher(String baseUrl, String lang, String deviceUUID, String deviceName, String type, String sidOrAccount,
                String emailOrPassword, byte[] keyA, String keycodeA, Context context, ServerListener listener) {
        this.baseUrl = baseUrl;
        this.context = context;
        this.listener = listener;
        sendLoginRequest(lang, deviceUUID, deviceName, type, sidOrAccount, emailOrPassword, keyA, keycodeA);
    }

    /**
     * Asks checkUSB.php whether the shop is allowed and, when the first line is Y, fills
     * MainActivity.allowedPrefixes with each trimmed line after it. The list is cleared before the
     * request is queued, so it stays empty until the reply arrives and after any failure.
     */
    private void checkUsb(String shopID) {
        // On Android File.separator is '/', so this joins baseUrl and the script name as a URL
        // path.
        String url = this.baseUrl + File.separator + "checkUSB.php";
        MainActivity.allowedPrefixes.clear();
        RequestQueue queue = Volley.newRequestQueue(this.context);
        try {
            // URLEncoder.encode with "UTF-8" declares UnsupportedEncodingException, an
            // IOException, and that is what the catch below handles; the platform always supports
            // UTF-8.
            String insertAPIUrl = url
                    + "?id="
                    + URLEncoder.encode(shopID, "UTF-8");
            StringRequest stringRequest = new StringRequest(insertAPIUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String responseA) {
                            lastResponse = responseA;
                            // The pattern is a backslash before a newline, which the regex reads
                            // as a literal newline, so this splits on '\n' and leaves any '\r' for
                            // trim. For example "Y\r\nabc\r\n" gives ["Y\r", "abc\r"], then "Y"
                            // and "abc"; split drops the trailing empty piece.
                            String[] data = responseA.split("\\\n");
                            data[0] = data[0].trim();
                            // An empty reply splits into a single empty string, so it fails this
                            // test and goes to onFailure.
                            if (data[0].equals("Y")) {
                                for (int i = 1; i < data.length; i++) {
                                    data[i] = data[i].trim();
                                    MainActivity.allowedPrefixes.add(data[i]);
                                    Log.d(logTag, "_AllowedFileList: (" + i + ")" + data[i]);
                                }
                                callback.onSuccess();
                            } else {
                                // The whole reply, not just its first line, becomes the failure
                                // text.
                                lastMessage = lastResponse;
                                callback.onFailure();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network or HTTP error is recorded with the same N marker used for
                            // rejected replies.
                            lastResponse = "N";
                            connected = false;
                            lastMessage = error.getMessage();
                            Log.e(logTag, lastMessage, error);
                            callback.onFailure();
                        }
                    });
            // The request runs asynchronously, so this method returns before either listener runs.
            queue.add(stringRequest);
        } catch (IOException e) {
            lastResponse = "N";
            lastMessage = "Server error!\n" + e.getMessage();
            connected = false;
            Log.e(logTag, lastMessage, e);
            callback.onFailure();
        }
    }

    /**
     * Does the same check as checkUsb, but puts the account name in the query and sends the
     * password as a POST form field, and fills MainActivity.allowedNames instead. That list is
     * likewise cleared before the request is sent.
     */
    private void checkUsbWithAccount(String shopID, String Account, String PWD) {
        String url = this.baseUrl + File.separator + "checkUSB.php";
        MainActivity.allowedNames.clear();
        RequestQueue queue = Volley.newRequestQueue(this.context);
        try {
            String insertAPIUrl = url
                    + "?id="
                    + URLEncoder.encode(shopID, "UTF-8")
                    + "&account="
                    + URLEncoder.encode(Account, "UTF-8");
            // The password goes in the POST body, out of the URL that servers and proxies log.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, insertAPIUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String responseA) {
                            lastResponse = responseA;
                            String[] data = responseA.split("\\\n");
                            data[0] = data[0].trim();
                            if (data[0].equals("Y")) {
                                for (int i = 1; i < data.length; i++) {
                                    data[i] = data[i].trim();
                                    // Only the first comma-separated field of each line is kept,
                                    // so "abc,2,x" adds "abc"; a line without a comma is added
                                    // whole.
                                    String[] xs = data[i].split(",");
                                    MainActivity.allowedNames.add(xs[0]);
                                    Log.d(logTag, "_AllowedUUIDList: (" + i + ")" + xs[0]);
                                }
                                callback.onSuccess();
                            } else {
                                lastMessage = lastResponse;
                                callback.onFailure();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            lastResponse = "N";
                            connected = false;
                            lastMessage = error.getMessage();
                            Log.e(logTag, lastMessage, error);
                            callback.onFailure();
                        }
                    }) {
                // Volley form-encodes this map as the request body, and that is how the password
                // travels in the POST.
                @Override
                protected Map<String, String> getParams() {
                    return Collections.singletonMap("password", PWD);
                }
            };
            queue.add(stringRequest);
        } catch (IOException e) {
            lastResponse = "N";
            lastMessage = "Server error!\n" + e.getMessage();
            connected = false;
            Log.e(logTag, lastMessage, e);
            callback.onFailure();
        }
    }

    /**
     * Fetches a JSON catalog and rebuilds MainActivity.allowedNames and mediaFiles from it. The
     * nesting runs from Contents to each category's Children as titles, then each title's Children
     * as playable items, then each item's Children as subtitle files.
     */
    private void loadCatalog(String baseUrl, String token) {
        String url = baseUrl + "?token=" + token;
        RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest sr = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        lastResponse = response;
                        // Both lists are cleared only when the reply arrives; if parsing fails
                        // partway, they keep whatever was added before the failure.
                        MainActivity.allowedNames.clear();
                        MainActivity.mediaFiles.clear();
                        JSONObject data;
                        JSONArray categorys, uuids, items, downloads;
                        try {
                            data = new JSONObject(lastResponse);
                            MainActivity.selectedPath = data.getString("ShopID"); // 店鋪識別碼
                            MainActivity.pendingPath = data.getString("Account"); // 商號
                            // APPList is split on ';', and each entry that exactly and
                            // case-sensitively matches one of the ten names in cs sets the
                            // matching blockedApps flag. This method only ever sets those flags to
                            // true, so flags set by earlier catalogs stay set.
                            String apps = data.getString("APPList");
                            if (apps != null) {
                                String[] appn = apps.split(";");
                                if (appn.length > 0) {
                                    String[] cs = {"Skype", "Line", "AnyDesk", "TeamViewer", "WeChat", "Zoom", "Tencent", "DingTalk", "QQ", "GOOGLEMEET"};
                                    for (int i = 0; i < appn.length; i++) {
                                        // The index c in cs selects the switch case, so the order
                                        // of cs and the cases must stay in step; for example
                                        // "Zoom" is cs[5] and sets zoomDetected.
                                        for (int c = 0; c < cs.length; c++) {
                                            if (appn[i].equals(cs[c])) {
                                                switch (c) {
                                                    case 0:
                                                        MainActivity.blockedApps.skypeDetected = true;
                                                        break;
                                                    case 1:
                                                        MainActivity.blockedApps.lineDetected = true;
                                                        break;
                                                    case 2:
                                                        MainActivity.blockedApps.anyDeskDetected = true;
                                                        break;
                                                    case 3:
                                                        MainActivity.blockedApps.teamViewerDetected = true;
                                                        break;
                                                    case 4:
                                                        MainActivity.blockedApps.weChatDetected = true;
                                                        break;
                                                    case 5:
                                                        MainActivity.blockedApps.zoomDetected = true;
                                                        break;
                                                    case 6:
                                                        MainActivity.blockedApps.tencentDetected = true;
                                                        break;
                                                    case 7:
                                                        MainActivity.blockedApps.dingTalkDetected = true;
                                                        break;
                                                    case 8:
                                                        MainActivity.blockedApps.qqDetected = true;
                                                        break;
                                                    case 9:
                                                        MainActivity.blockedApps.googleMeetDetected = true;
                                                        break;
                                                }
                                                // Stops scanning cs after the first match for this
                                                // entry.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            String uuid = data.getString("USBId"); // UUID

                            categorys = data.getJSONArray("Contents");
                            for (int c = 0; c < categorys.length(); c++) {
                                JSONObject cat = categorys.getJSONObject(c);
                                String attr = cat.getString("Attr");
                                String categoryName = cat.getString("Name");
                                uuids = cat.getJSONArray("Children"); // UUIDs

                                for (int u = 0; u < uuids.length(); u++) {
                                    // 取 UUID
                                    JSONObject uid = uuids.getJSONObject(u);
                                    attr = uid.getString("Attr");
                                    String categorySno = uid.getString("Name");
                                    String titleId = uid.getString("Id");  // TitleId

                                    String uuidName = uid.getString("UUid");
                                    MainActivity.allowedNames.add(uuidName);
                                    // coverUrl and coverSize on MainActivity are overwritten for
                                    // each title, so after the loop they hold the last title's
                                    // cover; each item below copies its own title's values before
                                    // the next title replaces them.
                                    MainActivity.coverUrl = uid.getString("CoverURL");
                                    MainActivity.coverSize = Long.parseLong(uid.getString("CoverSize"));

                                    items = uid.getJSONArray("Children");
                                    for (int i = 0; i < items.length(); i++) {
                                        // 取Items (sub items)
                                        JSONObject itemxs = items.getJSONObject(i);
                                        MainActivity.MediaFileInfo info = new MainActivity.MediaFileInfo();
                                        // An item id joins the title id and the item's serial, so
                                        // title Id "T7" with Sno "3" gives "T7-3".
                                        info.id = titleId + "-" + itemxs.getString("Sno");
                                        info.name = itemxs.getString("Name");
                                        info.filePath = itemxs.getString("FileURL");
                                        info.fileSize = Long.parseLong(itemxs.getString("FileSize"));
                                        // Each item carries a second URL and size for the 480
                                        // variant alongside the main file.
                                        info.fileUrl480 = itemxs.getString("FileURL480");
                                        info.fileSize480 = Long.parseLong(itemxs.getString("FileSize480"));
                                        info.coverUrl = MainActivity.coverUrl;  // Cover.Url
                                        info.coverSize = MainActivity.coverSize;
                                        info.titleId = titleId;
                                        info.subtitles = new ArrayList<>();
                                        // SUB ITEM / SUBTITLE
                                        downloads = itemxs.getJSONArray("Children");
                                        // An item with an empty Children array ends up with an
                                        // empty subtitle list, not null.
                                        for (int k = 0; k < downloads.length(); k++) {
                                            JSONObject item = downloads.getJSONObject(k);
                                            MainActivity.SubtitleInfo sinfo = new MainActivity.SubtitleInfo();
                                            sinfo.url = item.getString("FileURL");
                                            sinfo.size = Long.parseLong(item.getString("FileSize"));
                                            info.subtitles.add(sinfo);
                                        }
                                        MainActivity.mediaFiles.add(info);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onFailure();
                            return;
                        }
                        callback.onSuccess();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Here the error message itself is stored in lastResponse, not the N
                        // marker used by the USB paths.
                        lastResponse = error.getMessage();
                        connected = false;
                        Log.d(logTag, lastResponse, error);
                        callback.onFailure();
                    }
                });
        queue.add(sr);
    }

    /**
     * Works like checkUsb against getListing.php, but reads lines only up to one equal to --
     * download --. This method adds to allowedPrefixes without clearing it first, so entries from
     * earlier calls remain.
     */
    private void getListing(String shopID, String Account, String PWD) {
        String url = this.baseUrl + File.separator + "getListing.php";
        RequestQueue queue = Volley.newRequestQueue(this.context);
        try {
            String insertAPIUrl = url
                    + "?id="
                    + URLEncoder.encode(shopID, "UTF-8");
            StringRequest stringRequest = new StringRequest(insertAPIUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String responseA) {
                            lastResponse = responseA;
                            String[] data = responseA.split("\\\n");
                            data[0] = data[0].trim();
                            if (data[0].equals("Y")) {
                                for (int i = 1; i < data.length; i++) {
                                    data[i] = data[i].trim();
                                    // The marker line and everything after it are ignored; for
                                    // "Y\na\n-- download --\nb" only "a" is added.
                                    if (data[i].equals("-- download --")) {
                                        break;
                                    }
                                    MainActivity.allowedPrefixes.add(data[i]);
                                    Log.d(logTag, "_AllowedFileList: (" + i + ")" + data[i]);
                                }
                                callback.onSuccess();
                            } else {
                                lastMessage = lastResponse;
                                callback.onFailure();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            lastResponse = "N";
                            connected = false;
                            lastMessage = error.getMessage();
                            Log.e(logTag, lastMessage, error);
                            callback.onFailure();
                        }
                    });
            queue.add(stringRequest);
        } catch (IOException e) {
            lastResponse = "N";
            lastMessage = "Server error!\n" + e.getMessage();
            connected = false;
            Log.e(logTag, lastMessage, e);
            callback.onFailure();
        }
    }

    /**
     * Posts a hand-built form body with HttpURLConnection on a new thread, encrypting the secret
     * field with the RSA public key in keyA. With type "Account" the password is encrypted and the
     * account is sent as plain text; with any other type the sid is encrypted and the email is
     * sent as plain text.
     */
    private void sendLoginRequest(String lang, String deviceUUID, String deviceName, String type, String sidOrAccount,
                                  String emailOrPassword, byte[] keyA, String keycodeA) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Here baseUrl is the full login endpoint, and no script name is appended.
                    URL url = new URL(InfoFetcher.this.baseUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // writeBytes keeps only the low byte of each char, which is enough because
                    // every value has been URL-encoded to ASCII first.
                    DataOutputStream printout = new DataOutputStream(conn.getOutputStream());
                    StringBuilder sb = new StringBuilder();
                    // Fields are written in a fixed order: OS, Lang, deviceUUID, deviceName, type,
                    // then the two credentials, then keycode.
                    sb.append("OS=" + URLEncoder.encode("Android", "UTF-8") + "&");
                    sb.append("Lang=" + URLEncoder.encode(lang, "UTF-8") + "&");
                    sb.append("deviceUUID=" + URLEncoder.encode(deviceUUID, "UTF-8") + "&");
                    sb.append("deviceName=" + URLEncoder.encode(deviceName, "UTF-8") + "&");
                    sb.append("type=" + URLEncoder.encode(type, "UTF-8") + "&");
                    if (type.equals("Account")) {
                        sb.append("Account=" + URLEncoder.encode(sidOrAccount, "UTF-8") + "&");
                        // encryptRsa returns Base64 text as bytes, which is turned back into a
                        // String and URL-encoded, so '+', '/' and '=' become %2B, %2F and %3D.
                        sb.append("Password=" + URLEncoder.encode(new String(encryptRsa(emailOrPassword.getBytes(), keyA)), "UTF-8"));
                    } else {
                        sb.append("sid=" + URLEncoder.encode(new String(encryptRsa(sidOrAccount.getBytes(), keyA)), "UTF-8") + "&");
                        sb.append("email=" + URLEncoder.encode(emailOrPassword, "UTF-8"));
                    }
                    sb.append("&");
                    // The body ends with a trailing '&', as in ...&keycode=K&.
                    sb.append("keycode=" + URLEncoder.encode(keycodeA, "UTF-8") + "&");
                    printout.writeBytes(sb.toString());
                    printout.flush();
                    printout.close();
                    // getInputStream throws IOException for HTTP error statuses, so those reach
                    // the catch and call onError with the exception text.
                    InputStream inputStream = conn.getInputStream();
                    String line = "";
                    int responseCode = conn.getResponseCode();
                    if (inputStream != null) {
                        String result = "";
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                        while ((line = bufferedReader.readLine()) != null)
                            result += line + "\n";
                        // Any reply that begins with N counts as a rejection; either way the
                        // listener gets the full text, with every line ending in '\n'.
                        if (!result.startsWith("N")) {
                            listener.onSuccess(result);
                        } else {
                            listener.onError(result);
                        }
                    } else {
                        listener.onError(line);
                    }
                } catch (Exception e) {
                    listener.onError(e.getLocalizedMessage());
                }
            }
        });
        thread.start();
    }

    /**
     * Posts a startup record to startup.php, with the id, time and account in the query and the
     * password in the body. On success it branches on MainActivity.settings.usbVersion into one of
     * the follow-up checks, whose own callbacks finish the job.
     */
    private void reportStartup(final String shopID, final String Account, final String PWD, final Boolean forced) {
        final String url = this.baseUrl + File.separator + "startup.php";
        RequestQueue queue = Volley.newRequestQueue(this.context);
        // The pattern mixes 24-hour HH with the a AM/PM marker and uses the default locale, so the
        // marker text follows the device language.
        SimpleDateFormat msdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss a");
        // The time is taken when the request is built, not when it is sent.
        final String _Datetime = msdf.format(new Date(System.currentTimeMillis()));
        try {
            String insertAPIUrl = url
                    + "?id="
                    + URLEncoder.encode(shopID, "UTF-8")
                    + "&startuptime="
                    + URLEncoder.encode(_Datetime, "UTF-8")
                    + "&account="
                    + URLEncoder.encode(Account, "UTF-8");
            // The password goes in the POST body, out of the URL that servers and proxies log.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, insertAPIUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String responseA) {
                            lastResponse = responseA;
                            String[] xs = responseA.split("\\\n");
                            xs[0] = xs[0].trim();
                            // endsWith lets the first line carry text before the success message;
                            // any other first line is a failure.
                            if (xs[0].endsWith("Connect server ok!")) {
                                connected = true;
                                // Values 4 and 5 run checkUsb, 6 and 7 run checkUsbWithAccount,
                                // and 8 and 12 run getListing, each of which calls callback
                                // itself. A value outside the listed cases matches none of them,
                                // so no callback is called.
                                switch (MainActivity.settings.usbVersion) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 9:
                                    case 10:
                                    case 11:
                                        // no USB check in these modes: the connection is the result
                                        callback.onSuccess();
                                        break;
                                    case 4:
                                    case 5:
                                        checkUsb(shopID);
                                        break;
                                    case 6:
                                    case 7:
                                        checkUsbWithAccount(shopID, Account, PWD);
                                        break;
                                    case 8:
                                    case 12:
                                        getListing(shopID, Account, PWD);
                                        break;
                                }
                            } else {
                                Log.d(logTag, lastResponse);
                                connected = false;
                                callback.onFailure();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            lastResponse = error.getMessage();
                            connected = false;
                            Log.d(logTag, lastResponse, error);
                            callback.onFailure();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    return Collections.singletonMap("password", PWD);
                }
            };
            queue.add(stringRequest);
        } catch (IOException e) {
            lastResponse = "Server error!\n" + e.getMessage();
            connected = false;
            Log.d(logTag, lastResponse, e);
            callback.onFailure();
        }
    }

    /**
     * Returns the shared flag, boxed; it reflects the most recent startup or check made by any
     * instance.
     */
    public static Boolean isConnected() {
        return connected;
    }

    /**
     * key is Base64 text of an X.509-encoded RSA public key, and the result is the PKCS#1 v1.5
     * ciphertext Base64-encoded, as bytes. PKCS#1 padding limits the plaintext to the key length
     * in bytes minus 11, for example 245 bytes for a 2048-bit key, and longer input makes doFinal
     * throw.
     */
    public static byte[] encryptRsa(byte[] str, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Base64.Decoder decoder = Base64.getDecoder();
        Base64.Encoder encoder = Base64.getEncoder();
        byte[] publicBytes = decoder.decode(key);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFactory.generatePublic(keySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        return encoder.encode(cipher.doFinal(str));
    }

    /**
     * Only the first line decides the outcome: if its trimmed text starts with N, the listener
     * gets that line alone as the error; otherwise it gets the full untrimmed response. For "N
     * bad\nmore", onError receives "N bad".
     */
    private static void parseResponse(ServerListener listener, String response) {
        String[]result = response.split("\\\n");
        result[0] = result[0].trim();
        if (result[0].startsWith("N")) {
            listener.onError(result[0]);
        } else {
            listener.onSuccess(response);
        }
    }

    // -- device UUID write/check/finish
    public void writeUuid() {
        // Registers the device UUID for the shop and account. The reply maps to onWriteResult as 0
        // for YES, 1 for NO, and 2 for any other text, a network error or an encoding error.
        // baseUrl is joined here with no separator, so it needs its own trailing slash.
        String url = baseUrl + "home/writeUUID.php";
        RequestQueue queue = Volley.newRequestQueue(this.context);
        try {
            String insertAPIUrl = url
                    + "?shopID="
                    + URLEncoder.encode(shopId, "UTF-8")
                    + "&deviceUUID="
                    + URLEncoder.encode(deviceUuid, "UTF-8")
                    + "&Account="
                    + URLEncoder.encode(account, "UTF-8");
            StringRequest stringRequest = new StringRequest(insertAPIUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String responseA) {
                            lastResponse = responseA;
                            // The match is exact, so a reply of YES followed by a newline or a
                            // space yields 2, not 0.
                            if (lastResponse.equals("YES")) {
                                uuidCallback.onWriteResult(0);
                            } else if (lastResponse.equals("NO")) {
                                uuidCallback.onWriteResult(1);
                            } else {
                                uuidCallback.onWriteResult(2);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            uuidCallback.onWriteResult(2);
                        }
                    });
            queue.add(stringRequest);
        } catch (IOException e) {
            uuidCallback.onWriteResult(2);
        }
    }

    public void checkUuid() {
        // Sends the same request as writeUuid to checkUUID.php and maps the reply the same way,
        // reporting it through onCheckResult.
        String url = baseUrl + "home/checkUUID.php";
        RequestQueue queue = Volley.newRequestQueue(this.context);
        try {
            String insertAPIUrl = url
                    + "?shopID="
                    + URLEncoder.encode(shopId, "UTF-8")
                    + "&deviceUUID="
                    + URLEncoder.encode(deviceUuid, "UTF-8")
                    + "&Account="
                    + URLEncoder.encode(account, "UTF-8");
            StringRequest stringRequest = new StringRequest(insertAPIUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String responseA) {
                            lastResponse = responseA;
                            if (lastResponse.equals("YES")) {
                                uuidCallback.onCheckResult(0);
                            } else if (lastResponse.equals("NO")) {
                                uuidCallback.onCheckResult(1);
                            } else {
                                uuidCallback.onCheckResult(2);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            uuidCallback.onCheckResult(2);
                        }
                    });
            queue.add(stringRequest);
        } catch (IOException e) {
            uuidCallback.onCheckResult(2);
        }
    }

    public void finishUuid() {
        // Sends the same request to finishUUID.php and maps the reply the same way, reporting it
        // through onFinishResult.
        String url = baseUrl + "home/finishUUID.php";
        RequestQueue queue = Volley.newRequestQueue(this.context);
        try {
            String insertAPIUrl = url
                    + "?shopID="
                    + URLEncoder.encode(shopId, "UTF-8")
                    + "&deviceUUID="
                    + URLEncoder.encode(deviceUuid, "UTF-8")
                    + "&Account="
                    + URLEncoder.encode(account, "UTF-8");
            StringRequest stringRequest = new StringRequest(insertAPIUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String responseA) {
                            lastResponse = responseA;
                            if (lastResponse.equals("YES")) {
                                uuidCallback.onFinishResult(0);
                            } else if (lastResponse.equals("NO")) {
                                uuidCallback.onFinishResult(1);
                            } else {
                                uuidCallback.onFinishResult(2);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            uuidCallback.onFinishResult(2);
                        }
                    });
            queue.add(stringRequest);
        } catch (IOException e) {
            uuidCallback.onFinishResult(2);
        }
    }
}
