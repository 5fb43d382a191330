package com.velvolia.pro.fakelocation.db.favorite.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class FavoriteModel implements Serializable {

    @Expose
    @SerializedName("id")
    private Long id;

    public final Long getId() {
        return id;
    }

    public final void setId(Long value) {
        id = value;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String str) {
        address = str;
    }

    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName("latitude")
    private Double latitude;

    @Expose
    @SerializedName("longitude")
    private Double longitude;

    @Expose
    @SerializedName("date")
    private String date;

    public final Double getLatitude() {
        return latitude;
    }

    public final Double getLongitude() {
        return longitude;
    }

    public final String getDate() {
        return date;
    }


    /**
     * Leaves id null.
     */
    public FavoriteModel(String add, Double lat, Double lon, String date) {
        super();
        address = add;
        latitude = lat;
        longitude = lon;
        this.date = date;
    }

    // Keeps the id and the other values given
    public FavoriteModel(Long id, String add, Double lat, Double lon, String date) {
        super();
        this.id = id;
        address = add;
        latitude = lat;
        longitude = lon;
        this.date = date;
    }
}
