package com.pelnenix.bearing.client.model.sync;

public class DeletedItem {
}
