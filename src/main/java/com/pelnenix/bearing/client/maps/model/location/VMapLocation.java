/*
 * Wraps one ContentValues row as a map location, copying selected keys into fields when
 * constructed. It keeps the row itself, so parceling writes only the row and unparceling rebuilds
 * the fields through init. containsString supports text search, and getBounds/getPoint parse the
 * coordinates string on demand.
 */
package com.pelnenix.bearing.client.maps.model.location;

import android.content.ContentValues;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.util.GeometryUtility;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

public class VMapLocation implements Parcelable, CCMapConstants {
  String _locationName;
  String _entityName;
  String _locationOid;
  String _coordinates;
  Double _latitude;
  Double _longitude;
  String _startEndDate;
  String _tableName;
  String _entityRecordOid;
  ContentValues _contentValues;

  /**
   * Reads back the single ContentValues that writeToParcel writes, then rederives every field, so
   * the two methods must stay in step.
   */
  public VMapLocation(Parcel in) {
    _contentValues = in.readParcelable(null);
    init(_contentValues);
  }

  public VMapLocation(ContentValues values) {
    _contentValues = values;
    init(values);
  }

  /**
   * The entity name falls back to activity_name. The date text is formatted once here, and
   * latitude or longitude stay null when their keys are absent.
   */
  void init(ContentValues values) {
    _entityName = values.getAsString("entity_name");
    if(_entityName == null) {
      _entityName = values.getAsString("activity_name");
    }
    _locationName = values.getAsString("location_name");
    _locationOid = values.getAsString("location_oid");
    _coordinates = values.getAsString("coordinates");
    String startTime = values.getAsString("start_datetime");
    String endTime = values.getAsString("end_datetime");
    _startEndDate = formatStartEndDate(startTime, endTime);
    _tableName = values.getAsString("entity_table_name");
    _entityRecordOid = values.getAsString("entity_record_oid");
    _latitude = values.getAsDouble("latitude");
    _longitude = values.getAsDouble("longitude");
  }


  /**
   * Checks for a case-insensitive substring in the entity or location name, then a case-sensitive
   * substring in the date text, and finally an exact oid match. A null query gives false.
   */
  public boolean containsString(String string) {
    boolean contained = false;
    if(string != null) {
      contained = StringUtility.stringInStringIgnoreCase(_entityName, string)
          || StringUtility.stringInStringIgnoreCase(_locationName, string)
          || _startEndDate.contains(string);

      if(!contained) {
        if(_locationOid.equals(string)) {
          contained = true;
        }
      }
    }
    return contained;
  }

  public String getLocationName() {
    return _locationName;
  }

  public String getName() {
    return _entityName;
  }

  public String getCoordinates() {
    return _coordinates;
  }

  public String getLocationOid() {
    return _locationOid;
  }

  public Double getLatitude() {
    return _latitude;
  }

  public Double getLongitude() {
    return _longitude;
  }

  /**
   * Returns an empty string when both dates are null, so _startEndDate is never null because of
   * missing dates.
   */
  String formatStartEndDate(String start, String end) {
    String enabled = "";
    if (start != null || end != null) {
      enabled = DateUtility.formatDisplayableStartAndEndDate(start, end);
    }
    return enabled;
  }

  /**
   * The coordinates string is parsed anew on each call, and getPoint parses it again.
   */
  public Rect getBounds() {
    return new GeometryUtility().rectangleFromString(getCoordinates());
  }

  /**
   * The centre is computed in integers, as with any Rect.
   */
  public MapPoint getPoint() {
    Rect rect = getBounds();
    return new MapPoint(rect.centerX(), rect.centerY());
  }

  public static final Parcelable.Creator<VMapLocation> CREATOR
      = new Parcelable.Creator<VMapLocation>() {
    @Override
    public VMapLocation createFromParcel(Parcel in) {
      return new VMapLocation(in);
    }

    @Override
    public VMapLocation[] newArray(int size) {
      return new VMapLocation[size];
    }
  };

  /**
   * 0 because the parcel carries no file descriptors.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeParcelable(_contentValues, 0);
  }
}
