/*
 * Wraps a remote sync service for one account: it keeps the login and hashed password in the
 * default shared preferences and sends them with every request. It ties Google Cloud Messaging
 * registration to whether the user is signed in. Each API method first returns a neutral value
 * when signed out, then builds either a GET query with addGetParam or a POST body with
 * addPostParam. It sends the request and reads the reply in one of two forms: JSON whose "status"
 * must be "ok", or plain text such as "OK::<number>". Construction loads the saved credentials.
 * signIn, signUp and clearAuth go through saveAuth, which then calls registerDevice. That call is
 * the only place regId is set, so it stays null until registerDevice has run.
 */
package org.welvovan.mangawatchman.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welvovan.common.GlobalLinksUtils;
import org.welvovan.common.GlobalStringUtils;
import org.welvovan.common.GlobalTypeUtils;
import org.welvovan.mangawatchman.full.ApplicationEx;
import org.welvovan.mangawatchman.full.GCMIntentService;
import org.welvovan.mangawatchman.items.CategoryItem;
import org.welvovan.mangawatchman.items.LinkCategory;
import org.welvovan.mangawatchman.stat.StatItem;

public class ApiClient {
	static final String TAG = "ApiClient";
	/**
	 * Every endpoint is built by concatenation, so AUTH_SIGN_IN becomes API_URI +
	 * "manga/auth/signin". The stats endpoints hang off API_URI directly, not off BASE_URI.
	 */
	static final String API_URI = "http://sync-service.example/pages/";
	static final String BASE_URI = API_URI+"manga/";
	static final String REGISTRATION_URI = BASE_URI+"register";
	static final String AUTH_URI = BASE_URI+"auth/";
	static final String AUTH_SIGN_IN = AUTH_URI+"signin";
	static final String AUTH_SIGN_UP = AUTH_URI+"signup";
	
	static final String CATEGS_ARRAY = BASE_URI+"categs/array";
	static final String CATEGS_ADD = BASE_URI+"categs/add";
	static final String CATEGS_REMOVE = BASE_URI+"categs/remove";
	
	static final String MANGAS_URI = BASE_URI+"mangas/";
	static final String MANGAS_ADD = MANGAS_URI+"add";
	static final String MANGAS_DEL = MANGAS_URI+"remove";
	static final String MANGAS_GET = MANGAS_URI+"get";
	
	static final String USER_GET = BASE_URI+"user";
	
	static final String STATS_GET = API_URI+"stats/get";
	static final String STATS_ARRAY = API_URI+"stats/array";
	
	static final String LINKS_ARRAY = BASE_URI+"links/array";
	static final String LINKS_ADD = BASE_URI+"links/add";
	static final String LINKS_REMOVE = BASE_URI+"links/remove";
	
	static final String READED_URI = BASE_URI+"readed/";
	static final String READED_GET = READED_URI+"get";
	static final String READED_ARR = READED_URI+"array";
	
	
	public static final String PARAM_LOGIN = "login";
	public static final String PARAM_PASS = "pass"; 
	public static final String PARAM_REG_ID = "reg_id";
	public static final String PARAM_DEVICE_ID = "device_id";
	public static final String PARAM_REGISTER = "register";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_LINK = "link";
	public static final String PARAM_CONTENT = "content";
	public static final String PARAM_ITEMS = "items";

	public static final String PARAM_OFFSET = "offset";
	public static final String PARAM_COUNT = "count";
	public static final String PARAM_LAST = "last";

	public static final String PARAM_ID = "id";
	
	public static final String PARAM_MANGA_SYNC = "manga_sync";
	public static final String PARAM_CATEGORY_SYNC = "category_sync";
	
	
	/**
	 * Prefix for the two preference keys, giving AccountName + "_login" and AccountName + "_pass";
	 * loadAuth and saveAuth must use the same keys.
	 */
	private static final String AccountName = "mw7.org";
	
	/**
	 * Read once at construction from Settings.Secure.ANDROID_ID. It is sent as device_id and is
	 * the fallback when getStats receives a null device id.
	 */
	public final String deviceId;
	
