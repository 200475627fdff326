package com.pelnenix.bearing.client.eventguide.contacts.item;

public class ContactItem {
}
