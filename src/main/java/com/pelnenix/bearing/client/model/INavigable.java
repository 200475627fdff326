package com.pelnenix.bearing.client.model;

/**
 * An item that opens a url (an nx:// url or a web address) when tapped.
 */
public interface INavigable {
    String getUrl();
}
