package com.pelnenix.bearing.client.eventguide.me.model;

public class MeListItem {
}
