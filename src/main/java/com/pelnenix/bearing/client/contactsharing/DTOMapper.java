/*
 * Builds Contact objects either by copying profile fields from an Attendee or by parsing the
 * "contact" object in a server response. The JSON path returns null when parsing fails.
 */
package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DTOMapper defines a way to easily convert raw JSON or Attendee POJO's to Contact POJO's
 */
public class DTOMapper
{
    private static final String TAG = DTOMapper.class.getSimpleName();

    /**
     * Copies each field into a new Contact one by one. The attendee's contact id becomes the
     * contact's oid, the same id the sharing requests put in their URLs.
     */
    public static Contact getContact(Attendee attendee) {
        Contact contact = new Contact();
        contact.setOid( attendee.getContactId() );
        contact.setFirstName( attendee.getFirstName() );
        contact.setLastName( attendee.getLastName() );
        contact.setJobTitle( attendee.getJobTitle() );
        contact.setOrganizationName( attendee.getOrganizationName() );
        contact.setDisplayEmail( attendee.getDisplayEmail() );
        contact.setPhoneMobile( attendee.getPhoneMobile() );
        contact.setPhoneWork( attendee.getPhoneWork() );
        contact.setPhoneOther( attendee.getPhoneOther() );
        contact.setPhoneOtherType( attendee.getPhoneOtherType() );
        contact.setBio( attendee.getBio() );
        contact.setWebsite( attendee.getWebsite() );
        contact.setWebsite2( attendee.getWebsite2() );
        contact.setCompassUrl( attendee.getCompassUrl() );
        contact.setAvatarUrl( attendee.getAvatarUrl() );
        contact.setIsPublic( attendee.getIsPublic() );
        contact.setAddress( attendee.getAddress() );
        contact.setAddress2( attendee.getAddress2() );
        contact.setCity( attendee.getCity() );
        contact.setZipcode( attendee.getZipcode() );
        contact.setCountry( attendee.getCountry() );
        contact.setSuffix( attendee.getSuffix() );

        return contact;
    }

    /**
     * Expects a wrapper such as {"contact": {...}} and passes the inner object to
     * Contact.fromJSON. A JSONException, for example from a missing or non-object "contact" entry,
     * is caught, logged together with the whole input, and turned into a null return. Callers must
     * therefore check for null.
     */
    public static Contact getContact(JSONObject jsonObject)
    {
        Contact contact = null;

        try
        {
            contact = new Contact();
            JSONObject contactJson = jsonObject.getJSONObject("contact");

            contact = Contact.fromJSON(contactJson);
        }
        catch (JSONException e)
        {
            contact = null;
            CCLogger.error(TAG, "getContact",
                    String.format("Error getting contact from json!. jsonObject = %s. Error message = %s", jsonObject, e.getLocalizedMessage()), e);
        }

        return contact;
    }
}
