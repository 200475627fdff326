package com.pelnenix.bearing.client.util.db;

import android.content.ContentValues;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.IUserSettingable;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.Constants;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
* {@code DataMigrationManager} is used when a complete data repopulate is required,
* which is accomplished by deleting our local database (by putting it back to default factory settings)
* while saving off certain user data that should be preserved across this reset.
*
* DataMigrationManager takes in a list of objects and serializes the objects before writing them to a file.
* Subsequently on restore, the file is read and loaded into a local variable
* that is then used to recreate the objects as they were known before.
*/
public class DataMigrationManager {

	private static final String TAG = "DataMigrationManager";
	public static String USER_DATA_FILENAME = "userDataRestore.tmp";
	
	/** Singleton instance */
	private volatile static DataMigrationManager instance;
	
	/**
	 * Default List of table names we want to restore, so we can 
	 * instantiate the appropriate SyncObject classes based on this 
	 * list and restore their data post-upgrade
	 */
	protected static final String DATA_TABLES_EVENT_DEFAULT_LIST[] = {
			"event_settings","themes","bookmarks","compass_items","ratings",
			"contacts","reminders","schedule_items","schedule_item_invitees",
			"notifications","deleted_items"
	};
	
	protected static final String DATA_TABLES_APP_DEFAULT_LIST[] = {
	    "app_settings","events","users"
	};
	
	protected String userDataFile;

	/**
     * Singleton instance accessor.
     *
     * @return the shared DataMigrationManager
     */
	public static DataMigrationManager getInstance() {
		// This check is not synchronized. Two threads calling it at the same time can each create
		// an instance.
		if (null == instance) {
			instance = new DataMigrationManager();
		}
		return instance;
	}

	
	private DataMigrationManager() {
	}
	
	/**
	 * Full path to the user data file
	 */
	public String userDataFile() {
		// The path is computed once and cached, so later changes to the temp directory or file
		// name do not take effect for this instance.
		if (userDataFile == null) {
			userDataFile = FileManager.getTempAbsolutePath() + USER_DATA_FILENAME;
		}
	
		return userDataFile;
	}
	
	/**
	 * Gives you a list of tables we currently support saving user data for.
	 * @return A list of DB table names
	 */
	public String[] userDataTablesForType(DBContextType type) {
		// Any type other than APP, including null, selects the event list.
		return DBContextType.APP == type ? DATA_TABLES_APP_DEFAULT_LIST : DATA_TABLES_EVENT_DEFAULT_LIST;
	}
	
	/**
	 * Used to determine if we need to back up the database before copying over a new one
	 * @return true if the database that will be copied over contains changes that require
	 * 		   certain database tables be repopulated.  Essentially...what we're doing is
	 * 		   forcing a SYNC when the app database version is increased (from the value in PreferencesHelper)
	 *         and for that to happen we delete the contents of specific tables.
	 */
	public boolean databaseRecopyNeeded() {
		// Returns true for any stored app database version below 118, so bumping this threshold
		// forces the table repopulation on every install whose stored version is lower.
		return (118 > PreferencesHelper.getAppDbVersion());
	}
	
