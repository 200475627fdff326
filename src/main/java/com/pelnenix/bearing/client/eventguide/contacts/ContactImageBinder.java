/*
 * Supplies image loadables for a list: a String is used directly as the image key, a Contact
 * supplies its avatar URL, and any other object, or a Contact with no avatar URL, yields null.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;

public class ContactImageBinder extends ImageBinder {

    public ContactImageBinder(int placeholderId) {
        super(placeholderId);
    }

    @Override
    public ILoadable getLoadable(Object object) {
        ILoadable result = null;
        if (object instanceof String) {
            String imageKey = (String) object;
            result = new ListLoadable(imageKey);
        } else if (object instanceof Contact) {
            Contact contact = (Contact) object;
            if (contact.getAvatarUrl() != null) {
                result = new ListLoadable(contact.getAvatarUrl());
            }
        }
        return result;
    }

    @Override
    public boolean hasLoadableKeys() {
        return true;
    }

}
