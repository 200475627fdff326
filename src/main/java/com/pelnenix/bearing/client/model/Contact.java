package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "contacts")
public class Contact extends ContactablePerson implements Parcelable, IUpSyncable {
    private static final String TAG = Contact.class.getSimpleName();	
	
	public Contact() {
		super();
	}

	public Contact(ContentValues values) {
		super();
	    initialize(values);
	}

	public Contact(Parcel in) {
        super(in);
    }
	
	/**
	 * Returns a full contact object when a contact is scanned 
	 * @param sQRCodeMcard The formatted string provided in a QR code 
	 * @return the fully formed contact object
     */
	public static Contact fromMecard(String sQRCodeMcard) {
		// Expects a full "MECARD:..." string. The prefix is cut by length, not checked, so input
		// shorter than the prefix throws.
		Contact contact = getContactFromQRCodeInfo(getContactInfoFromQRCode(sQRCodeMcard));
		return contact;
	}

	@Override
	public String getSocialDataEntityTableName() {
		return "contacts";
	}

	@Override
	public String getSocialDataEntityOid() {
		return this.getOid(); 
	}
	

	/**
	 * Return whether this contact was directly added by the user from the scan tab
	 * @return  true if the user scanned this contact; otherwise, false
	 */
	public boolean isScannedContact() {
		// Only contacts whose source is exactly "scan" count; getContactFromQRCodeInfo sets that
		// value.
		return TextUtils.isEmpty(this.getSource()) == false && this.getSource().equals("scan"); 
	}
	
	/**
	 * Provide display by either showing a display name or first and last name with suffix
	 */
	public String fullNameWithSuffix() {
		String sName = null;
		
		sName = getDisplayName();
		if (TextUtils.isEmpty(sName) == false) {
			return sName;
		} else {
			return super.fullNameWithSuffix();
		}
	}
	
	/**
	 * Parse the contact information from a dictionary formatted list of a scanned QR code
	 * into an individual contact  
	 * @param mCardInfo  a dictionary containing mecard information to convert to a Contact
	 * @return the newly created contact object
	 */
	protected static Contact getContactFromQRCodeInfo(HashMap<String, String> mCardInfo) {
		Contact contact = new Contact();
		Boolean bNameParsed = false;
		String sNotValidName = "";
		
		String sName = mCardInfo.get("N");
		if (sName != null) {
			// N is read as "last,first". A single part, without a comma, counts as not parsed.
			bNameParsed = parseNameAsLastFirst(sName.split(","), contact);
		}
		
		String sNickname = mCardInfo.get("NICKNAME");
		// Display name priority is NICKNAME, then the raw N value when it could not be split, else
		// an empty string. A parsed name leaves the display name unset.
		if (TextUtils.isEmpty(sNickname) == false) {
			contact.setDisplayName(sNickname);
		} else if (TextUtils.isEmpty(sName) == false && 
			  TextUtils.isEmpty(sNickname) && bNameParsed == false) {
			contact.setDisplayName(sName);
		} else if (bNameParsed == false) {
			contact.setDisplayName(sNotValidName);
		}
		
		String sAddress = mCardInfo.get("ADR");
		if (sAddress != null) {
			// Empty address parts are dropped, and the rest are joined with ", ", e.g. ",Main
			// St,,Town" gives "Main St, Town".
			String[] addressParts = sAddress.split(",");
			boolean addressHasContent = false;
			StringBuilder builder = new StringBuilder();
			
			for (String addressPart : addressParts) {
				if (addressPart.length() > 0) {
					if (addressHasContent == true) {
						builder.append(", ");
					}
					builder.append(addressPart);
					addressHasContent = true;
				}
			}
			contact.setAddress(builder.toString());
		}
		contact.setBio(mCardInfo.get("NOTE"));
		contact.setPhoneMobile(mCardInfo.get("TEL"));
		// Relies on the key numbering done during parsing: a second TEL becomes TEL2 and a second
		// EMAIL becomes EMAIL2. A third or later value is not read.
		contact.setPhoneOther(mCardInfo.get("TEL2"));
		contact.setWebsite(mCardInfo.get("URL"));
		contact.setDisplayEmail(mCardInfo.get("EMAIL"));
		contact.setAccountEmail(mCardInfo.get("EMAIL2")); 
		contact.setTwitterUrl(mCardInfo.get("TWITTER"));
		
		contact.setSource("scan");
		contact.setStatus(Status.accepted);
		contact.setSharedOrReceived(SharedOrReceived.received);
		
		return contact;
	}

	
	/**
	 * Parse the contact scanned in list to build a valid dictionary
	 * @param sQRCodeInfo  a string for the build a valid dictionary
	 * @return the hash map of the scanned contact 
	 */
	protected static HashMap<String, String> getContactInfoFromQRCode(String sQRCodeInfo) {
		HashMap<String, String> contactInfo;
		final String sMCard = "MECARD:";
		final String sMCardSeperator = ";";
		final String sValueDelimeter = ":";
		int iStart = 0;
		
		iStart = sMCard.length();
        sQRCodeInfo = sQRCodeInfo.substring(iStart);

        String[] sContactInfoItems = sQRCodeInfo.split(sMCardSeperator);
        contactInfo = new HashMap<String, String>();
        
        for (String sContactInfoItem : sContactInfoItems) {
        	String[] sInfoParts = sContactInfoItem.split(sValueDelimeter);
    		
    		StringBuilder sValue = new StringBuilder();
    		String sKey = sInfoParts[0];
    		
    		if (sInfoParts.length == 2) {
    			sValue.append(sInfoParts[1]);
    		} else if (sInfoParts.length > 2) {
	            sValue.append(sInfoParts[1]);
	            for (int j = 2; j < sInfoParts.length; j++) {
	            	sValue.append( sValueDelimeter + sInfoParts[j]);
	            }
    		}
    		
    		String sFinalizedValue = sValue.toString();  
    		
    		if (sKey != null && sFinalizedValue != null) {
    			// repeated keys are stored as KEY, KEY2, KEY3, ...
	    		String sSequence = "";
                int iSequenceCount = 1;
	    		// e.g. three TEL entries are stored as TEL, TEL2 and TEL3.
	    		while (contactInfo.containsKey(sKey + sSequence)) {
	    			iSequenceCount++;
	    			sSequence = String.valueOf(iSequenceCount);
	    		}
	    		
	    		contactInfo.put(sKey + sSequence, sFinalizedValue);
    		}
        }
        
		return contactInfo;
	}
	