	/**
	 * Save user data for restoration following re-sync of the database
	 * @param dbContextType  Database context type
	 * @return  true if user data save was successful, false otherwise
	 */
	public boolean saveUserData(DBContextType dbContextType) {
		String tableNames[] = userDataTablesForType(dbContextType);
		ArrayList<String> userData = new ArrayList<String>();
		for (String nextTable: tableNames) {
			if (tableExists(nextTable, dbContextType)) {
				Class modelClassForTable = null;
				
				// In the event context the model class comes from the table name. In the app
				// context only the three listed tables map to a class, and any other name is
				// skipped.
				if (DBContextType.EVENT == dbContextType) {
					modelClassForTable = EntityMetadata.modelClassForTableName(nextTable);
				} else if (nextTable.equals("app_settings")) {
					modelClassForTable = Constants.CLASS_APP_SETTINGS;
				} else if (nextTable.equals("events")) {
					modelClassForTable = Constants.CLASS_EVENTS;
				} else if (nextTable.equals("users")) {
					modelClassForTable = Constants.CLASS_USER_PROFILES;
				} else {
					continue;
				}
				
				if (modelClassForTable != null) {
					// A null class or a null result skips the table without failing the whole
					// save.
					List<SyncObject> parsedObjects = SyncObject.allObjectsOfClass(modelClassForTable);
					if (parsedObjects != null) {
						synchronized(this) {
							for (SyncObject nextParsedObject : parsedObjects) {
								// Settings objects whose user flag is explicitly false are
								// skipped. A null flag is kept, so settings with unknown origin
								// are still saved.
								if (nextParsedObject instanceof AppSetting ||
									nextParsedObject instanceof EventSetting) {
									IUserSettingable userSettingable = (IUserSettingable) nextParsedObject;
									Boolean userSetting = userSettingable.getIsUserSetting();
									if (userSetting != null && !userSetting) { //Skip items that are not user-generated
										continue;
									}
								}
								
								String jsonObjectString = null;
								try {
									
	                                /* Refresh isDownloaded from the database file before serializing the event. */
	                                if (nextParsedObject instanceof Event) {
	                                	((Event)nextParsedObject).setIsDownloaded(DatabaseHelper.databaseFileExists(nextParsedObject.getOid()));
	                                	
	                                	// Events are wrapped in an object keyed by the element
	                                	// name for their class rather than going through
	                                	// serializeJSONObject. The restore side reads every entry
	                                	// back with deserializeJSONObject, so this wrapping has to
	                                	// stay readable by it.
	                                	JSONObject object = new JSONObject();
	                                	object.put(ObjectJSONSerializer.getJSONElementNameForClass(nextParsedObject.getClass()), ((Event)nextParsedObject).toJSON());
	                                	
	                                	jsonObjectString = object instanceof JSONObject ? JSONObjectInstrumentation.toString(object) : object.toString();
	                                } else {
	                                	/* Serialize our data before adding it to our file.  This way we can easily deserialize it upon restore */
	                                	jsonObjectString = ObjectJSONSerializer.serializeJSONObject(nextParsedObject, true);
	                                }
									
									// Entries that fail with JSONException are logged and dropped,
									// so the saved list can be shorter than the number of objects
									// read.
									userData.add(jsonObjectString);
								} catch (JSONException jsonEx) {
									CCLogger.warn(TAG, "saveUserData", "Error serializing jsonValue: " + jsonObjectString);
								}
							}
						}						
					}
				}
			}
		}
		
		// Any earlier file is removed before writing. If nothing was collected, no new file is
		// written, and restore then finds no file and returns false.
		if (FilesystemUtil.fileExists(userDataFile())) {
			if (!new File(userDataFile()).delete()) {
				CCLogger.error(TAG, "saveUserData", "failed to delete user data file");
			}
		}
		
		// Returns false when no table produced any entry, even though nothing went wrong. It also
		// returns false when the write fails.
		return (userData != null && !userData.isEmpty() && writeUserDataToFile(userData));
	}
	
	/**
	 * Queries SQLite master table to determine if a table of specified name exists
	 * @param tableName  Name of the table to check for
	 * @param dbContextType  Database context type in which the table may exist
	 * @return  true if the table is found in the database, false otherwise
	 */
	private boolean tableExists(String tableName, DBContextType dbContextType) {
		// The table name is placed straight into the SQL text. That is why only the fixed names
		// from the default lists are passed in here.
		String sqlString = String.format("SELECT name FROM sqlite_master WHERE type='table' AND name='%s'", tableName);
		List<ContentValues> queryResult = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(sqlString, dbContextType);
		
		// A null or empty result means the table is absent, and its data is simply not saved.
		return (queryResult != null && queryResult.size() > 0);
	}
	
	/**
	 * Restore user data and write this data to the appropriate models/tables
	 */
	public void restoreUserData() {
		restoreUserData(null);
	}
	
