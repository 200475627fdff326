/*
 * Represents one session row: which sessions are loaded, their presenters, and how a row is sent
 * between Android components. getSessions runs one of three queries on the "activities" table,
 * chosen by SessionType. For each result row it runs a second query on people joined with
 * presenters, so one call makes 1 + N queries for N sessions. Each row's presenter names are
 * joined into one display string. Rows are Parcelable, so the constructor that takes a Parcel must
 * read fields in exactly the order writeToParcel writes them.
 */
package com.pelnenix.bearing.client.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SessionRow implements Parcelable
{
    private String oid;
    private String name;
    /**
     * Presenter display names joined with ", " in sort_order_key order; stays null when the
     * session has no presenter rows.
     */
    private String presenterList;
    private Date startTime;
    private Date endTime;
    
    public SessionRow()
    {
        
    }
    
    /**
     * Reads oid, name, presenterList, start and end in the same order writeToParcel writes them;
     * changing one order without the other mixes up fields.
     */
    public SessionRow(Parcel src)
    {
        oid = src.readString();
        name = src.readString();
        presenterList = src.readString();        
        long tempStart = src.readLong();
        // -1 is the marker writeToParcel uses for a null date, so it turns back into null rather
        // than a Date.
        startTime = (tempStart != -1) ? new Date(tempStart) : null;        
        long tempEnd = src.readLong();
        endTime = (tempEnd != -1) ? new Date(tempEnd) : null;        
    }
    
    /**
     * Chooses how getSessions reads its oid argument: as a parent activity for SUBSESSION, as one
     * side of a related pair for RELATED, and as a person oid for PRESENTING.
     */
    public static enum SessionType {
        SUBSESSION, RELATED, PRESENTING;
    }
    
    /**
     * Returns a new list that is empty when the query finds no rows. All three queries sort by
     * start time, then name ignoring case, then end time.
     */
    static public List<SessionRow> getSessions(SessionType type, String targetSessionOid)
    {
        List<SessionRow> returnList = new ArrayList<SessionRow>();
        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();                        
        
        String columnString = String.format("%s, %s, %s, %s ", "oid", "name", 
                "start_datetime", "end_datetime");
        
        Cursor activitiesCursor = null;
        try
        {
            String sql;
            // All three query shapes have exactly one "?" placeholder, so this one-element array
            // serves every case.
            String[] args = new String[1];
            args[0] = targetSessionOid;
            switch ( type ) {
                case SUBSESSION:
                    
                    // Sub-sessions are activities whose parent_activity_oid equals the given oid.
                    sql = "SELECT %s FROM %s WHERE %s=? ORDER by %s";
                    sql = String.format(sql, columnString, "activities", "parent_activity_oid",
                            "datetime(start_datetime) ASC, name COLLATE NOCASE ASC, datetime(end_datetime) ASC ");
                    activitiesCursor = queryHelper.cursorForRawQuery(sql, args);
                    break;
                    
                case RELATED:
                    // The subquery selects activity_oid_two, aliased as oid, from pairs whose
                    // activity_oid_one is the given oid, so only the other side of each pair is
                    // returned.
                    sql = "SELECT %s FROM %s WHERE oid IN (SELECT %s oid FROM %s WHERE %s=?) ORDER by %s";
                    sql = String.format(sql, columnString, "activities", "activity_oid_two", "v_related_activities", "activity_oid_one",
                            "datetime(start_datetime) ASC, name COLLATE NOCASE ASC, datetime(end_datetime) ASC ");
                    activitiesCursor = queryHelper.cursorForRawQuery(sql, args);
                    break;
                    
                case PRESENTING:
                    // Finds activities that the given person presents, through the presenters
                    // table, and passes the EVENT database context explicitly.
                    activitiesCursor = queryHelper.cursorForQuery(
                            "activities",
                            new String[] { "oid", "name", "start_datetime", "end_datetime" },
                            String.format("oid IN (SELECT %s oid FROM %s WHERE %s=?)", "activity_oid", "presenters", "person_oid"),
                            args,
                            null, "datetime(start_datetime) ASC, name COLLATE NOCASE ASC, datetime(end_datetime) ASC ", null, DBContext.DBContextType.EVENT);
                    break;
            } 
            
            // moveToFirst returns false when there are no rows, so the do/while loop is skipped
            // and the empty list is returned.
            if (activitiesCursor != null && activitiesCursor.moveToFirst())
            {               
                // A single list is reused for all sessions and cleared after each join, so names
                // from one session do not carry over to the next.
                List<String> speakerStringSet = new ArrayList<String>();                                
                do
                {     
                    SessionRow row = new SessionRow();                    
                    
                    row.setOid(activitiesCursor.getString (activitiesCursor.getColumnIndex ("oid")));
                    row.setName(activitiesCursor.getString (activitiesCursor.getColumnIndex ("name")));
                    // Start and end strings are turned into Dates by SyncDateHelper using the
                    // selected event's time zone.
                    row.setStartDatetime(SyncDateHelper.getDate (
                            activitiesCursor.getString(activitiesCursor.getColumnIndex ("start_datetime")),
                            Event.getSelectedEventTimeZone()));
                    row.setEndDatetime(SyncDateHelper.getDate (
                            activitiesCursor.getString (activitiesCursor.getColumnIndex ("end_datetime")),
                            Event.getSelectedEventTimeZone()));
                    
                    // Build the list of presenters, if any.
                    String presenterQuery = "SELECT %s, %s, %s FROM %s, %s WHERE %s.%s=%s.%s AND %s.%s=? ORDER by %s";
                    // Joins people to presenters on people.oid = presenters.person_oid, keeps this
                    // session's activity_oid, and orders by sort_order_key.
                    presenterQuery = String.format(presenterQuery,
                            "first_name", "last_name", "display_name",
                            "people", "presenters",
                            "people", "oid", "presenters", "person_oid",
                            "presenters", "activity_oid",
                            "sort_order_key");
                    
                    Cursor presenterCursor = queryHelper.cursorForRawQuery(presenterQuery, new String[] { row.getOid() });
                    if (presenterCursor != null)
                    {
                        try
                        {
                            if (presenterCursor.moveToFirst())
                            {
                                String firstName;
                                String lastName;
                                String displayName;                                
                                do
                                {
                                    firstName = presenterCursor.getString(presenterCursor.getColumnIndex("first_name"));
                                    lastName = presenterCursor.getString(presenterCursor.getColumnIndex("last_name"));
                                    displayName = presenterCursor.getString(presenterCursor.getColumnIndex("display_name"));
                                    FullName fullname = new FullName (firstName, lastName, displayName, 200);
                                    speakerStringSet.add (fullname.toString());
                                }
                                while (presenterCursor.moveToNext());
                                // For example, presenters formatted as "Ann Lee" and "Bo Park"
                                // give "Ann Lee, Bo Park".
                                String speakerString = TextUtils.join (", ", speakerStringSet);
                                row.setPresenterList(speakerString);
                                speakerStringSet.clear();
                            }
                        }
                        finally
                        {
                            if (presenterCursor != null)
                                presenterCursor.close();
                        }                        
                    }      
                    // Every session is added, including those with no presenters, whose
                    // presenterList then stays null.
                    returnList.add(row);
                } while (activitiesCursor.moveToNext());
            }
        }
        finally
        {
            // The finally block closes the outer cursor even when a nested query or a row
            // conversion throws.
            if (activitiesCursor != null)
            {
                activitiesCursor.close();
            }
        }
        return returnList;
    }

    public String getOid()
    {
        return oid;
    }

    public void setOid(String oid)
    {
        this.oid = oid;
    }

    public String getPresenterList()
    {
        return presenterList;
    }

    public void setPresenterList(String presenterList)
    {
        this.presenterList = presenterList;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Date getStartDatetime()
    {
        return startTime;
    }

    public void setStartDatetime(Date startDatetime)
    {
        this.startTime = startDatetime;
    }

    public Date getEndDatetime()
    {
        return endTime;
    }

    public void setEndDatetime(Date endDatetime)
    {
        this.endTime = endDatetime;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {               
        dest.writeString(this.oid);
        dest.writeString(this.name);
        dest.writeString(this.presenterList);
        // A null date is written as -1, because a Parcel long has no null value.
        dest.writeLong(this.startTime != null ? this.startTime.getTime() : -1);
        dest.writeLong(this.endTime != null ? this.endTime.getTime() : -1);        
    }
    
    /**
     * Android uses this creator to rebuild rows and row arrays from a Parcel.
     */
    public static final Parcelable.Creator<SessionRow> CREATOR = new Parcelable.Creator<SessionRow>() 
    {
        public SessionRow createFromParcel(Parcel in) 
        {
            return new SessionRow(in);
        }
        
        public SessionRow[] newArray(int size)
        {
            return new SessionRow[size];
        }
    };
    
}
