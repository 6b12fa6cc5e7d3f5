/*
 * Holds one server as seven strings and carries it between screens as a Parcelable extra.
 * writeToParcel and CREATOR must keep one field order, since the parcel is read back by position
 * into the constructor's arguments. Only config can change after construction, through setConfig.
 */
package com.talribex.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One VPN server of the shipped list. Every field is text: id is its row in the list, key its
 * host, name its country's name, bandwidth and load whole numbers, and config the Base64 text of
 * its OpenVPN file.
 */
public class Server implements Parcelable {

    /**
     * Fixed at construction. Numeric ones stay text until a caller parses them, as
     * pickFallbackServer does with bandwidth.
     */
    private final String id, key, name, countryCode, bandwidth, load;
    /**
     * Not final, so a server with no config can be filled from the store's server of the same key.
     */
    private String config;

    public Server(String id, String key, String name, String countryCode, String bandwidth, String load, String config) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.countryCode = countryCode;
        this.bandwidth = bandwidth;
        this.load = load;
        this.config = config;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getBandwidth() {
        return bandwidth;
    }

    public String getLoad() {
        return load;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    @Override
    public int describeContents() {
        // Only strings are written and no file descriptors, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in constructor order. Reordering these without changing createFromParcel would
        // shift values, for example reading the key back as the name.
        dest.writeString(id);
        dest.writeString(key);
        dest.writeString(name);
        dest.writeString(countryCode);
        dest.writeString(bandwidth);
        dest.writeString(load);
        dest.writeString(config);
    }

    public static final Creator<Server> CREATOR = new Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so each readString lands in the parameter it
            // was written from.
            return new Server(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString());
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };
}
