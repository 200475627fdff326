/*
 * Stores app-wide name/value settings as rows of the app_settings table, keyed by attribute_name.
 * The static helpers look a setting up by name, read its value or a boolean flag from it, create
 * or update it, and delete it. Saving a setting first deletes the first row already stored under
 * the same name, so the new save replaces it.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "app_settings")
public class AppSetting extends SyncObject implements IUserSettingable {
  public static final String TAG = AppSetting.class.getSimpleName();
  /**
   * Adds this table's three columns to the inherited property map. propertyNames and propertyType
   * rebuild this map on every call.
   */
  @Override
  public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
      LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
      map.put("attribute_name", String.class);
      map.put("attribute_value", String.class);
      map.put("is_user_setting", Boolean.class);
      return map;
  }
  @Override
  public Set<String> propertyNames() {
      return propertyNamesAndTypes().keySet();
  }
  @Override
  public Class<?> propertyType(String key) {
      return propertyNamesAndTypes().get(key);
  }

  @Override
  public long saveWithUpdatedAt(Date updatedAt) {
  	// Deletes the first row that already has this name before saving this one.
  	AppSetting setting = findFirstByCriteria(AppSetting.class, "attribute_name = ?", getAttributeName());
  	if (setting != null) {
  		setting.delete();
  	}
  	
  	return super.saveWithUpdatedAt(updatedAt);
  }
    
  public static AppSetting settingForName(String name) {
      if (name == null) return null;
      return findFirstByCriteria(AppSetting.class, "attribute_name = ?", name);
  }
  
  /**
   * Returns -1 for a null name, for a name with no stored row, and when the lookup or delete
   * throws; otherwise returns whatever delete returns.
   */
  public static long deleteSettingForName(String name) {
      if (name == null) return -1;

      try {
          AppSetting setting = settingForName(name);
          if(setting != null) {
              return setting.delete();
          }
          else {
              return -1;
          }
      } catch (Exception e) {
          CCLogger.error(TAG, "deleteSettingForName", String.format("Error deleting app setting = %s. Error message = %s", name, e.getLocalizedMessage()), e);
          return -1;
      }
  }
    
  public static String settingValueForName(String name) {
      AppSetting setting = settingForName(name);
      return setting != null ? setting.getAttributeValue() : null;
  }

  /**
   * Returns true when the value is "1" or "true" in any letter case. A missing setting or a null
   * name gives false.
   */
  public static boolean settingEnabledForKey(String key) {
      String value = settingValueForName(key);
      if(value != null) {
          if( value.equals("1") || value.equalsIgnoreCase(Boolean.TRUE.toString())) {
              return true;
          }
          else return Boolean.getBoolean(value);
      }
      else return false;
  }

  public static AppSetting saveSettingValueForName(String value, String name) {
      return saveSettingValueForName(value, name, false /* isUserSetting */);
  }
    
  /**
   * Returns null and saves nothing when value or name is null. An existing row under the name is
   * updated in place; otherwise a new row is created. Both paths set the same three fields before
   * save.
   */
  public static AppSetting saveSettingValueForName(String value, String name, boolean isUserSetting) {
      AppSetting setting = null;
      if (value != null && name != null) {
          setting = settingForName(name);
          if (setting != null) {
              setting.setAttributeName(name);
              setting.setAttributeValue(value);
              setting.setIsUserSetting(isUserSetting);
              setting.save();
          } else {
              setting = new AppSetting();
              setting.setAttributeName(name);
              setting.setIsUserSetting(isUserSetting);
              setting.setAttributeValue(value);
              setting.save();
          }
      }
      return setting;
  }

  public String getAttributeName() {
      return getAsString("attribute_name");
  }
  
  public void setAttributeName(String attribute_name) {
      put("attribute_name", attribute_name);
  }
  
  public String getAttributeValue() {
      return getAsString("attribute_value");
  }
  
  public void setAttributeValue(String attribute_value) {
      put("attribute_value", attribute_value);
  }
  
  @Override
  public boolean getIsUserSetting() {
      return getAsBoolean("is_user_setting");
  }
  
  public void setIsUserSetting(Boolean is_user_setting) {
      put("is_user_setting", is_user_setting);
  }

  /**
   * Builds a one-line description for logging, including the oid.
   */
  @Override
  public String toString() {
      final StringBuilder m_sb =  new StringBuilder();
        
      m_sb.append(" setting name : ");
      m_sb.append(getAttributeName());
      m_sb.append(", value : ");
      m_sb.append(getAttributeValue());
      m_sb.append(", is user setting : ");
      m_sb.append(getIsUserSetting());
      m_sb.append(", oid : ");
      m_sb.append(getOid());
        
      return m_sb.toString();
  }
}
