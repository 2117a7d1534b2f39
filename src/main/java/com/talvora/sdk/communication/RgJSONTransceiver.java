/*
 * Sends JSON requests to backend servers over plain TCP sockets and finds out which server address
 * to use for each request. Every exchange goes through request(), which frames the body with a
 * ten-digit length header, waits for one framed reply and checks the reply's protocol version and
 * CODE before returning it. Server addresses come from ServerAllocator, which picks a random NAS
 * node and asks it for the address of the other server kinds. Both lookups are cached in static
 * fields under one shared lock, and NasData keeps the NAS list and its version in
 * SharedPreferences between runs.
 */
package com.talvora.sdk.communication;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RgJSONTransceiver {

    /**
     * The constant names are sent unchanged as the TCSTYPE value through toString(). NAS is the
     * one constant handled apart: it is picked from the node list rather than asked for.
     */
    public enum SERVER {
        NAS, UAS, UJS, GCS, CMS, CMS2, SS, MCMS, TVCMS, NGN, JXCMS
    }

    private static final String      TAG                   = RgJSONTransceiver.class.getSimpleName();

    /**
     * Number of ASCII digits in the length prefix that comes before every message body, both sent
     * and received.
     */
    private static final int         HEAD_LENGTH           = 10;
    /**
     * Used twice in milliseconds: as the connect timeout and as the read timeout. request() also
     * compares the time spent with it to tell a timeout from a refused connection.
     */
    private static final int         TIMEOUT               = 10 * 1000;

    private boolean                  mIsDebugEnable;
    private final Context            mContext;

    /**
     * Each transceiver has its own allocator, but the addresses it resolves are stored in the
     * static fields below, so every instance shares them.
     */
    private ServerAllocator          mServerAllocator      = new ServerAllocator();

    /**
     * Guards both static caches. ServerAllocator holds it across whole network lookups, so address
     * lookups from all instances and threads run one at a time.
     */
    private static final byte[]                     SERVERS_ADDR_LOCK = new byte[0];
    /**
     * Maps each server kind to the address a NAS returned for it. Nothing in this class removes
     * entries, so an address found once is reused for the life of the process.
     */
    private static final HashMap<SERVER, InetSocketAddress> sSharedTCS        = new HashMap<SERVER, InetSocketAddress>();
    /**
     * In-memory copy of the current NAS node list. When it is non-empty it takes priority over
     * both SharedPreferences and the network.
     */
    private static final ArrayList<InetSocketAddress>       sSharedNasList    = new ArrayList<InetSocketAddress>();

    public static class TransceiverException extends Exception {

        private static final long serialVersionUID = 2967187602850234492L;

        /**
         * These message strings are used as error codes. requestWithToken and
         * tokenExceptionToTransceiverException compare getMessage() against them, so changing the
         * text changes which branch is taken.
         */
        public static final String MSG_REQUEST_TIMEOUT     = "Request server timeout.";
        public static final String MSG_NETWORK_ERROR       = "Network disconnected.";
        public static final String MSG_SERVER_INNER_ERROR  = "Server inner error.";

        public static final String MSG_NOT_AUTHENTICATION  = "No authentication.";
        public static final String MSG_UNKNOW_CLIENT_ERROR = "Unknow client error.";

        public TransceiverException() {
            super();
        }

        public TransceiverException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public TransceiverException(String detailMessage) {
            super(detailMessage);
        }

        public TransceiverException(Throwable throwable) {
            super(throwable);
        }

    }

    public RgJSONTransceiver(Context context) {
        this.mContext = context;
        // Throws a SecurityException when neither the caller nor this app holds INTERNET, so a
        // missing permission shows up at construction time rather than on the first request.
        mContext.enforceCallingOrSelfPermission(Manifest.permission.INTERNET,
                "Need permission: " + Manifest.permission.INTERNET);
    }

    public void enableDebug(boolean debugEnable) {
        this.mIsDebugEnable = debugEnable;
    }

    public InetSocketAddress requestServerAddress(SERVER server) throws TransceiverException {
        return mServerAllocator.requestServerAddress(server);
    }

    /**
     * Opens a new socket for each call and sends exactly one request and reads exactly one reply.
     * The socket is always closed in finally, whether the call returns or fails. Every failure is
     * turned into a TransceiverException with one of the MSG_* texts, apart from the permission
     * case, which is raised as a RuntimeException.
     */
    public JSONObject request(InetSocketAddress addr, JSONObject request) throws TransceiverException {
        debug("RQST ADDR: " + addr);
        long beforeSend = System.currentTimeMillis();
        Socket socket = new Socket();
        try {

            HeadParser parser = new HeadParser();
            socket.setSoTimeout(TIMEOUT);
            socket.connect(addr, TIMEOUT);

            debug("[RQST]=>> " + request.toString());
            parser.send(socket.getOutputStream(), request.toString().getBytes());
            byte[] responseBytes = parser.receive(socket.getInputStream());
            JSONObject response = new JSONObject(new String(responseBytes));
            debug("[RSPS]<<= " + response.toString());

            // The version is checked before the code, so a reply with the wrong VER is reported as
            // a protocol version error even when its CODE is an error code.
            checkResponseProtocolVer(request, response);
            checkResponseErrorCode(response);

            return response;

        } catch (IOException e) {
            // A socket opened without the INTERNET permission fails with this message. It is a
            // setup error rather than a network condition, so it is rethrown unchecked.
            if ("Permission denied".equals(e.getMessage())) {
                throw new RuntimeException(e.getMessage() + ", Please add \"" + Manifest.permission.INTERNET + "\" "
                        + "to your project's AndroidManifest.xml");
            } else if (isNetworkConnected()) {
                // The IOException is classified by time spent. For example, a refused connect
                // after 2 s on a working network becomes MSG_SERVER_INNER_ERROR. A read that gives
                // up after 10 s becomes MSG_REQUEST_TIMEOUT.
                if (System.currentTimeMillis() - beforeSend >= TIMEOUT) {
                    throw new TransceiverException(TransceiverException.MSG_REQUEST_TIMEOUT, e);
                } else {
                    throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                            new RgServerException(RgServerException.MSG_UNABLE_CONNECT_SERVER, e));
                }
            } else {
                throw new TransceiverException(TransceiverException.MSG_NETWORK_ERROR);
            }
        } catch (JSONException e) {
            throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                    new RgServerException(RgServerException.MSG_SERVER_RESPONSE_FORMAT_ERROR, e));
        } catch (HeadLengthException e) {
            throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                    new RgServerException(RgServerException.MSG_SERVER_RESPONSE_FORMAT_ERROR, e));
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    public JSONObject request(SERVER server, JSONObject request) throws TransceiverException {
        return request(requestServerAddress(server), request);
    }

    /**
     * Tries the request first with the token the RgIToken already holds. Only if that attempt
     * fails with MSG_NOT_AUTHENTICATION does it send once more with a forced refresh. A second
     * authentication failure is passed to the caller, and there is no third try.
     */
    public JSONObject requestWithToken(InetSocketAddress addr, JSONObject request, RgIToken token)
            throws TransceiverException {
        try {
            return requestWithDueToken(addr, request, token);
        } catch (TransceiverException e) {
            if (TransceiverException.MSG_NOT_AUTHENTICATION.equals(e.getMessage())) {
                return requestWithOverdueToken(addr, request, token);
            }
            throw e;
        }
    }

    public JSONObject requestWithToken(SERVER server, JSONObject request, RgIToken token)
            throws TransceiverException {
        return requestWithToken(requestServerAddress(server), request, token);
    }

    public JSONObject requestWithLocale(InetSocketAddress addr, JSONObject request)
            throws TransceiverException {
        return request(addr, putLocale(request));
    }

    public JSONObject requestWithLocale(SERVER server, JSONObject request) throws TransceiverException {
        return request(server, putLocale(request));
    }

    /**
     * Writes the default locale, for example "en_US", into the caller's own JSONObject and returns
     * that same object, so the caller's request is changed.
     */
    private JSONObject putLocale(JSONObject jo) throws TransceiverException {
        try {
            jo.put(JSON_KEY.LOCALE, Locale.getDefault().toString());
            return jo;
        } catch (JSONException e) {
            throw new IllegalStateException("Put JSON failed.");
        }
    }

    public JSONObject requestWithLocaleAndToken(InetSocketAddress addr, JSONObject request, RgIToken token)
            throws TransceiverException {
        return requestWithToken(addr, putLocale(request), token);
    }

    public JSONObject requestWithLocaleAndToken(SERVER server, JSONObject request, RgIToken token)
            throws TransceiverException {
        return requestWithToken(server, putLocale(request), token);
    }

    /**
     * requestToken(false) asks for the current token and requestToken(true) in
     * requestWithOverdueToken asks for a new one. Each writes into the same TOKEN key, so on a
     * retry the second token replaces the first in the request object.
     */
    private JSONObject requestWithDueToken(InetSocketAddress addr, JSONObject request, RgIToken token)
            throws TransceiverException {
        try {
            request.put(JSON_KEY.TOKEN, token.requestToken(false));
            JSONObject response = request(addr, request);
            // This has to run after request(): checkResponseErrorCode returns normally for codes
            // that are in none of its lists. That means token error codes reach this point and are
            // turned into MSG_NOT_AUTHENTICATION, which starts the retry.
            checkTokenOK(response);
            return response;
        } catch (JSONException e) {
            throw new IllegalStateException("Put JSON failed.");
        } catch (RgIToken.TokenException e) {
            throw tokenExceptionToTransceiverException(e);
        }
    }

    private void checkTokenOK(JSONObject response) throws TransceiverException {
        try {
            int code = response.getInt(JSON_KEY.CODE);
            for (int tokenErrorCode : JSON_VALUE.TOKEN_ERROR) {
                if (tokenErrorCode == code) {
                    throw new TransceiverException(TransceiverException.MSG_NOT_AUTHENTICATION,
                            new Exception("Unknow token error reason, the server response token error."));
                }
            }
        } catch (JSONException e) {
            throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                    new RgServerException(RgServerException.MSG_SERVER_RESPONSE_FORMAT_ERROR));
        }
    }

    /**
     * Maps a token failure to the matching transceiver message. An empty or unknown message falls
     * through to MSG_NOT_AUTHENTICATION. When this happens on the first attempt, requestWithToken
     * retries with a refreshed token.
     */
    private TransceiverException tokenExceptionToTransceiverException(RgIToken.TokenException e) {
        if (!TextUtils.isEmpty(e.getMessage())) {
            if (TransceiverException.MSG_NETWORK_ERROR.equals(e.getMessage())) {
                return new TransceiverException(TransceiverException.MSG_NETWORK_ERROR);
            } else if (TransceiverException.MSG_NOT_AUTHENTICATION.equals(e.getMessage())) {
                return new TransceiverException(TransceiverException.MSG_NOT_AUTHENTICATION);
            } else if (TransceiverException.MSG_REQUEST_TIMEOUT.equals(e.getMessage())) {
                return new TransceiverException(TransceiverException.MSG_REQUEST_TIMEOUT);
            } else if (TransceiverException.MSG_SERVER_INNER_ERROR.equals(e.getMessage())) {
                // A server error from the token source without a cause gets a generic
                // RgServerException. Otherwise the original cause is kept so the server's detail
                // is not lost.
                if (e.getCause() == null) {
                    return new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                            new RgServerException(RgServerException.MSG_UNKNOW_SERVER_ERROR));
                } else {
                    return new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR, e.getCause());
                }
            }
        }
        return new TransceiverException(TransceiverException.MSG_NOT_AUTHENTICATION,
                new Exception("Unknow token error reason, check the IToken 's implemention."));
    }

    private JSONObject requestWithOverdueToken(InetSocketAddress addr, JSONObject request, RgIToken token)
            throws TransceiverException {
        try {
            request.put(JSON_KEY.TOKEN, token.requestToken(true));
            JSONObject response = request(addr, request);
            checkTokenOK(response);
            return response;
        } catch (JSONException e) {
            throw new IllegalStateException("Put JSON failed.");
        } catch (RgIToken.TokenException e) {
            throw tokenExceptionToTransceiverException(e);
        }
    }

    private void debug(String debugInfo) {
        if (mIsDebugEnable) {
            Log.d(TAG, debugInfo);
        }
    }

    /**
     * Reports true only when there is an active network that is in the CONNECTED state. A network
     * that is still connecting counts as disconnected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = manager.getActiveNetworkInfo();
        return ni != null && NetworkInfo.State.CONNECTED == ni.getState();
    }

    /**
     * The check runs only when the request carries a non-empty VER. The reply must then echo the
     * exact same string. A reply without VER reads as "", so it fails the check.
     */
    private void checkResponseProtocolVer(JSONObject request, JSONObject response) throws TransceiverException {
        if (!TextUtils.isEmpty(request.optString(JSON_KEY.VER))) {
            if (!request.optString(JSON_KEY.VER).equals(response.optString(JSON_KEY.VER))) {
                throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                        new RgServerException(RgServerException.MSG_SERVER_RESPONSE_PROTOCOL_VER_ERROR));
            }
        }
    }

    /**
     * Returns normally for CODE_OK and for any code not listed in the error tables, such as token
     * errors or NO_SUCH_TCS, so callers can handle those themselves. A missing or non-integer CODE
     * is reported as a response format error.
     */
    private void checkResponseErrorCode(JSONObject response) throws TransceiverException {
        try {
            int code = response.getInt(JSON_KEY.CODE);
            if (JSON_VALUE.CODE_OK == code) {
                return;
            }

            for (int serverErrorCode : JSON_VALUE.CLIENT_REQUEST_FORMAT_ERROR) {
                if (serverErrorCode == code) {
                    throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                            new RgServerException(RgServerException.MSG_CLIENT_REQUEST_FORMAT_ERROR));
                }
            }

            for (int serverErrorCode : JSON_VALUE.CLIENT_REQUEST_CONTENT_ERROR) {
                if (serverErrorCode == code) {
                    throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                            new RgServerException(RgServerException.MSG_CLIENT_REQUEST_CONTENT_ERROR));
                }
            }

            for (int serverErrorCode : JSON_VALUE.CLIENT_REQUEST_UNDEFINED_CMD) {
                if (serverErrorCode == code) {
                    throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR, new RgServerException(
                            RgServerException.CLIENT_REQUEST_UNDEFINED_CMD));
                }
            }

            for (int serverErrorCode : JSON_VALUE.SERVER_DB_ERROR) {
                if (serverErrorCode == code) {
                    throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                            new RgServerException(RgServerException.SERVER_DB_ERROR));
                }
            }

            for (int serverErrorCode : JSON_VALUE.SERVER_OTHER_ERROR) {
                if (serverErrorCode == code) {
                    throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                            new RgServerException(RgServerException.SERVER_OTHER_ERROR));
                }
            }
        } catch (JSONException e) {
            throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                    new RgServerException(RgServerException.MSG_SERVER_RESPONSE_FORMAT_ERROR));
        }
    }

    private static final class HeadParser {

        public void send(OutputStream os, byte[] request) throws IOException {
            // Zero-pads the body length to ten digits. For example, a 27-byte body is sent as
            // "0000000027" followed by the body.
            String head = String.format("%010d", request.length);
            os.write((head + new String(request)).getBytes());
            os.flush();
        }

        /**
         * Reads the ten header bytes, then exactly that many body bytes. A header that is not a
         * number, or is outside 1 to 65536, throws HeadLengthException before any body is read.
         */
        public byte[] receive(InputStream is) throws IOException {
            try {
                int cmdLength = Integer.parseInt(new String(read(is, HEAD_LENGTH)));

                if (cmdLength <= 0 || cmdLength > 65536) {
                    throw new HeadLengthException();
                }

                return read(is, cmdLength);

            } catch (NumberFormatException e) {
                throw new HeadLengthException();
            }
        }

        /**
         * A single InputStream.read may return fewer bytes than asked for, so this loops until the
         * buffer is full. If the stream ends early it throws EOFException, which request() handles
         * like any other IOException.
         */
        private byte[] read(InputStream is, int count) throws IOException {
            byte[] buffer = new byte[count];

            int readCount = 0;
            while (readCount < count) {

                int read = is.read(buffer, readCount, count - readCount);
                if (read < 0)
                    throw new EOFException();

                readCount += read;
            }

            return buffer;
        }

    }

    private class ServerAllocator {

        private final NasData mNasData;

        private ServerAllocator() {
            this.mNasData = new NasData();
        }

        /**
         * A NAS address is chosen at random from the current list on every call, which spreads
         * requests over the nodes. Every other kind is looked up through requestTCS and then
         * cached.
         */
        public InetSocketAddress requestServerAddress(SERVER server) throws TransceiverException {
            if (SERVER.NAS == server) {
                List<InetSocketAddress> nasList = requestNasAddrList();
                return nasList.get(new Random(System.currentTimeMillis()).nextInt(nasList.size()));
            } else {
                return requestTCS(server);
            }
        }

        /**
         * Returns the cached address if there is one. Otherwise it asks random NAS nodes, dropping
         * each one that fails. For example, with three nodes, two failures remove two nodes and a
         * failure on the last one is rethrown.
         */
        private InetSocketAddress requestTCS(SERVER server) throws TransceiverException {
            synchronized (SERVERS_ADDR_LOCK) {
                if (sSharedTCS.get(server) != null) {
                    return sSharedTCS.get(server);
                }

                List<InetSocketAddress> nasList = requestNasAddrList();
                while (nasList.size() != 0) {
                    InetSocketAddress randomNas = nasList.get(new Random(System.currentTimeMillis()).nextInt(nasList
                            .size()));
                    try {
                        return requestTCSFromServer(randomNas, server);
                    } catch (TransceiverException e) {
                        if (nasList.size() == 1) {
                            throw e;
                        } else {
                            nasList.remove(randomNas);
                        }
                    }
                }
                // Reached only when the node list came back empty, because a non-empty list either
                // returns an address or rethrows the last node's error.
                throw new TransceiverException(TransceiverException.MSG_UNKNOW_CLIENT_ERROR);
            }
        }

        private InetSocketAddress requestTCSFromServer(InetSocketAddress nas, SERVER tcs)
                throws TransceiverException {
            JSONObject request = new JSONObject();
            try {
                request.put(JSON_KEY.CMD, JSON_VALUE.TCSREQUEST);
                request.put(JSON_KEY.TCSTYPE, tcs.toString());
            } catch (JSONException e) {
                throw new IllegalStateException("Put JSON failed.");
            }

            // request() has already thrown for the listed error codes. Any other non-OK code, such
            // as NO_SUCH_TCS, is mapped in the branch below.
            JSONObject response = request(nas, request);
            try {
                if (JSON_VALUE.CODE_OK != response.getInt(JSON_KEY.CODE)) {
                    if (JSON_VALUE.NO_SUCH_TCS == response.getInt(JSON_KEY.CODE)) {
                        throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                                new RgServerException(RgServerException.MSG_NO_SUCH_TCS));
                    } else {
                        throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                                RgServerException.createByServerCode(response.getInt(JSON_KEY.CODE)));

                    }
                } else {

                    InetSocketAddress tcsAddr = new InetSocketAddress(response.getString(JSON_KEY.TCSIP),
                            response.getInt(JSON_KEY.TCSPORT));

                    // 缓存返回的TCS
                    synchronized (SERVERS_ADDR_LOCK) {
                        sSharedTCS.put(tcs, tcsAddr);
                    }

                    return tcsAddr;
                }
            } catch (JSONException e) {
                throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                        new RgServerException(RgServerException.MSG_SERVER_RESPONSE_FORMAT_ERROR));
            }
        }

        /**
         * Looks in three places in order: the static list, then SharedPreferences or the fixed
         * fallback nodes, then the network. The network is asked only when the saved list is due
         * for an update. A copy of the static list is returned so that callers can remove failed
         * nodes without touching the shared list.
         */
        private List<InetSocketAddress> requestNasAddrList() throws TransceiverException {
            synchronized (SERVERS_ADDR_LOCK) {

                // 直接取静态变量中保存的值
                if (sSharedNasList.size() > 0) {
                    return new ArrayList<InetSocketAddress>(sSharedNasList);
                }

                // 从缓存中读取NAS节点
                ArrayList<InetSocketAddress> savedNasAddrList = new ArrayList<InetSocketAddress>(getSavedNasAddrList());

                // 是否需要更新NAS列表
                if (!mNasData.needUpdate()) {

                    // 更新静态变量中的值
                    sSharedNasList.clear();
                    sSharedNasList.addAll(savedNasAddrList);

                    // 返回缓存中的NAS列表
                    return savedNasAddrList;
                }

                // 从缓存的NAS列表中随机选取节点请求
                while (savedNasAddrList.size() != 0) {
                    InetSocketAddress randomNas = savedNasAddrList.get(new Random(System.currentTimeMillis()).nextInt(savedNasAddrList.size()));
                    try {
                        List<InetSocketAddress> responsedNas = requestNASFromServer(randomNas);
                        if (responsedNas.size() != 0) {// 成功请求到了新的NAS列表
                            return responsedNas;
                        } else {// NAS列表为空，用缓存的NAS列表
                            // An empty result means the server sent no new HOSTSVER. The saved
                            // list is returned, and neither the static list nor the save time
                            // changes, so the next call goes through this update path again.
                            return getSavedNasAddrList();
                        }
                    } catch (TransceiverException e) {
                        if (savedNasAddrList.size() == 1) {// 所有缓存的NAS节点均无法访问
                            throw e;
                        } else {
                            savedNasAddrList.remove(randomNas);
                        }
                    }
                }
                return getSavedNasAddrList();
            }
        }

        /**
         * Sends the version stored locally, which is "0" before the first update, so the server
         * can tell whether this client's list is current. On success the new list goes to the
         * static cache and to SharedPreferences.
         */
        private List<InetSocketAddress> requestNASFromServer(InetSocketAddress randomNas) throws TransceiverException {
            JSONObject request = new JSONObject();
            try {
                request.put(JSON_KEY.CMD, JSON_VALUE.HOSTSREQUEST);
                request.put(JSON_KEY.HOSTSVER, mNasData.getHostsVer());
            } catch (JSONException e) {
                throw new IllegalStateException("Put JSON failed.");
            }

            JSONObject response = request(randomNas, request);

            try {
                // 如果成功获得新的NAS列表，更新它
                if (JSON_VALUE.CODE_OK == response.getInt(JSON_KEY.CODE)) {
                    String newVerStr = response.optString(JSON_KEY.HOSTSVER);
                    ArrayList<InetSocketAddress> newHosts = new ArrayList<InetSocketAddress>();
                    // An OK reply with no HOSTSVER is treated as "nothing new". The HOSTS array is
                    // not read, and an empty list is returned.
                    if (TextUtils.isEmpty(newVerStr)) {
                        return newHosts;
                    }

                    JSONArray newHostsArray = response.getJSONArray(JSON_KEY.HOSTS);
                    for (int i = 0; i < newHostsArray.length(); i++) {
                        JSONObject newHostJSON = newHostsArray.getJSONObject(i);
                        InetSocketAddress nasAddr = new InetSocketAddress(newHostJSON.getString(JSON_KEY.NASIP),
                                newHostJSON.getInt(JSON_KEY.NASPORT));
                        newHosts.add(nasAddr);
                    }
                    // A new version that comes with zero hosts is treated as a failure of this
                    // node. The caller then tries another node instead of saving an empty list.
                    if (newHosts.size() > 0) {
                        synchronized (SERVERS_ADDR_LOCK) {
                            sSharedNasList.clear();
                            sSharedNasList.addAll(newHosts);
                        }
                        // setHostsVer also stamps SAVE_TIME, which starts a new seven-day update
                        // cycle.
                        mNasData.setHostsVer(newVerStr);
                        mNasData.setNasAddrList(newHosts);
                        return newHosts;
                    } else {
                        throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                                new RgServerException(RgServerException.MSG_SERVER_NAS_LIST_EMPTY));
                    }
                } else {
                    if (JSON_VALUE.NO_SUCH_TCS == response.getInt(JSON_KEY.CODE)) {
                        throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                                new RgServerException(RgServerException.MSG_NO_SUCH_TCS));
                    } else {
                        throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                                RgServerException.createByServerCode(response.getInt(JSON_KEY.CODE)));
                    }
                }
            } catch (JSONException e) {
                throw new TransceiverException(TransceiverException.MSG_SERVER_INNER_ERROR,
                        new RgServerException(RgServerException.MSG_SERVER_RESPONSE_FORMAT_ERROR));
            }
        }

        private List<InetSocketAddress> getSavedNasAddrList() throws TransceiverException {
            return mNasData.getNasAddrList();
        }

    }

    /**
     * This is an inner class rather than a static one because it reads mContext from the
     * transceiver. Every ServerAllocator creates its own instance, but all instances read and
     * write the same preference files.
     */
    private final class NasData {

        private final ArrayList<InetSocketAddress>  FACTORY_NAS_LIST = new ArrayList<InetSocketAddress>();

        private static final int    NAS_PORT           = 50010;
        private static final String NAS_DOMAIN         = "nas.gameservice.example";

        private static final String WAN_NAS            = "WAN_NAS";
        private static final String LAN_NAS            = "LAN_NAS";

        private static final String FACTORY_VER        = "0";
        private static final String HOSTS_VER          = "HOSTS_VER";
        private static final String SAVE_TIME          = "SAVE_TIME";
        /**
         * Seven days in milliseconds: 1000 × 60 × 60 × 24 × 7 = 604,800,000.
         */
        private static final long   UPDATE_CYCLE       = 1000 * 60 * 60 * 24 * 7;
        private static final String NAS_ADDR_LIST      = "NAS_ADDR_LIST";

        private NasData() {
            FACTORY_NAS_LIST.add(new InetSocketAddress("203.0.113.10", NAS_PORT));
            FACTORY_NAS_LIST.add(new InetSocketAddress("203.0.113.11", NAS_PORT));
        }

        private boolean isEnvSetInstalled() {
            try {
                mContext.getPackageManager().getPackageInfo("com.talvora.envset", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * Defaults to WAN. It answers LAN only when the package checked by isEnvSetInstalled is
         * present and row _id=1 of its provider has a NET_ENV value other than "WAN". A null
         * cursor or an empty result also counts as WAN.
         */
        private boolean isWan() {
            if (!isEnvSetInstalled()) {
                return true;
            }

            Uri uri = Uri.parse("content://com.talvora.envset.data.env_provider/DEBUG");
            Cursor cursor = mContext.getContentResolver().query(uri, new String[] { "NET_ENV" }, "_id=1", null, null);
            if (cursor == null) {
                return true;
            } else {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return true;
                } else {
                    String netEnv = cursor.getString(cursor.getColumnIndex("NET_ENV"));
                    cursor.close();
                    return "WAN".equals(netEnv);
                }
            }
        }

        /**
         * Uses a separate preference file for each network environment, so the WAN and LAN lists,
         * versions and save times never mix. Mode 0 is Context.MODE_PRIVATE.
         */
        private SharedPreferences preferences() {
            if (isWan()) {
                return mContext.getSharedPreferences(WAN_NAS, 0);
            } else {
                return mContext.getSharedPreferences(LAN_NAS, 0);
            }
        }

        public String getHostsVer() {
            return preferences().getString(HOSTS_VER, FACTORY_VER);
        }

        public void setHostsVer(String hostsVer) {
            SharedPreferences.Editor editor = preferences().edit();
            editor.putString(HOSTS_VER, hostsVer);
            editor.putLong(SAVE_TIME, System.currentTimeMillis());
            // apply() writes to disk asynchronously. The in-memory SharedPreferences value changes
            // at once, so a read right after this call sees the new version.
            editor.apply();
        }

        /**
         * SAVE_TIME defaults to 0, so the first run always needs an update. A list saved eight
         * days ago also needs one, because eight days is more than UPDATE_CYCLE.
         */
        public boolean needUpdate() {
            long saveTime = preferences().getLong(SAVE_TIME, 0);
            return (System.currentTimeMillis() - saveTime >= UPDATE_CYCLE);
        }

        /**
         * Stores each node as an object holding the numeric address and the port, the same shape
         * that nasInPreferences reads back.
         */
        public void setNasAddrList(List<InetSocketAddress> nasAddrList) {
            SharedPreferences.Editor editor = preferences().edit();

            JSONArray addrJA = new JSONArray();
            for (InetSocketAddress addr : nasAddrList) {
                JSONObject addrJO = new JSONObject();
                try {
                    addrJO.put(JSON_KEY.NASIP, addr.getAddress().getHostAddress());
                    addrJO.put(JSON_KEY.NASPORT, addr.getPort());
                    addrJA.put(addrJO);
                } catch (JSONException e) {
                    throw new RuntimeException();
                }
            }
            editor.putString(NAS_ADDR_LIST, addrJA.toString());
            editor.apply();
        }

        /**
         * Falls back to the fixed addresses when nothing is saved. The fallback list is not
         * written to preferences, so an empty store keeps falling back until a NAS reply is saved.
         */
        public List<InetSocketAddress> getNasAddrList() throws TransceiverException {
            List<InetSocketAddress> nasAddrList = nasInPreferences();
            if (nasAddrList.size() != 0) {
                return nasAddrList;
            } else {
                nasAddrList.addAll(getFactoryNasAddr());
                return nasAddrList;
            }
        }

        /**
         * A missing key reads as "[]" and gives an empty list. Stored text that cannot be parsed
         * throws an unchecked RuntimeException rather than a TransceiverException.
         */
        private List<InetSocketAddress> nasInPreferences() {
            try {
                ArrayList<InetSocketAddress> nasAddrList = new ArrayList<InetSocketAddress>();
                JSONArray nasAddrJA = new JSONArray(preferences().getString(NAS_ADDR_LIST, "[]"));
                for (int i = 0; i < nasAddrJA.length(); i++) {
                    JSONObject nasAddrJO = nasAddrJA.getJSONObject(i);
                    InetSocketAddress nasAddr = new InetSocketAddress(nasAddrJO.getString(JSON_KEY.NASIP),
                            nasAddrJO.getInt(JSON_KEY.NASPORT));
                    nasAddrList.add(nasAddr);
                }
                return nasAddrList;
            } catch (JSONException e) {
                throw new RuntimeException();
            }
        }

        private List<InetSocketAddress> getFactoryNasAddr() throws TransceiverException {
            ArrayList<InetSocketAddress> inetSocketAddressList = new ArrayList<InetSocketAddress>();

            // On WAN the result is the two fixed nodes plus the DNS result for NAS_DOMAIN. A
            // failed lookup is only logged, so the list has two or three entries.
            if (isWan()) {
                inetSocketAddressList.addAll(FACTORY_NAS_LIST);

                try {
                    InetAddress defDomainAddr = InetAddress.getByName(NAS_DOMAIN);
                    inetSocketAddressList.add(new InetSocketAddress(defDomainAddr, NAS_PORT));
                } catch (UnknownHostException e) {
                    Log.e(TAG, "UnknownHost: " + NAS_DOMAIN);
                }

            } else { // is internal
                // On LAN the single node comes from row _id=1 of the provider. The port is stored
                // as text and parsed here. A missing provider or row throws RuntimeException, and
                // a port that is not a number throws NumberFormatException.
                Uri uri = Uri.parse("content://com.talvora.envset.data.env_provider/NAS");
                Cursor cursor = mContext.getContentResolver().query(uri, new String[] { JSON_KEY.NASIP, JSON_KEY.NASPORT }, "_id=1", null,
                        null);
                if (cursor == null) {
                    throw new RuntimeException();
                } else {
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        throw new RuntimeException();
                    } else {
                        String ip = cursor.getString(cursor.getColumnIndex(JSON_KEY.NASIP));
                        int port = Integer.parseInt(cursor.getString(cursor.getColumnIndex(JSON_KEY.NASPORT)));
                        cursor.close();
                        inetSocketAddressList.add(new InetSocketAddress(ip, port));
                    }
                }
            }

            return inetSocketAddressList;
        }

    }

    /**
     * Field names used in the JSON messages. NASIP and NASPORT are also used as the column names
     * queried from the content provider.
     */
    private interface JSON_KEY {

        String CMD        = "CMD";
        String VER        = "VER";

        String CODE       = "CODE";
        String TOKEN      = "TOKEN";

        String TCSTYPE    = "TCSTYPE";
        String TCSIP      = "TCSIP";
        String TCSPORT    = "TCSPORT";

        String HOSTSVER   = "HOSTSVER";
        String HOSTS      = "HOSTS";
        String NASIP      = "IP";
        String NASPORT    = "PORT";

        String LOCALE     = "LOCALE";

    }

    /**
     * CODE values compared against the CODE field of a reply. CODE_OK is the only success value;
     * each array groups the codes that map to one RgServerException message.
     */
    private interface JSON_VALUE {

        int    CODE_OK                      = 100;

        int    NO_SUCH_TCS                  = 10001;

        int[]  TOKEN_ERROR                  = { 40001, 50001 };

        int[]  CLIENT_REQUEST_FORMAT_ERROR  = { 10005, 40005, 50005, 70005 };
        int[]  CLIENT_REQUEST_CONTENT_ERROR = { 10006, 40006, 50006, 70006 };
        int[]  CLIENT_REQUEST_UNDEFINED_CMD = { 10007, 40007, 50007, 70007 };
        int[]  SERVER_DB_ERROR              = { 10008, 40008, 50008, 70008 };
        int[]  SERVER_OTHER_ERROR           = { 10009, 40009, 50009, 70009 };

        String TCSREQUEST = "TCSREQUEST";
        String HOSTSREQUEST = "HOSTSREQUEST";
    }

    /**
     * Unchecked so that it can leave HeadParser.receive, whose signature declares only
     * IOException. request() catches it and reports it as a response format error.
     */
    private static class HeadLengthException extends RuntimeException {

        private static final long serialVersionUID = -1244640071189505748L;

    }

}
