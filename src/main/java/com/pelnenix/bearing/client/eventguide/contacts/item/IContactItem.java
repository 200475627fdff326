package com.pelnenix.bearing.client.eventguide.contacts.item;

public interface IContactItem {
}
