/*
 * Holds the client configuration strings and moves them between JSON text, an Android Parcel and
 * in-memory fields. The String constructor reads JSON with an "evdenor" object and a "google"
 * object, and toJson writes it back with the same keys. The Parcel constructor and writeToParcel
 * move all eight fields in one fixed order. Getters and setters are package-private, so only code
 * in this package reads or changes the values.
 */
package com.evdenor.manager;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder class for client side configuration
 */
final class SdkConfig implements Parcelable {
    /**
     * Parcelable needs this to rebuild instances from a Parcel; createFromParcel goes through the
     * private constructor.
     */
    public static final Parcelable.Creator<SdkConfig> CREATOR = new Parcelable.Creator<SdkConfig>() {
        @Override
        public SdkConfig createFromParcel(Parcel in) {
            return new SdkConfig(in);
        }

        @Override
        public SdkConfig[] newArray(int size) {
            return new SdkConfig[size];
        }
    };
    private String apiKey;
    private String apiHost;
    private String accountToken;
    private String account;
    private String conversionUrl;
    private String riAppId;
    private String projectId;

    private String globalRoutingUrl;


    /**
     * Convert to a JSON string
     *
     * @return String
     */
    String toJson() {
        // putOpt skips null values, so unset fields are left out of the text. Any exception is
        // logged and null is returned.
        try {
            JSONObject configObj = new JSONObject();
            JSONObject evdenor = new JSONObject();
            JSONObject google = new JSONObject();
            evdenor.putOpt("apiKey", getApiKey());
            evdenor.putOpt("accountToken", getAccountToken());
            evdenor.putOpt("conversionUrl", getConversionUrl());
            evdenor.putOpt("riAppId", getRiAppId());
            evdenor.putOpt("account", getAccount());
            evdenor.putOpt("apiHost", getApiHost());
            evdenor.putOpt("globalRoutingUrl", getGlobalRoutingUrl());
            google.putOpt("projectId", getProjectId());
            // The String constructor can read this text back only when apiKey and projectId were
            // both set, since it requires both.
            configObj.put("evdenor", evdenor);
            configObj.put("google", google);
            return configObj.toString();
        } catch (Exception e) {
            Logger.verbose("PIOConf aJS " + e.getMessage());
        }
        return null;
    }

    String getAccount() {
        return account;
    }

    String getAccountToken() {
        return accountToken;
    }

    String getApiHost() {
        return apiHost;
    }

    String getApiKey() {
        return apiKey;
    }

    String getConversionUrl() {
        return conversionUrl;
    }

    String getGlobalRoutingUrl() {
        return globalRoutingUrl;
    }

    String getProjectId() {
        return projectId;
    }

    String getRiAppId() {
        return riAppId;
    }

    void setAccount(String account) {
        this.account = account;
    }

    void setAccountToken(String accountToken) {
        this.accountToken = accountToken;
    }

    void setApiHost(String apiHost) {
        this.apiHost = apiHost;
    }

    void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    void setConversionUrl(String conversionUrl) {
        this.conversionUrl = conversionUrl;
    }

    void setGlobalRoutingUrl(String globalRoutingUrl) {
        this.globalRoutingUrl = globalRoutingUrl;
    }

    void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    void setRiAppId(String riAppId) {
        this.riAppId = riAppId;
    }

    @Override
    public String toString() {
        return getAccountToken() + " | " + getApiKey();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the exact order the Parcel constructor reads them. Changing one
        // order without the other shifts every later value into the wrong field.
        dest.writeString(apiKey);
        dest.writeString(apiHost);
        dest.writeString(accountToken);
        dest.writeString(account);
        dest.writeString(conversionUrl);
        dest.writeString(riAppId);
        dest.writeString(projectId);
        dest.writeString(globalRoutingUrl);
    }

    private SdkConfig(Parcel in) {
        apiKey = in.readString();
        apiHost = in.readString();
        accountToken = in.readString();
        account = in.readString();
        conversionUrl = in.readString();
        riAppId = in.readString();
        projectId = in.readString();
        globalRoutingUrl = in.readString();
    }

    /**
     * Throws JSONException when the "evdenor" or "google" object, apiKey or projectId is missing.
     * The other fields are read through getJsonString and treated as optional.
     */
    SdkConfig(String config) throws JSONException {
        JSONObject configObj = new JSONObject(config);
        JSONObject evdenor = configObj.getJSONObject("evdenor");
        JSONObject google = configObj.getJSONObject("google");
        setApiKey(evdenor.getString("apiKey"));
        setAccountToken(PushUtils.getJsonString(evdenor, "accountToken"));
        setProjectId(google.getString("projectId"));
        setConversionUrl(PushUtils.getJsonString(evdenor, "conversionUrl"));
        setRiAppId(PushUtils.getJsonString(evdenor, "riAppId"));
        setAccount(PushUtils.getJsonString(evdenor, "account"));
        setApiHost(PushUtils.getJsonString(evdenor, "apiHost"));

        setGlobalRoutingUrl(PushUtils.getJsonString(evdenor, "globalRoutingUrl"));
    }

    @Override
    public int describeContents() {
        // Only strings are written, with no file descriptors, so 0 is returned.
        return 0;
    }
}