	/**
	 * An empty login or pass means signed out. Once set by signIn or signUp, pass holds the
	 * encryptPass result and never the typed password, and that value is sent as-is on every later
	 * call.
	 */
	public String login = "";
	public String pass = "";
	/**
	 * Set only by registerDevice from GCMRegistrar. It is an empty string while the device has no
	 * GCM registration, and null before registerDevice first runs.
	 */
	public String regId;
	final ApplicationEx app;
	public ApiClient(ApplicationEx application){
		app = application;
		deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Only restores the fields; it does not call registerDevice, so regId is still unset after
		// construction.
		loadAuth();
	}
	public boolean isAuth(){
		return !"".equals(login) && !"".equals(pass);
	}
	public void clearAuth(){
		// Passing empty strings through saveAuth also runs registerDevice. With isAuth now false,
		// that unregisters from GCM whenever a registration id exists.
		saveAuth("","");
	}
	void loadAuth(){

		SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(app);
		login = prefs.getString(AccountName+"_login", "");
		pass = prefs.getString(AccountName+"_pass", "");
	}
	void saveAuth(String lgn,String pss){
		// The fields are assigned before the preferences are written and before registerDevice,
		// because registerDevice decides what to do from isAuth on these new values.
		login=lgn;
		pass=pss;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		Editor edit = prefs.edit();
		edit.putString(AccountName+"_login", login);
		edit.putString(AccountName+"_pass", pss);
		
		// commit writes synchronously, so the credentials are on disk before the GCM step starts.
		edit.commit();
		registerDevice(app);
	}
	/**
	 * Four cases follow. Signed out with an id leads to unregister. Signed in without an id leads
	 * to register. Signed in with an id only logs. Signed out without an id does nothing.
	 */
	public void registerDevice(Context context ) {
	        regId = GCMRegistrar.getRegistrationId(context);

	        if (!isAuth()) {
	            if (!regId.equals("")) {
	            	unregisterDevice();
	            } 
	        } else {
	            if (regId.equals("")) {
	                // GCMRegistrar.register runs asynchronously and regId is not updated here. It
	                // keeps the empty value until registerDevice is called again.
	                GCMRegistrar.register(context, GCMIntentService.SENDER_ID);
	            } else {
	                Log.v(TAG, "Already registered");
	            }
	        }
	}
	public void unregisterDevice( ) {
		GCMRegistrar.unregister(app);
	}
	
