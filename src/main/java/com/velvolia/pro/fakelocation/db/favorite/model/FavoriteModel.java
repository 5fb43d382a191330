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

    public final void setAddress(String value) {
        address = value;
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
    public FavoriteModel(String address, Double latitude, Double longitude, String date) {
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.date = date;
    }

    // Keeps the id and the other values given
    public FavoriteModel(Long id, String address, Double latitude, Double longitude, String date) {
        this.id = id;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.date = date;
    }
}
