/*
 * Wraps one private SharedPreferences file, named by KEY, with typed save, update, get and delete
 * calls keyed by a caller-chosen string. A single Editor made in the constructor serves every
 * write, and each write commits synchronously and returns whether the commit succeeded. Each read
 * opens the same file again and returns a fixed default when the key is missing.
 */
package com.cyneria.digivipclub;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {
	
	private final String KEY = "DigiVipClubSession";
	public final String LOGIN="user_login";
	private SharedPreferences.Editor editor;
	private Context context;
			
	public SharedPreferencesManager(Context context){
		this.context=context;
		// Every write method shares this editor, and each one commits its put or remove before
		// returning.
		editor=context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
	}
	
	//Save
	public boolean saveString(String where,String value){
		editor.putString(where, value);
		return editor.commit();
	}
	public boolean saveFloat(String where,float value){
		editor.putFloat(where, value);
		return editor.commit();
	}
	public boolean saveLong(String where,long value){
		
		editor.putLong(where, value);
		
		return editor.commit();
	}
	
	public boolean saveInt(String where,int value){
		
		editor.putInt(where, value);
		
		return editor.commit();
	}
	
	public boolean saveBoolean(String where,boolean value){
		
		editor.putBoolean(where, value);
		
		return editor.commit();
	}
	
	//Update
	public boolean updateString(String where,String with){
		// Removes and then saves, in two separate commits; only the save's result is returned.
		deleteValue(where);
		return saveString(where, with);
	}	
	public boolean updateFloat(String where,float value){
		deleteValue(where);	
		return saveFloat(where, value);
	}
	public boolean updateLong(String where,long value){
		deleteValue(where);
		return saveLong(where, value);
	}
	public boolean UpdateInt(String where,int value){
		deleteValue(where);
		return saveInt(where, value);
	}
	public boolean UpdateBoolean(String where,boolean value){
		deleteValue(where);
		return saveBoolean(where, value);
	}
	//Get
	public String getString(String where){
		SharedPreferences sharedPrefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		// Missing keys give null for strings, 0 for numbers and false for booleans. Callers such
		// as the notification setting treat false as 'not set'.
		return sharedPrefs.getString(where, null);
	}
	public float getFloat(String where){
		SharedPreferences sharedPrefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		return sharedPrefs.getFloat(where, 0);
	}
	public long getLong(String where){
		SharedPreferences sharedPrefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		return sharedPrefs.getLong(where, 0);
	}
	public int getInt(String where){
		SharedPreferences sharedPrefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		return sharedPrefs.getInt(where, 0);
	}
	public boolean getBoolean(String where){
		SharedPreferences sharedPrefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		return sharedPrefs.getBoolean(where, false);
	}
	
	//Delete
	public boolean deleteValue(String where){
		editor.remove(where);
		return editor.commit();
	}
	public void clearSession(){
		// Clears every key in the file, not only login data, and discards the commit result.
		editor.clear().commit();
	}
	
}
