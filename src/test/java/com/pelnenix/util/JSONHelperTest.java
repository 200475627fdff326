/*
 * Exercises small helpers of com.pelnenix.util with plain inputs and their edge cases: generated
 * oids, list filtering, a Parcelable turned into bytes and back, and the memory check for bitmaps
 * besides the JSON helpers. Most helpers are also handed null and must return an empty or null
 * result rather than throw. Each test builds its own inputs, so they share no state and may run in
 * any order.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Deep JSON equality (theme and token change checks rest on it) and rows turned into JSON. */
@RunWith(RobolectricTestRunner.class)
public class JSONHelperTest {

    @Test
    public void equalityIgnoresKeyOrderButNotValuesOrArrayOrder() throws Exception {
        JSONObject a = new JSONObject("{\"x\":1,\"img\":{\"w\":2,\"tags\":[\"a\",\"b\"]},\"n\":null}");
        // Same keys in another order and w as 2.0 rather than 2, so equality must treat these as
        // the same number.
        JSONObject b = new JSONObject("{\"n\":null,\"img\":{\"tags\":[\"a\",\"b\"],\"w\":2.0},\"x\":1}");
        assertTrue(JSONHelper.jsonEquals(a, b));
        assertTrue(JSONHelper.jsonEquals(null, null));

        // Only the tags are swapped, so arrays compare by position.
        assertFalse(JSONHelper.jsonEquals(a, new JSONObject("{\"n\":null,\"img\":{\"tags\":[\"b\",\"a\"],\"w\":2},\"x\":1}")));
        assertFalse(JSONHelper.jsonEquals(a, new JSONObject("{\"n\":null,\"img\":{\"tags\":[\"a\",\"b\"],\"w\":3},\"x\":1}")));
        // Drops "n":null: a key holding null counts, so a missing key differs from a null one.
        assertFalse(JSONHelper.jsonEquals(a, new JSONObject("{\"img\":{\"tags\":[\"a\",\"b\"],\"w\":2},\"x\":1}")));
        // String "1" against number 1: values of different types are not coerced.
        assertFalse(JSONHelper.jsonEquals(new JSONObject("{\"x\":\"1\"}"), new JSONObject("{\"x\":1}")));
        // One null side is unequal, though two nulls are equal above.
        assertFalse(JSONHelper.jsonEquals(a, null));
    }

    @Test
    public void rowBecomesObjectWithNullColumnsKept() throws Exception {
        ContentValues row = new ContentValues();
        row.put("oid", "s1");
        row.put("capacity", 40);
        row.putNull("location_oid");
        JSONObject json = JSONHelper.contentValueToJSONObject(row);
        assertEquals("s1", json.getString("oid"));
        assertEquals(40, json.getInt("capacity"));
        // isNull alone would also be true for a missing key, so has proves the null column was
        // kept.
        assertTrue(json.has("location_oid"));
        assertTrue(json.isNull("location_oid"));
        // A null row gives an empty object rather than an exception.
        assertEquals(0, JSONHelper.contentValueToJSONObject(null).length());
    }

    @Test
    public void oidsAreFreshHexStrings() {
        String oid = OidGenerator.generateOidString();
        assertTrue(oid.matches("[0-9a-f]{32}"));
        // Only two calls are compared, so this shows the oids differ, not that they never repeat.
        assertFalse(oid.equals(OidGenerator.generateOidString()));
    }

    @Test
    public void filterKeepsMatchingItemsInOrder() {
        assertEquals(java.util.Arrays.asList(2, 4),
                CollectionUtility.filter(java.util.Arrays.asList(1, 2, 3, 4), item -> item % 2 == 0));
        // A null list gives an empty result, not an exception.
        assertTrue(CollectionUtility.filter(null, item -> true).isEmpty());
    }

    @Test
    public void bytesRoundTripAParcelable() {
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putString("oid", "r1");
        byte[] bytes = ParcelableUtility.toByteArray(bundle);
        android.os.Bundle back = ParcelableUtility.toParcelable(bytes, android.os.Bundle.CREATOR);
        assertEquals("r1", back.getString("oid"));
        // Null bytes give null instead of throwing.
        assertEquals(null, ParcelableUtility.toParcelable(null, android.os.Bundle.CREATOR));
    }

    @Test(expected = MemoryChecker.MemoryCheckError.class)
    public void aBitmapLargerThanTheHeapIsRefused() throws Exception {
        // 200000 by 200000 is 40,000,000,000 pixels, beyond any test heap, so the check must throw
        // MemoryCheckError rather than return.
        MemoryChecker.canAllocateBitmap(200000, 200000);
    }
}