	/**
	 * A null reply returns false and the account is not saved. A reply whose status is not "ok"
	 * throws an Exception carrying the raw body. A body that is not JSON, or that lacks "status",
	 * throws JSONException. Only an "ok" reply stores the credentials.
	 */
	public boolean signUp(String lgn,String pss) throws Exception{
		String md5Pass = encryptPass(lgn, pss);
		StringBuilder uri = new StringBuilder(AUTH_SIGN_UP);
		addGetParam(uri,PARAM_LOGIN, lgn);
		addGetParam(uri,PARAM_PASS, md5Pass);
		
		String res = GlobalLinksUtils.getStringFromUri(uri.toString());
		if(res==null)
			return false;

		JSONObject jObject = new JSONObject(res);
		if(!jObject.getString("status").equals("ok"))
			throw new Exception(res);
		
		saveAuth(lgn, md5Pass);
		return true;
	}
	/**
	 * Same flow as signUp against the sign-in endpoint; the credentials are persisted only after
	 * an "ok" status.
	 */
	public boolean signIn(String lgn,String pss) throws Exception{
		String md5Pass = encryptPass(lgn, pss);
		StringBuilder uri = new StringBuilder(AUTH_SIGN_IN);
		addGetParam(uri,PARAM_LOGIN, lgn);
		addGetParam(uri,PARAM_PASS, md5Pass);
		
		String res = GlobalLinksUtils.getStringFromUri(uri.toString());
		if(res==null)
			return false;
		JSONObject jObject = new JSONObject(res);
		if(!jObject.getString("status").equals("ok"))
			throw new Exception(res);
		
		saveAuth(lgn, md5Pass);
		return true;
	}
	public void registrationDevice(String Name,boolean register) {
		// Skipped only when signed out and asking to register. A request with register false is
		// still sent while signed out, with whatever login and pass are held.
		if(!isAuth() && register){
			return;
		}
		try{
			StringBuilder uri = new StringBuilder(REGISTRATION_URI);
			addGetParam(uri,PARAM_LOGIN, login);
			addGetParam(uri,PARAM_PASS, pass);
			addGetParam(uri,PARAM_REG_ID, regId);
			addGetParam(uri,PARAM_DEVICE_ID, deviceId);
			addGetParam(uri,PARAM_REGISTER, String.valueOf(register));
			addGetParam(uri,PARAM_NAME, Name);
				
			// The reply is ignored, so the caller cannot tell whether the server accepted the
			// request.
			GlobalLinksUtils.getStringFromUri(uri.toString());
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
			
	}
	/**
	 * Returns the "item" object when the status is "ok". It returns null when signed out, when
	 * there is no reply, or for any other status.
	 */
	public JSONObject getUser() throws UnsupportedEncodingException, JSONException {
		if(!isAuth())
			return null;
		
		StringBuilder uri = new StringBuilder(USER_GET);
		addGetParam(uri,PARAM_LOGIN, login);
		addGetParam(uri,PARAM_PASS, pass);

		JSONObject ret = null;
		
		String res = GlobalLinksUtils.getStringFromUri(uri.toString());
		if(res==null)
			return null;
			
		JSONObject jObject = new JSONObject(res);
		if(jObject.getString("status").equals("ok"))
			ret = jObject.getJSONObject("item");
		
		return ret;
	}
	/**
	 * Posts to the same endpoint that getUser reads with GET. A null array is left out of the
	 * body. Any non-null reply counts as success; its content is not checked.
	 */
	public boolean setBadgesAndTimes(JSONArray badges, JSONArray times) throws UnsupportedEncodingException, JSONException {
		if(!isAuth())
			return false;		
		StringBuilder data = new StringBuilder();
		addPostParam(data,PARAM_LOGIN, login);
		addPostParam(data,PARAM_PASS, pass);
		addPostParam(data,PARAM_REG_ID, regId);
		if(badges!=null)
			addPostParam(data,"badges", badges.toString());
		if(times!=null)
			addPostParam(data,"times", times.toString());
		
		String res = getUrlPostRequest(USER_GET, data);
		if(res==null)
			return false;
		
		return true;
	}
	public ArrayList<StatItem> getStats(String deviceId,int kind) throws UnsupportedEncodingException, JSONException {
		if(!isAuth())
			return null;
		
		ArrayList<StatItem> ret = null;
		// A null argument falls back to this device's id, so a caller can ask for another device's
		// stats by passing its id.
		if(deviceId==null)deviceId= this.deviceId;
		
		StringBuilder uri = new StringBuilder(STATS_GET);
		addGetParam(uri,PARAM_LOGIN, login);
		addGetParam(uri,PARAM_PASS, pass);
		addGetParam(uri,PARAM_DEVICE_ID, deviceId);
		// A kind of 0 or below sends no kind filter.
		if(kind>0)
			addGetParam(uri,"kind", String.valueOf(kind));

		String res = GlobalLinksUtils.getStringFromUri(uri.toString());
		if(res==null)
			return null;
			
		ret = new ArrayList<StatItem>();
		
		JSONObject jObject = new JSONObject(res);
		JSONArray items = jObject.getJSONArray(PARAM_ITEMS);
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			
			// "date" is passed to the Date constructor as epoch milliseconds. "date_long" is a
			// separate server value stored in dateLong.
			StatItem statItem = new StatItem(item.getInt("kind"), new Date(item.getLong("date")),item.getLong("period"),item.getInt("reserve"));
			statItem.dateLong = item.getLong("date_long");
			
			ret.add(statItem);
		}
		return ret;
	}
	public boolean addStats(ArrayList<StatItem> values) throws UnsupportedEncodingException, JSONException {
		if(!isAuth())
			return false;
		
		JSONArray array = new JSONArray();

		// Each item is serialized with its own toJSON and the whole list goes in one POST, so one
		// request covers every item.
		for(StatItem item : values){
			JSONObject jsonItem = item.toJSON();
			array.put(jsonItem);
		}
		
		StringBuilder data = new StringBuilder();
		addPostParam(data,PARAM_LOGIN, login);
		addPostParam(data,PARAM_PASS, pass);
		addPostParam(data,PARAM_REG_ID, regId);
		addPostParam(data,PARAM_DEVICE_ID, deviceId);
		addPostParam(data,PARAM_ITEMS, array.toString());
		
		String res = getUrlPostRequest(STATS_ARRAY, data);
		if(res==null || !res.startsWith("OK"))
			return false;
		
		// The second field of a reply such as "OK::1500" is stamped on every item, giving dateLong
		// 1500. getLongDef is given -1 as its fallback.
		String[] dArr = res.split("::");
		long dateLg = GlobalTypeUtils.getLongDef(dArr[1], -1L);
		
		for(StatItem item : values)
			item.dateLong = dateLg;

		return true;
	}
	public JSONArray addCategories(ArrayList<CategoryItem> values) throws UnsupportedEncodingException, JSONException {
		if(!isAuth())
			return null;

		JSONArray ret = null;
		
		StringBuilder uri = new StringBuilder(CATEGS_ARRAY);
		addGetParam(uri,PARAM_LOGIN, login);
		addGetParam(uri,PARAM_PASS, pass);
		addGetParam(uri,PARAM_REG_ID, regId);
		
		StringBuilder names = new StringBuilder();
		for(CategoryItem item : values){
			if(names.length()>0)
				names.append(";;;");
			// Semicolons in a title become commas, so a title cannot form the ";;;" separator.
			// Titles "A;B" and "C" are sent as "A,B;;;C".
			names.append(item.Title.replace(';', ','));
		}
		addGetParam(uri,"names", names.toString());
		
		String res = GlobalLinksUtils.getStringFromUri(uri.toString());
		if(res==null)
			return null;

		JSONObject jObject = new JSONObject(res);
		if(jObject.getString("status").equals("ok"))
			ret = jObject.getJSONArray(PARAM_ITEMS);

		return ret;
	}
	public int addCategory(String title) throws UnsupportedEncodingException, JSONException {
		if(!isAuth())
			return -1;

		int ret = -1;
		
		StringBuilder uri = new StringBuilder(CATEGS_ADD);
		addGetParam(uri,PARAM_LOGIN, login);
		addGetParam(uri,PARAM_PASS, pass);
		addGetParam(uri,PARAM_REG_ID, regId);
		
		addGetParam(uri, "name", title);
		
		String res = GlobalLinksUtils.getStringFromUri(uri.toString());
		// Returns the id from a reply such as "OK::7", which gives 7. It returns -1 when signed
		// out, when there is no reply, or when the reply does not start with "OK".
		if(res==null ||!res.startsWith("OK"))
			return ret;
		
		String[] dArr = res.split("::");
		ret = GlobalTypeUtils.getIntDef(dArr[1], -1);
		
		return ret;
	}
	
