package com.pelnenix.bearing.client.eventguide.model;

public class ShareComment {
}
