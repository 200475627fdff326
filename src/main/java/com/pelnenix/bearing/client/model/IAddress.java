package com.pelnenix.bearing.client.model;

/**
 * A postal address, as InformationFormatter lays it out.
 */
public interface IAddress {
    /**
     * Parts may be null; Organization returns null for every one.
     */
    String getAddress();

    String getAddress2();

    String getCity();

    String getState();

    String getZipcode();

    String getCountry();
}