	public boolean removeCategory(String title,int id) throws UnsupportedEncodingException {
		if(!isAuth())
			return false;

		boolean ret = false;
		
		// At least one of title or a non-negative id is needed. When both are given, both are
		// sent.
		if(title==null && id<0)
			return ret;
		
		StringBuilder uri = new StringBuilder(CATEGS_REMOVE);
		addGetParam(uri,PARAM_LOGIN, login);
		addGetParam(uri,PARAM_PASS, pass);
		addGetParam(uri,PARAM_REG_ID, regId);
		
		if(title!=null)
			addGetParam(uri, "name", title);
		if(id>=0)
			addGetParam(uri, "id", String.valueOf(id));
		
		String res = GlobalLinksUtils.getStringFromUri(uri.toString());
		if(res==null || !res.startsWith("OK"))
			return ret;
			
		ret = true;
		
		return ret;
	}
	
	public boolean arrayLinksMangaWithCategory(ArrayList<LinkCategory> values) throws UnsupportedEncodingException, JSONException {
		if(!isAuth())
			return false;
		
		boolean ret = false;
		
		StringBuilder uri = new StringBuilder(LINKS_ARRAY);
		addGetParam(uri,PARAM_LOGIN, login);
		addGetParam(uri,PARAM_PASS, pass);
		addGetParam(uri,PARAM_REG_ID, regId);

		StringBuilder items = new StringBuilder();
		for(LinkCategory item : values){
			// Links with no manga sync value or a negative category are left out. The rest are
			// joined as "manga:category" pairs, for example "m1:3;;;m2:5".
			if(item.mangaSync==null || item.categorySync<0)
				continue;
			if(items.length()>0)
				items.append(";;;");
			items.append(item.mangaSync).append(":").append(item.categorySync);
		}
		addGetParam(uri,PARAM_ITEMS, items.toString());
		
		String res = GlobalLinksUtils.getStringFromUri(uri.toString());
		if(res==null || !res.startsWith("OK"))
			return ret;
		
		String[] dArr = res.split("::");
		long dateLongv = GlobalTypeUtils.getLongDef(dArr[1], 0);
		// The returned value is stamped on every element of values, including the ones skipped
		// above.
		for(LinkCategory item : values){
			item.dateLong = dateLongv;
		}
		
		ret = true;
		
		return ret;
	}
	