	public String getDisplayName() {
		return this.getAsString("display_name");
	}
	
	public void setDisplayName(String sDisplayName) {
		put("display_name", sDisplayName);
	}

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> props = super.propertyNamesAndTypes();

        props.put("is_saved", Integer.class);
        props.put("display_name", String.class);
        props.put("source", String.class);
        props.put("status", String.class); // pending, accepted etc
        props.put("shared_or_received", String.class);
        return props;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String property) {
        return propertyNamesAndTypes().get(property);
    }

    /**
     * Parses the name of a contact from the mCard format
     * @param nameParts Java String Array of contact name parts
     * @param contact the contact to set the parsed last and first name on
     * @return true if the method was successfully able to parse the name as last and first
     * 		otherwise, false
     */
    private static boolean parseNameAsLastFirst(String[] nameParts, Contact contact) {
    	// Any split with two or more parts counts as parsed, even if both parts are empty.
    	Boolean bNameParsed = true;
    	if (nameParts.length == 1) {
    		bNameParsed = false;
    	} else {
    		String sLastName = nameParts[0];
    		if (TextUtils.isEmpty(sLastName) == false) {
    			contact.setLastName(sLastName);
    		}
    		
    		if (nameParts.length > 1) {
    			String sFirstName = nameParts[1];
    			if (TextUtils.isEmpty(sFirstName) == false) {
    				contact.setFirstName(sFirstName);
    			}
    		}
    	} 
    	
    	return bNameParsed;
    }

    public String getSource() {
    	return this.getAsString("source");
    }
    
    public void setSource(String sSource) {
    	this.put("source", sSource);
    }
    
    public void setIsSaved(Integer isSaved) {
        this.put("is_saved", isSaved);
    }
    
    
    /**
     * Returns the contact status.
     */
    public String getStatus() {
    	return this.getAsString("status");
    }
    
    /**
     * Returns the {@link Status} enumerated from the contact {@link Status} or {@link Status#accepted} if it is null.
     * @return the {@link Status}.
     */
    public Status getStatusEnum() {
    	String rawValue = this.getStatus();
    	if (rawValue != null) {
    		// An unrecognized stored status makes valueOf throw IllegalArgumentException.
    		return Status.valueOf(rawValue);
    	} else {
    		return Status.accepted;
    	}
    }
    
    /**
     * Sets the {@link Status}.
     * @param status The {@link Status}.
     */
    public void setStatus(Status status) {
    	this.put("status", status != null ? status.name() : null);
    }
    
    /**
     * Returns the {@link SharedOrReceived}.
     * @return the {@link SharedOrReceived}.
     */
    public String getSharedOrReceived() {
    	return this.getAsString("shared_or_received");
    }
    
    /**
     * Sets the {@link SharedOrReceived}.
     * @param sharedOrReceived The {@link SharedOrReceived}.
     */
    public void setSharedOrReceived(SharedOrReceived sharedOrReceived) {
    	this.put("shared_or_received", sharedOrReceived.name());
    }
    
    /**
     * Sets the {@link Status}.
     * @param sStatus The {@link Status}.
     */
    public void setStatus(String sStatus) {
    	this.put("status", sStatus);
    }
    
    /**
     * Sets the {@link SharedOrReceived}.
     * @param sSharedOrReceived The {@link SharedOrReceived}.
     */
    public void setSharedOrReceived(String sSharedOrReceived) {
    	this.put("shared_or_received", sSharedOrReceived);
    }
    
    /**
     * Whether this contact was from a linkedin connection
     * @param bIsLinkedInConnection
     */
    public void setIsLinkedInConnection(boolean bIsLinkedInConnection) {
        this.put("is_linkedin_connection", bIsLinkedInConnection);
    }
    
	
    @Override
    protected boolean isIgnorableColumn(String columnName) {
    	// is_linkedin_connection can be set on the object but is never written as a column.
    	return super.isIgnorableColumn(columnName) || "is_linkedin_connection".equals(columnName);
    }
	
	@Override
	public String toString() {
		return super.getFormattedValues("oid", "display_name", "display_email");
	}
	
	/**
	 * Equality compares only hashes of oid, display name and display email, so different contacts
	 * can compare equal on a hash collision.
	 */
	@Override
	public int hashCode() {	
		return toString().hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		if (!(o instanceof Contact)) {
			return false;
		}

		Contact other = (Contact) o;

		return this.hashCode() == other.hashCode();
	}
	
	public enum Status {
		pending,
		accepted,
		ignored,
		requested
	}
	
	public enum SharedOrReceived {
		shared,
	    received
	}
	
	public void saveWithStatus(Status status) {
		this.setStatus(status);
		this.save();
	}
	
	public static void insertOrUpdateContact(Contact contact) {
		if (contact == null) {
			return;
		}
		
		// Uses update when a row with the same oid exists and save otherwise, so repeated sync
		// responses do not duplicate rows.
		Contact dbContact = findFirstByOid(Contact.class, contact.getOid());
        if (dbContact != null) {
            contact.update();
        } else {
            contact.save();
        }
	}

    /**
     * Convert a JSON Object to a Contact
     * @return the contact, or null if the JSON is null or cannot be parsed
     */
    public static Contact fromJSON(JSONObject jsonObject) {
        Contact result = null;
        if (jsonObject != null && ! JSONObject.NULL.equals(jsonObject)) {
            try {
                ContentValues values = jsonToContentValues(jsonObject);
                // status is copied explicitly after jsonToContentValues, so the server's contact
                // status is always kept when present.
                if (jsonObject.has("status")) {
                    values.put("status", jsonObject.getString("status"));
                }
                // So is is_public, which marks a share accepted (ContactSync reads it for the sender).
                if (jsonObject.has("is_public")) {
                    values.put("is_public", jsonObject.optBoolean("is_public"));
                }
                result = new Contact(values);
            } catch (JSONException e) {
                CCLogger.error(TAG, "fromJSON", "failed to parse object from JSON.", e);
            }
        }

        return result;
    }

    /**
     * Reads the contact from the sync response and inserts or updates it locally.
     */
    @Override
    public void onSyncSuccess(Object result) {

        Contact contact = null;
        // The response must wrap the contact under a "contact" key; any other shape is ignored.
        if (result instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) result;
            jsonObject = jsonObject.optJSONObject("contact");
            contact = fromJSON(jsonObject);
        }

        if (contact == null) {
            return;
        }

        // Persistence failures are logged rather than thrown, so a bad record does not break the
        // sync callback.
        try {
            Contact.insertOrUpdateContact(contact);
        } catch (Exception e) {
            CCLogger.error(TAG, "onSyncSuccess",
                    String.format("failed to insert or update contact. response = %s. Error message = %s", result, e.getLocalizedMessage()),
                    e);
        }
    }

    public static final Parcelable.Creator<Contact> CREATOR
            = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public JSONObject getSyncable() {
        return null;
    }
}
