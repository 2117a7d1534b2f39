/*
 * Holds one announcement's title, time, digest, URL and integer type, and builds a list of them
 * from a JSON response. parse checks the response's "code", walks its "content" array and creates
 * one instance per element through the constructor. Any failure gives null rather than a partial
 * list.
 */
package com.talvora.sdk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RgAnnouncementInfo {

    private String mTitle;
    private String mDigest;
    private String mTime;
    private String mUrl;
    private int mType;

    /**
     * Arguments come in title, time, digest, url order, which differs from the field order; parse
     * passes them in this same order.
     */
    public RgAnnouncementInfo(String title, String time, String digest, String url, int type) {
        mTitle = title;
        mDigest = digest;
        mTime = time;
        mUrl = url;
        mType = type;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getDigest() {
        return mDigest;
    }

    public void setDigest(String mDigest) {
        this.mDigest = mDigest;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String mTime) {
        this.mTime = mTime;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public int getType() {
        return mType;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    public static ArrayList<RgAnnouncementInfo> parse(String adJson) {
        ArrayList<RgAnnouncementInfo> adInfos = new ArrayList<RgAnnouncementInfo>();
        try {
            JSONObject json = new JSONObject(adJson);
            // 错误
            if (json.getInt("code") != 0) {
                return null;
            }

            JSONArray array = json.getJSONArray("content");
            if (array == null) {
                return null;
            }

            String title;
            String time;
            String digest;
            String url;
            int type;
            JSONObject obj;
            int len = array.length();
            // If one element lacks a key, for example "announcement_url", getString throws. The
            // whole call then returns null, discarding the items already added.
            for (int i = 0; i < len; i++) {
                obj = array.getJSONObject(i);
                title = obj.getString("announcement_title");
                time = obj.getString("announcement_time");
                digest = obj.getString("announcement_digest");
                url = obj.getString("announcement_url");
                type = obj.getInt("announcement_type");

                adInfos.add(new RgAnnouncementInfo(title, time, digest, url, type));
            }
        } catch (JSONException e) {
            return null;
        }

        // With code 0 and an empty "content" array, the result is an empty list, so callers must
        // handle both null and empty.
        return adInfos;
    }

}
