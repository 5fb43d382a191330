/*
 * Wraps one geocoder Address as a search suggestion whose text, in the list and in the field
 * alike, is its first address line.
 */
package com.jmedeisis.bugstick;

import android.location.Address;

/**
 * One address search result.
 */
public final class b {

    private final Address address;

    public b(Address address) {
        this.address = address;
    }

    /**
     * The text shown in the suggestions and put into the search field: the first address line.
     */
    public String a() {
        String line = address.getAddressLine(0);
        // A missing first line becomes empty text, so a() and toString never return null.
        return line != null ? line : "";
    }

    /**
     * The suggestion list puts this into the field when an item is picked.
     */
    @Override
    public String toString() {
        return a();
    }
}