	/**
	 * Restore user data and write this data to the appropriate models/tables
	 * @param progressDelegate  a delegate to notify as the restore progresses
	 * @return true if the file was found and read, false otherwise
	 */
	public boolean restoreUserData(ILongRunningProcessDelegate progressDelegate) {
		// With no file present nothing is restored and the method returns false. A file that
		// cannot be read also returns false, and in that case it is not deleted.
		if (new File(userDataFile()).exists()) {
			ArrayList<String> userDataList = readUserDataFromFile();
			if (userDataList != null) {
				/* Progress starts at 50 percent; the restore covers the remaining half. */
				float progressPerStep = 50.0f / (float) userDataList.size();
				
				for (int listIdx = 0; listIdx < userDataList.size(); listIdx++) {	
					String jsonObjectString = userDataList.get(listIdx);
					try {
						JSONObject jsonObject = JSONObjectInstrumentation.init(jsonObjectString);
						// Any exception thrown while deserializing or saving one entry is logged
						// and skipped, so a single bad entry never aborts the rest of the restore.
						SyncObject restoredObject = (SyncObject) ObjectJSONSerializer.deserializeJSONObject(jsonObject);
						synchronized (this) {
                            /*
                             * Re-check isDownloaded against the database file before saving.
                             */
                            if (restoredObject instanceof Event) {
                                ((Event) restoredObject).setIsDownloaded(DatabaseHelper.databaseFileExists(restoredObject.getOid()));
                            }
                            
							restoredObject.save();						
						}
					} catch (JSONException e) {
						CCLogger.warn(TAG, "restoreUserData", "restoreUserData: Couldn't create JSON from " + jsonObjectString);
					} catch (IllegalAccessException e) {
						CCLogger.warn(TAG, "restoreUserData", "restoreUserData: Couldn't create JSON from " + jsonObjectString);
					} catch (InstantiationException e) {
						CCLogger.warn(TAG, "restoreUserData", "restoreUserData: Couldn't create JSON from " + jsonObjectString);
					} catch (Exception e) {
						CCLogger.warn(TAG, "restoreUserData", "restoreUserData: Couldn't save object from " + jsonObjectString);
					}
					
					//Notify the caller of our progress if a delegate was provided
					if (progressDelegate != null) {
						// Progress starts at 50 and rises by 50 divided by the entry count per
						// step, measured from this entry's index. With 4 entries the steps are 50,
						// 62, 75 and 87, so 100 is never reported from here.
						int currentProgress = (int) ((float) listIdx * progressPerStep) + 50;
						progressDelegate.processDidUpdateToPercentComplete(currentProgress);
					}
				}
				
				//Following restoration of user data, delete our temporary file. Note that a return value
				//of false from File.delete() isn't necessarily a sign of failure since the file may simply
				//not exist.  At least log it in such a case.
                String file = userDataFile();
				
                // The file is removed only after every entry has been attempted, whether or not
                // each one was saved.
                final File fileToDelete = new File(file);
				if (!fileToDelete.delete()) {
					CCLogger.error(TAG, "restoreUserData", "failed to delete file " + fileToDelete.toString());
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Write user data to disk so we can restore it later
	 * @param dataStringToWrite  Data items to write to disk
	 * @return  true if write succeeds, false otherwise
	 */
	protected boolean writeUserDataToFile(ArrayList<String> dataStringToWrite) {
		FileOutputStream   fos = null;
		ObjectOutputStream obj = null;
		
		try {
			File file = new File(userDataFile());
			
			//Create directories if necessary, report failure if this not possible
			if(!file.getParentFile().exists() && !file.getParentFile().mkdirs()) {
				CCLogger.error(TAG, "writeUserDataToFile", "DataMigrationManager failed to create temp file");
			}

			// This overwrites any existing file. The whole list is written as one serialized
			// ArrayList, which readUserDataFromFile reads back in a single call.
			fos = new FileOutputStream(file);
			obj = new ObjectOutputStream(fos);
			obj.writeObject(dataStringToWrite);
			// The stream is closed here so the data is flushed before reporting success. The
			// finally block closes it again, and any error from that second close is ignored.
			obj.close();
			return true;
		} catch (IOException e) {			
			 CCLogger.error(TAG, "writeUserDataToFile",
					 String.format("Error writing user data to file. userData size = %s. Error message = %s",
							 dataStringToWrite != null ? dataStringToWrite.size() : "NULL",
							 e.getLocalizedMessage()),
					 e);
		} finally {
			if (null != obj) {
				try {
					obj.close();
				} catch (Exception e) {
					//Suppress this exception.
				}
			}
			
			if (null != fos) {
				try {
					fos.close();
				} catch (Exception e) {
					//Suppress this exception.
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Read user data from disk and return the list of strings serialized to disk
	 * @return  ArrayList of user data JSON strings read from disk
	 */
	@SuppressWarnings("unchecked")
	protected ArrayList<String> readUserDataFromFile() {
		FileInputStream   fis = null;
		ObjectInputStream ois = null;
		ArrayList<String> userRestoreData = null;
		
		try {			
			fis = new FileInputStream(userDataFile());
			ois = new ObjectInputStream(fis);
			// Returns null on an I/O or class error. The unchecked cast means a file holding some
			// other type fails later, when the caller uses it.
			userRestoreData = readObject(ois);			
		} catch (IOException e) {
			CCLogger.error(TAG, "readUserDataFromFile",String.format("Error reading file. Error message = %s",e.getLocalizedMessage()),e);
		} catch (ClassNotFoundException e) {
			CCLogger.error(TAG, "readUserDataFromFile",String.format("Error reading file. Error message = %s",e.getLocalizedMessage()),e);
		} finally {
			if (null != ois) {
				try {
					ois.close();
				} catch (Exception e) {
					//Suppress this exception.
				}
			}
			
			if (null != fis) {
				try {
					fis.close();
				} catch (Exception e) {
					//Suppress this exception.
				}
			}
		}
		
		return userRestoreData;
	}
	
	/**
	 * Reads an object from the given object input stream, cast to the
	 * type expected by the caller.
	 * @param ois  stream to read from
	 * @return  the object read
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	protected static <T> T readObject(ObjectInputStream ois)
			throws IOException, ClassNotFoundException {
		
		// The cast is unchecked, so a wrong T shows up only where the result is used.
		return (T) ois.readObject();
	}
}