	public long addLinkMangaWithCategory(LinkCategory item) throws UnsupportedEncodingException, JSONException {
		if(!isAuth())
			return 0;
		
		long ret = 0;
		// The same validity rule as in arrayLinksMangaWithCategory. An invalid link returns 0
		// without any request.
		if(item.mangaSync==null || item.categorySync<0)
			return ret;
		
		StringBuilder uri = new StringBuilder(LINKS_ADD);
		addGetParam(uri,PARAM_LOGIN, login);
		addGetParam(uri,PARAM_PASS, pass);
		addGetParam(uri,PARAM_MANGA_SYNC, item.mangaSync);
		addGetParam(uri,PARAM_CATEGORY_SYNC, String.valueOf(item.categorySync));
		addGetParam(uri,PARAM_REG_ID, regId);

		String res = GlobalLinksUtils.getStringFromUri(uri.toString());
		if(res==null || !res.startsWith("OK"))
			return ret;
		
		String[] dArr = res.split("::");
		ret = GlobalTypeUtils.getLongDef(dArr[1], 0);
		
		return ret;
	}

	public boolean removeLinkMangaWithCategory(LinkCategory item) throws UnsupportedEncodingException, JSONException {
		if(!isAuth())
			return false;
		
		boolean ret = false;
		if(item.mangaSync==null || item.categorySync<0)
			return ret;
		
		StringBuilder uri = new StringBuilder(LINKS_REMOVE);
		addGetParam(uri,PARAM_LOGIN, login);
		addGetParam(uri,PARAM_PASS, pass);
		addGetParam(uri,PARAM_MANGA_SYNC, item.mangaSync);
		addGetParam(uri,PARAM_CATEGORY_SYNC, String.valueOf(item.categorySync));
		addGetParam(uri,PARAM_REG_ID, regId);

		String res = GlobalLinksUtils.getStringFromUri(uri.toString());
		if(res==null || !res.startsWith("OK"))
			return ret;
		
		ret = true;
		
		return ret;
	}
	public long addManga(JSONObject mangaInfo) throws Exception{
		if(!isAuth())
			return 0;
		
		long ret = 0;
		
		StringBuilder data = new StringBuilder();
		addPostParam(data,PARAM_LOGIN, login);
		addPostParam(data,PARAM_PASS, pass);
		addPostParam(data,PARAM_REG_ID, regId);
		addPostParam(data,PARAM_CONTENT, mangaInfo.toString());
		
		String res = getUrlPostRequest(MANGAS_ADD, data);
		// A null or non-"OK" reply throws an Exception with the reply text, so the message may be
		// "null".
		if(res==null || !res.startsWith("OK"))
			throw new Exception(res);
		
		String[] dArr = res.split("::");
		// The number is read only when there is exactly one "::"; otherwise 0 is returned. trim
		// matters because getUrlPostRequest ends each line with '\n'. "OK::42\n" splits to "42\n",
		// and Long.valueOf would reject that without trim.
		if(dArr.length==2)
			ret = Long.valueOf(dArr[1].trim());
		
		return ret;
	}
	public long removeManga(String link) throws Exception{
		if(!isAuth())
			return 0;
		
		long ret = 0;
		
		StringBuilder uri = new StringBuilder(MANGAS_DEL);
		addGetParam(uri,PARAM_LOGIN, login);
		addGetParam(uri,PARAM_PASS, pass);
		addGetParam(uri,PARAM_REG_ID, regId);
		addGetParam(uri,PARAM_LINK, link);
		
		String res = GlobalLinksUtils.getStringFromUri(uri.toString());
		if(res==null || !res.startsWith("OK"))
			throw new Exception(res);
		
		String[] dArr = res.split("::");
		// Same parsing as addManga; "OK::42" returns 42.
		if(dArr.length==2)
			ret = Long.valueOf(dArr[1].trim());
		return ret;
	}
	public JSONArray getMangas(long last,int offset,String mangaLink) throws UnsupportedEncodingException, JSONException {
		if(!isAuth())
			return null;
		JSONArray ret = null;

		
		StringBuilder uri = new StringBuilder(MANGAS_GET);
		
		addGetParam(uri,PARAM_LOGIN, login);
		addGetParam(uri,PARAM_PASS, pass);
		// Paging uses offset together with last. manga_link narrows the result only when it is
		// given.
		addGetParam(uri,PARAM_OFFSET, String.valueOf(offset));
		addGetParam(uri,PARAM_LAST, String.valueOf(last));
		if(mangaLink!=null)
			addGetParam(uri,"manga_link", mangaLink);
		
		String res = GlobalLinksUtils.getStringFromUri(uri.toString());
		if(res==null)
			return null;
			
		JSONObject jObject = new JSONObject(res);
		if(jObject.getString("status").equals("ok"))
			ret = jObject.getJSONArray(PARAM_ITEMS);
		
		return ret;
	}
	
