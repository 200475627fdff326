package com.pelnenix.bearing.client.socialsharing.models;

public class SharedItem {
}
