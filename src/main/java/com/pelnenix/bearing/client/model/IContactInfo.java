package com.pelnenix.bearing.client.model;

/**
 * A record with an address, phone numbers, e-mail addresses and web sites, shown as the contact
 * rows of its detail page (ContactInfoRow.buildContactInfoData).
 */
public interface IContactInfo extends IAddress {
    String getPhoneWork();

    String getPhoneMobile();

    String getPhoneOther();

    /**
     * Goes with getPhoneOther. Organization returns null for both, as for getEmail2 and
     * getWebsite2.
     */
    String getPhoneOtherType();

    String getEmail();

    String getEmail2();

    String getWebsite();

    String getWebsite2();
}
