/*
 * Stores the server's language catalogue and per-event translation rows in the local encrypted
 * database, applies those translations to other tables, and switches the app locale.
 * saveLanguagesMaster upserts the catalogue and marks which languages are supported.
 * syncLanguageData fetches pages of translation rows through AccountsAPI and passes each page to
 * saveLanguagesData. saveLanguagesData writes the rows into a per-language table named from the
 * language code, then calls doTranslation to copy changed values into their target tables. The
 * selected language comes from a global preference that an event preference can override, and the
 * "translation_till_ts_<id>" event preference records how far translation has run.
 */
package com.ralnevel.android.eventedge.languages;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.appstrings.AppStringsDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declared abstract and holds only static members, so callers use it without creating instances.
 */
public abstract class LanguagesDAO {

	/**
	 * INSERT OR REPLACE lets repeated syncs overwrite rows that collide on a unique column instead
	 * of failing.
	 */
	private static final String INSERT_LANGUAGES_MASTER="INSERT OR REPLACE "
			+"INTO event_language_masters(language_id,name,title,code,sort_order,modified,status) values(?,?,?,?,?,?,?)";

	/**
	 * The %table_name% placeholder is replaced with the per-language table name before compiling,
	 * and the server's "ts" value fills the modified column.
	 */
	private static final String INSERT_LANGUAGES_DATA="INSERT OR REPLACE INTO %table_name%(record_id,table_name,column_name,pk_id,pk_name,fk_event_id,value,modified,status) values(?,?,?,?,?,?,?,?,?)";	
	/**
	 * record_id is the primary key, so a record sent again replaces the earlier row through the
	 * INSERT OR REPLACE above.
	 */
	private static final String CREATE_LANG_TABLE="CREATE TABLE IF NOT EXISTS %table_name%('record_id' INTEGER PRIMARY KEY  NOT NULL  UNIQUE , 'table_name' VARCHAR, 'column_name' VARCHAR, 'pk_id' INTEGER, 'pk_name' VARCHAR, 'fk_event_id' INTEGER, 'value' TEXT, 'modified' INTEGER, 'status' CHAR)";