	public long arrayReaded(JSONArray items) throws UnsupportedEncodingException {
		if(!isAuth())
			return 0;
		
		long ret = 0;
		
		StringBuilder data = new StringBuilder();
		addPostParam(data,PARAM_LOGIN, login);
		addPostParam(data,PARAM_PASS, pass);
		addPostParam(data,PARAM_REG_ID, regId);
		addPostParam(data,PARAM_ITEMS, items.toString());
		
		String res = getUrlPostRequest(READED_ARR, data);
		
		// Returns 0 when signed out, when there is no reply, or when the reply is not "OK".
		// Otherwise it parses the number the same way as addManga.
		if(res==null || !res.startsWith("OK"))
			return ret;
		
		String[] dArr = res.split("::");
		if(dArr.length==2)
			ret = Long.valueOf(dArr[1].trim());
		
		return ret;
	}
	public JSONArray getReaded(int offset,long last) throws UnsupportedEncodingException, JSONException {
		if(!isAuth())
			return null;
		
		JSONArray ret = null;
		
		StringBuilder uri = new StringBuilder(READED_GET);
		addGetParam(uri,PARAM_LOGIN, login);
		addGetParam(uri,PARAM_PASS, pass);
		// The page size is fixed at 100, so callers step offset to walk further rows.
		addGetParam(uri,PARAM_COUNT, "100");
		addGetParam(uri,PARAM_OFFSET, String.valueOf(offset));
		addGetParam(uri,PARAM_LAST, String.valueOf(last));

		String res = GlobalLinksUtils.getStringFromUri(uri.toString());
		if(res==null)
			return null;
		
		JSONObject jObject = new JSONObject(res);
		if(jObject.getString("status").equals("ok"))
			ret = jObject.getJSONArray(PARAM_ITEMS);
		
		return ret;
	}
	// The password hash is salted with the login before hashing again
	public static String encryptPass(String login,String pass) {
		// The result depends only on login and pass, so signUp and signIn produce the same value
		// for the same input. That is the value saveAuth stores and later requests send.
		return GlobalStringUtils.getWrongStringToMD5(login+GlobalStringUtils.getWrongStringToMD5(pass));
	}
	
	/**
	 * The first parameter gets '?' and later ones '&', decided by searching the builder for '?'.
	 * This relies on the base URIs containing none. A login "a b" turns ".../user" into
	 * ".../user?login=a+b", because URLEncoder encodes a space as '+'.
	 */
	public static void addGetParam(StringBuilder target,String name,String value) throws UnsupportedEncodingException {
		if(target.indexOf("?")>=0)
			target.append("&");
		else
			target.append("?");
		target.append(URLEncoder.encode(name,"UTF-8")).append('=').append(URLEncoder.encode(value,"UTF-8"));
	}
	/**
	 * Builds a form-encoded body: pairs are joined by '&' and no separator comes before the first.
	 */
	public static void addPostParam(StringBuilder target,String name,String value) throws UnsupportedEncodingException {
		if(target.length()>0)
			target.append("&");
		target.append(URLEncoder.encode(name,"UTF-8")).append('=').append(URLEncoder.encode(value,"UTF-8"));
	}
	/**
	 * Returns the whole response body with '\n' after each line, or null on any exception,
	 * including an error HTTP status that makes getInputStream throw.
	 */
	public static String getUrlPostRequest(String link, StringBuilder data) {
		String res = null;
		HttpURLConnection conn = null;
		try{  
			// Send data
			URL url = new URL(link);
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			
			conn.setRequestMethod("POST");
			
			// The writer uses the default charset, but the body is already URL-encoded ASCII, so
			// the bytes sent do not depend on that charset.
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data.toString());
			wr.flush();
			
			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null)
				sb.append(line).append('\n');
			wr.close();
			rd.close();
			
			res = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// the connection and its streams are released on failure too
			if(conn!=null)
				conn.disconnect();
		}
		
		return res;
	}
}
