/*
 * Turns one Contact into a batch of ContentProviderOperations that create a device contact through
 * the Contacts provider. The first operation inserts the raw contact. Each later operation inserts
 * one data row whose RAW_CONTACT_ID is a back reference to the result of that first insert. So the
 * list must be applied as one batch, in order. Optional fields that are empty add no row. The
 * nickname, email and address rows are always added, even when their values are empty.
 */
package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.CCLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ContactContentProviderBuilder {
	
	/**
	 * Builds the batch in this order: raw contact, name, group, nickname, organization, phones,
	 * email, address, note, websites, social links, photo. The groupId is written as the group row
	 * id of the membership row. A "phone" account gives a raw contact with null account name and
	 * type. Any other account gives one tied to that account's name and type.
	 */
	ArrayList<ContentProviderOperation> generateContentProviderContactOperation(Account account, Contact contact, long groupId) {
		
		ArrayList<ContentProviderOperation> operation = new ArrayList<ContentProviderOperation>();
		
		// The list is empty here, so this is always 0. It is the position of the raw contact
		// insert that every data row refers back to.
		int startIndex = operation.size();
		
		
		boolean binded = isPhone(account);
		// This must be the first operation added, because every later row uses startIndex to point
		// back to this insert.
		operation.add(binded ? buildAccount( null ) : buildAccount( account ) );
		
		ContentProviderOperation fullName = buildFullName(startIndex, contact.getFirstName(), contact.getLastName());
		if (fullName != null) {
			operation.add(fullName);
		}
		
		// buildGroup returns null when no event is selected, in which case no group row is added.
		ContentProviderOperation group = buildGroup(startIndex, groupId);
		if (group != null) {
			operation.add(group);
		}
		
		operation.add(buildNickname(startIndex, contact.getDisplayName()));
		
		ContentProviderOperation organization = buildOrganization(startIndex, contact.getOrganizationName(), contact.getJobTitle());
		if (organization != null) {
			operation.add(organization);
		}
		
		ContentProviderOperation phoneMobile = buildPhoneNumberOperation(startIndex, contact.getPhoneMobile(), CommonDataKinds.Phone.TYPE_MOBILE);
		if (phoneMobile != null) {
			operation.add(phoneMobile);
		}
		
		ContentProviderOperation phoneWork = buildPhoneNumberOperation(startIndex, contact.getPhoneWork(), CommonDataKinds.Phone.TYPE_WORK);
		if (phoneWork != null) {
			operation.add(phoneWork);
		}
		
		ContentProviderOperation otherPhone = buildPhoneNumberOperation(startIndex, contact.getPhoneOther(), CommonDataKinds.Phone.TYPE_CUSTOM, contact.getPhoneOtherType());
		if (otherPhone != null) {
			operation.add(otherPhone);
		}
		
		operation.add(buildDisplayEmail(startIndex, contact.getDisplayEmail()));
		
		// Joins both address lines with a space. For example, "12 Main St" and "Apt 4" give "12
		// Main St Apt 4". With only the first line there is a trailing space, and with neither
		// line the street is empty.
		StringBuilder addressTemp = new StringBuilder();
		if( contact.getAddress() != null ) {
			addressTemp.append( contact.getAddress() );
			addressTemp.append( " " );
		}
		if( contact.getAddress2() != null ) {
			addressTemp.append( contact.getAddress2() );
		}

		operation.add(buildAddress(startIndex, addressTemp.toString(), contact.getCity(), contact.getState(), contact.getZipcode(), contact.getCountry()) );

		if (!TextUtils.isEmpty(contact.getBio())) {
			operation.add(buildNote(startIndex, contact.getBio()));
		}

		if (!TextUtils.isEmpty(contact.getWebsite())) {
			operation.add(buildWebsite(startIndex, contact.getWebsite()));
		}

        if (!TextUtils.isEmpty(contact.getWebsite2())) {
            operation.add(buildWebsite(startIndex, contact.getWebsite2()));
        }

		if (!TextUtils.isEmpty(contact.getTwitterUrl())) {
			operation.add(buildSocialLink(startIndex, contact.getTwitterUrl(), ApplicationDelegate.getContext().getResources().getString(R.string.universal_twitter)));
		}

		if (!TextUtils.isEmpty(contact.getFacebookUrl())) {
			operation.add(buildSocialLink(startIndex, contact.getFacebookUrl(), ApplicationDelegate.getContext().getResources().getString(R.string.cc_facebook)));
		}

		if (!TextUtils.isEmpty(contact.getLinkedinUrl())) {
			operation.add(buildSocialLink(startIndex, contact.getLinkedinUrl(), ApplicationDelegate.getContext().getResources().getString(R.string.cc_linkedin)));
		}

        // A null bitmap adds no photo row.
        Bitmap avatar = ImageLoader.loadImageSync(contact.getAvatarUrl());

		if (avatar != null) {
			ContentProviderOperation thumbnail = buildThumbnailOperation(startIndex, avatar);
			if (thumbnail != null) {
				operation.add(thumbnail);
			}
		}

		return operation;
	}
	
	/**
	 * Adds the raw contact to the contacts group with row id groupId, only while an event is
	 * selected.
	 */
	private ContentProviderOperation buildGroup(int index, long groupId) {
		if(Event.getSelectedEvent() == null) {
			return null;
		}
		ContentProviderOperation groupOperation = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, index)
                
                .withValue( ContactsContract.Data.MIMETYPE,
                				ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE )
                .withValue( ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId)
                
                .build();
		return groupOperation;
	}

	private ContentProviderOperation buildWebsite(int index, String website) {
		ContentProviderOperation websiteOperation = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, index)

				.withValue( ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
				.withValue( ContactsContract.CommonDataKinds.Website.DATA, website)
				.withValue( ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK)

				.build();
		return websiteOperation;
	}

	/**
	 * Stored as a Website row of custom type, with the service name from the app resources as its
	 * label.
	 */
	private ContentProviderOperation buildSocialLink(int index, String url, String serviceName) {
		ContentProviderOperation websiteOperation = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, index)

				.withValue( ContactsContract.Data.MIMETYPE,
								ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
				.withValue( ContactsContract.CommonDataKinds.Website.DATA, url)
				.withValue( ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM)
				.withValue( ContactsContract.CommonDataKinds.Website.LABEL, serviceName)
				.build();

		return websiteOperation;
	}

	private ContentProviderOperation buildNote(int index, String note) {
		ContentProviderOperation noteOperation = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, index)

				.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
				.withValue(ContactsContract.CommonDataKinds.Note.NOTE, note)

				.build();
		return noteOperation;
	}

	private boolean isPhone(Account account) {
		// Compares only the type string, and this decides whether the raw contact gets null
		// account columns.
		return "phone".equals(account.type);
	}
	
	private ContentProviderOperation buildAddress(int index, String street, String city, String state, String zipcode, String country) {
		
		// MIMETYPE is set again before each column with the same value, so the one row ends up
		// with that mimetype and all five postal columns.
		ContentProviderOperation addressOperation = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, index)

                .withValue( ContactsContract.Data.MIMETYPE,
                				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue( ContactsContract.CommonDataKinds.StructuredPostal.STREET, street)

                .withValue( ContactsContract.Data.MIMETYPE,
                				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue( ContactsContract.CommonDataKinds.StructuredPostal.CITY, city)

                .withValue( ContactsContract.Data.MIMETYPE,
                				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue( ContactsContract.CommonDataKinds.StructuredPostal.REGION, state )
                
                .withValue( ContactsContract.Data.MIMETYPE,
                				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue( ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, zipcode )
                
                .withValue( ContactsContract.Data.MIMETYPE,
                				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue( ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country )
                
                .build();
		
		return addressOperation;
	}
	
	private ContentProviderOperation buildDisplayEmail(int index, String email) {
		
		ContentProviderOperation displayEmailOperation = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, index)

                .withValue( ContactsContract.Data.MIMETYPE,
                				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue( ContactsContract.CommonDataKinds.Email.DATA, email )

                .withValue( ContactsContract.CommonDataKinds.Email.TYPE,
                				ContactsContract.CommonDataKinds.Email.TYPE_WORK )
                
                .build();
		
		return displayEmailOperation;
	}
	
	private ContentProviderOperation buildAccount( Account account ) {
		ContentProviderOperation.Builder builder = null;
		
		if( account == null ) {
			builder = ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI)
	                .withValue( RawContacts.ACCOUNT_NAME, null )
	                .withValue( RawContacts.ACCOUNT_TYPE, null );
		} else {
			builder = ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI)
	                .withValue( RawContacts.ACCOUNT_NAME, account.name )
	                .withValue( RawContacts.ACCOUNT_TYPE, account.type );
		}
		
		return builder.build();
	}
	
	private ContentProviderOperation buildOrganization(int index, String companyName, String jobTitle) {
		
		// Gives null, so no row is added, only when both values are empty. Otherwise only the
		// non-empty columns are set.
		if (TextUtils.isEmpty(companyName) && TextUtils.isEmpty(jobTitle)) {
			return null;
		}
		
		Builder organizationBuilder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, index)

                .withValue( ContactsContract.Data.MIMETYPE,
                				ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
		
		if (!TextUtils.isEmpty(companyName)) {
			organizationBuilder.withValue( ContactsContract.CommonDataKinds.Organization.COMPANY, companyName );
		}

		if (!TextUtils.isEmpty(jobTitle)) {
			organizationBuilder.withValue( ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle);
		}
		
		ContentProviderOperation organizationOperation = organizationBuilder.build();
		
		return organizationOperation;
	}
	
	private ContentProviderOperation buildNickname(int index, String nickname) {
		Builder builder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, index)

                .withValue( ContactsContract.Data.MIMETYPE,
                				ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE );

		// When the nickname is empty the row is still inserted, holding only its mimetype.
		if (!TextUtils.isEmpty(nickname)) {
			builder.withValue( ContactsContract.CommonDataKinds.Nickname.NAME, nickname );
		}
		
		ContentProviderOperation nicknameOperation = builder.build();
		
		return nicknameOperation;
	}
	
	private ContentProviderOperation buildFullName(int index, String firstName, String lastName) {
		
		// Gives null when both name parts are empty. Otherwise only the non-empty parts are set as
		// given and family name.
		if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
			return null;
		}
		
		Builder builder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, index)

                .withValue( ContactsContract.Data.MIMETYPE,
                				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		
		if (!TextUtils.isEmpty(firstName)) {
			builder.withValue( ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
		}
		
		if (!TextUtils.isEmpty(lastName)) {
			builder.withValue( ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
		}
		
		ContentProviderOperation displayNameOperation = builder.build();
		
		return displayNameOperation;
	}
	
	private ContentProviderOperation buildPhoneNumberOperation(int index, String phoneNumber, int phoneType) {
		
		if (TextUtils.isEmpty(phoneNumber)) {
			return null;
		}
		
		Builder builder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, index);
		
		builder.withValue( ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE );
		builder.withValue( ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber );
		builder.withValue( ContactsContract.CommonDataKinds.Phone.TYPE, phoneType);
		
		ContentProviderOperation phoneOperation = builder.build();
		
		return phoneOperation;
	}

	/**
	 * Used for the third number: the type is custom, and the label, for example the contact's own
	 * phone type text, is set only when non-empty.
	 */
	private ContentProviderOperation buildPhoneNumberOperation(int index, String phoneNumber, int phoneType, String label) {

		if (TextUtils.isEmpty(phoneNumber)) {
			return null;
		}

		Builder builder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference( ContactsContract.Data.RAW_CONTACT_ID, index);

		builder.withValue( ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE );
		builder.withValue( ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber );
		builder.withValue( ContactsContract.CommonDataKinds.Phone.TYPE, phoneType);
		if (!TextUtils.isEmpty(label)) {
			builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, label);
		}
		ContentProviderOperation phoneOperation = builder.build();

		return phoneOperation;
	}
	
	private ContentProviderOperation buildThumbnailOperation(int index, Bitmap avatarBitmap) {

        if (avatarBitmap == null) {
            return null;
        }

		ByteArrayOutputStream stream;
		try {
			stream  = new ByteArrayOutputStream();

		    // Encodes the avatar as JPEG at quality 100 into memory. Its bytes become the Photo
		    // blob. Any exception gives null, and the caller then adds no photo row.
		    avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		} catch (Exception e) {
			CCLogger.error("Error loading bitmap");
			return null;
		}

		ContentProviderOperation imageOperation = ContentProviderOperation
		.newInsert(ContactsContract.Data.CONTENT_URI)
		.withValueBackReference( ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, index)
		.withValue( ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE )
		.withValue( ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray())
		.build();
		
		return imageOperation;
	}
}