	/**
	 * Runs two separate phases: the catalogue upsert, then the supported flags, which are reset
	 * even when the catalogue array is missing.
	 */
	public static void saveLanguagesMaster(JSONObject response){

		JSONArray languagesArray=response.optJSONArray("event_language_masters");
		if(languagesArray!=null && languagesArray.length()>0){

			SQLiteStatement statement=null;
			try {
				final SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();
				statement=db.compileStatement(INSERT_LANGUAGES_MASTER);

				JSONObject languageCode;
				for(int i=0;i<languagesArray.length();i++){
					languageCode=languagesArray.optJSONObject(i);
					// optJSONObject returns null for entries that are not objects, so those
					// entries are skipped.
					if(languageCode==null)continue;
					statement.bindString(1, languageCode.optString("language_id"));
					statement.bindString(2, languageCode.optString("name"));
					statement.bindString(3, languageCode.optString("title"));
					statement.bindString(4, languageCode.optString("code"));
					// optInt yields 0 when sort_order is missing or not numeric.
					statement.bindLong(5, languageCode.optInt("sort_order"));
					statement.bindString(6, languageCode.optString("ts"));
					statement.bindString(7, languageCode.optString("status"));
					statement.execute();
					// Resets the bindings so the one compiled statement can be reused for the next
					// element.
					statement.clearBindings();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}finally{
				DatabaseUtil.closeResource(statement,null);
			}
		}
		
		JSONArray supportedArray = response.optJSONArray("supported_langs");
		try{
			SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();
			// Clears every flag first so languages missing from supported_langs become
			// unsupported; with no array, no language stays supported.
			db.execSQL("UPDATE event_language_masters SET supported = 0");
			if(supportedArray!=null && supportedArray.length()>0){
				String supportedLangs = supportedArray.toString();
				// strip the surrounding brackets of the JSON array to get a comma separated list
				supportedLangs=supportedLangs.substring(1,supportedLangs.length()-1);
				// For example, the array [1,3] becomes "1,3" and gives IN(1,3).
				db.execSQL("UPDATE event_language_masters SET supported=1 WHERE language_id IN("+supportedLangs+")");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * With an empty or null argument, returns the active supported languages; otherwise the
	 * argument is a comma-separated id list such as "1,4" placed inside IN(...). Only id, name and
	 * title are copied, and an error returns the rows read so far, never null.
	 */
	public static List<LanguageCode> getLanguages(String languages){
		List<LanguageCode> langCodes=new ArrayList<LanguageCode>();
		Cursor cursor=null;
		try {

			final SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();

			LanguageCode code;
			if(TextUtils.isEmpty(languages))cursor=db.rawQuery("SELECT language_id,name,title,code FROM event_language_masters WHERE supported=1 AND status='A' ORDER BY sort_order", null);
			else cursor=db.rawQuery("SELECT language_id,name,title,code FROM event_language_masters WHERE language_id IN("+languages+") AND status='A' ORDER BY sort_order", null);
			if(cursor.moveToFirst()){
				do{
					code=new LanguageCode();
					code.id = cursor.getLong(0);
					code.name = cursor.getString(1);
					code.title = cursor.getString(2);
					langCodes.add(code);
				}while(cursor.moveToNext());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null,cursor);
		}
		return langCodes;
	}
	
	/**
	 * Returns null when no row matches or the query fails.
	 */
	public static String getLanguageName(String languageID){
		String languageName = null;
		Cursor cursor=null;
		try {

			final SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();
			cursor=db.rawQuery("SELECT name FROM event_language_masters WHERE language_id=?", new String[]{languageID});
			if(cursor.moveToFirst()){
				languageName=cursor.getString(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null,cursor);
		}
		return languageName;
	}

	/**
	 * For example, a language whose code is "fr" maps to event_language_data_fr; an unknown id
	 * returns null.
	 */
	public static String getLanguageTable(String languageID){
		String languageTable=null;
		Cursor cursor=null;
		try {

			final SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();
			cursor=db.rawQuery("SELECT code FROM event_language_masters WHERE language_id=?", new String[]{languageID});
			if(cursor.moveToFirst()){
				languageTable="event_language_data_"+cursor.getString(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null,cursor);
		}
		return languageTable;
	}

	/**
	 * Resolves the event's selected language and creates its data table if it is missing. When the
	 * language is unknown, the table name is null, so the replace call throws, the exception is
	 * logged, and null is returned.
	 */
	private static String assertTableExist(String eventId){
		String languageTable=getLanguageTable(String.valueOf(getSelectedLanguage(eventId)));
		try {
			DatabaseUtil.getDatabaseInstance().execSQL(CREATE_LANG_TABLE.replace("%table_name%",languageTable));
		}catch(Exception e){
			e.printStackTrace();
		}
		return languageTable;
	}

	public static int getSelectedLanguage(){
		return getSelectedLanguage(null);
	}
	
	/**
	 * Reads the global "selected_language" preference, which defaults to 1; a non-empty eventId
	 * lets that event's "language_id" preference override it, with the global value as fallback.
	 */
	public static int getSelectedLanguage(String eventId){
		int languageId = SharedPreferenceUtil.getInt("selected_language",1);
		if(!TextUtils.isEmpty(eventId)){
			languageId = EventPreferenceUtil.getInt("language_id",eventId, languageId);
		}
		return languageId;
	}

	/**
	 * Falls back to "en" when no row matches; returns null only if the query throws.
	 */
	public static String getSelectedLanguageCode(String languageId){
		String languageCode = null;
		Cursor cursor=null;
		try {

			final SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();
			cursor=db.rawQuery("SELECT code FROM event_language_masters WHERE language_id=?", new String[]{languageId});
			if(cursor.moveToFirst()){
				languageCode=cursor.getString(0);
			}else{
				languageCode = "en";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null,cursor);
		}
		return languageCode;
	}

	/**
	 * Reads active rows for the event that are newer than the stored timestamp and writes each
	 * value into the named table and column where the key matches. Older events use "0", so all
	 * their rows are reapplied.
	 */
	private static void doTranslation(String eventID,boolean isOlderEvent){
		String table=assertTableExist(eventID);
		int languageID=getSelectedLanguage(eventID);

		String tillTimeStamp="0";
		if(!isOlderEvent) tillTimeStamp=EventPreferenceUtil.getString("translation_till_ts_"+languageID, eventID,"0");

		Cursor cursor=null;
		try {
			SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();
			cursor=db.rawQuery("SELECT table_name,column_name,value,pk_name,pk_id,modified FROM "+table+" WHERE fk_event_id=? AND status='A' AND modified>?", new String[]{eventID,tillTimeStamp});
			if(cursor.moveToFirst()){
				String ts=null;
				do{

					try{
						// Binds an integer key as a long and any other key as text, so the WHERE
						// comparison matches the target column's stored type.
						Object pkId=cursor.getType(4)==Cursor.FIELD_TYPE_INTEGER ? (Object)cursor.getLong(4) : cursor.getString(4);
						// Table, column and key names come from the row data, so they are quoted;
						// the value and the key are bound as arguments.
						db.execSQL("UPDATE "+quoteIdentifier(cursor.getString(0))+" SET "+quoteIdentifier(cursor.getString(1))+"=? WHERE "+quoteIdentifier(cursor.getString(3))+"=?",new Object[]{cursor.getString(2),pkId});
						// Set only after the update succeeds, so ts holds the modified value of
						// the last row applied successfully.
						ts=cursor.getString(5);
					}catch(Exception e){
						e.printStackTrace();
					}
				}while(cursor.moveToNext());

				// Saved only when the query returned rows; if every update failed, ts is still
				// null when saved.
				EventPreferenceUtil.savePreference("translation_till_ts_"+languageID, ts, eventID);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			DatabaseUtil.closeResource(null,cursor);
		}
	}

	/**
	 * Wraps the name in double quotes and doubles any inner quote, for example my"col becomes
	 * "my""col".
	 */
	private static String quoteIdentifier(String name){
		return "\""+name.replace("\"","\"\"")+"\"";
	}

	/**
	 * Stores one page of translation rows, then always runs doTranslation, even for an empty page,
	 * so pending rows are still applied.
	 */
	public static void saveLanguagesData(JSONArray languagesArray,String eventID,boolean isOlderEvent){

		if(languagesArray!=null && languagesArray.length()>0){

			SQLiteStatement statement=null;
			String languageTable=null;
			try {
				languageTable=assertTableExist(eventID);
				final SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();
				statement=db.compileStatement(INSERT_LANGUAGES_DATA.replace("%table_name%",languageTable));

				JSONObject data;
				for(int i=0;i<languagesArray.length();i++){
					data=languagesArray.optJSONObject(i);
					if(data==null)continue;
					statement.bindString(1, data.optString("record_id"));
					statement.bindString(2, data.optString("table_name"));
					statement.bindString(3, data.optString("column_name"));
					statement.bindString(4, data.optString("pk_id"));
					statement.bindString(5, data.optString("pk_name"));
					statement.bindString(6, data.optString("fk_event_id"));
					statement.bindString(7, data.optString("value"));
					statement.bindString(8, data.optString("ts"));
					statement.bindString(9, data.optString("status"));
					statement.execute();
					statement.clearBindings();
				}
				// Records the last-modified marker for this table and event through CommonsDAO.
				CommonsDAO.updateLastModified(languageTable, eventID);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				DatabaseUtil.closeResource(statement,null);
			}
		}
		doTranslation(eventID,isOlderEvent);
	}
	
	/**
	 * Requests pages while the server answers with code 200 and has_more_data=1, and each page
	 * triggers translation. Returns true only when a 200 page ends the data; any other code stops
	 * the loop with false. The resolved table name is both a request argument and the key of the
	 * rows in the response.
	 */
	public static boolean syncLanguageData(String languageID,String eventID,boolean isOlder){
		String languageTable=getLanguageTable(String.valueOf(languageID));
		boolean isSuccess = false;
		boolean hasMoreData;
		do{
			JSONObject response=AccountsAPI.getLanguageData(eventID,String.valueOf(languageID),languageTable);
			if(response.optInt("code")==200){
				LanguagesDAO.saveLanguagesData(response.optJSONArray(languageTable), eventID,isOlder);
				hasMoreData = response.optInt("has_more_data")==1;
				if(!hasMoreData){
					isSuccess = true;
				}
			}else{
				hasMoreData = false;
			}
		} while (hasMoreData);	
		
		return isSuccess;
	}

	/**
	 * Holds the code of the language last resolved by updateResources; resetCurrentLanguageCode
	 * clears it.
	 */
	private static String CURRENT_LANG_CODE;
	private static String getCurrentLanguageCode(String languageId){
		CURRENT_LANG_CODE = getSelectedLanguageCode(languageId);
		return CURRENT_LANG_CODE;
	}
	
	public static void resetCurrentLanguageCode(){
		CURRENT_LANG_CODE = null;
	}
	
	/**
	 * The argument is passed to getSelectedLanguage as an event id, so it is replaced by that
	 * event's stored language id or by the global one. That id is then given to ErrorsDAO and
	 * AppStringsDAO before the locale changes.
	 */
	public static void updateResources(Context context,String langId){
		try{
			langId = String.valueOf(getSelectedLanguage(langId));
			Locale locale=null;
			ErrorsDAO.setCurrentLanguageId(langId);
			AppStringsDAO.setCurrentLanguageId(langId);
			
			String languageCode=getCurrentLanguageCode(langId);
			if(!TextUtils.isEmpty(languageCode)){
				// Simplified Chinese variants map to plain zh, Traditional and TW variants map to
				// zh-TW, and HK maps to zh-HK; any other code is used directly, for example "fr"
				// gives new Locale("fr").
				if(languageCode.equalsIgnoreCase("zh") || 
						languageCode.equalsIgnoreCase("zh_Hans") ||
						languageCode.equalsIgnoreCase("zh-Hans")){
					locale = new Locale("zh", "");
				}else if(languageCode.equalsIgnoreCase("zh_TW") ||
						languageCode.equalsIgnoreCase("zh-TW") ||
						languageCode.equalsIgnoreCase("zh_Hant") ||
						languageCode.equalsIgnoreCase("zh-Hant")){
					locale = new Locale("zh", "TW");
				}else if(languageCode.equalsIgnoreCase("zh_HK") ||
						languageCode.equalsIgnoreCase("zh-HK")){
					locale = new Locale("zh", "HK");
				}else{
					locale=new Locale(languageCode);
				}

				// Updates both the default locale and the app's resource configuration so later
				// resource lookups use the new language; an empty code leaves both unchanged.
				Locale.setDefault(locale);
				Resources res = context.getResources();   
				Configuration conf = res.getConfiguration(); 
				conf.locale = locale;    
				res.updateConfiguration(conf, res.getDisplayMetrics()); 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
