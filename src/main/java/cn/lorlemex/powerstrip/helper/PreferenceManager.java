/*
 * Wraps Android SharedPreferences behind cached per-name instances and static helpers bound to an
 * Activity's own preferences, each offering blocking commit writes and non-blocking "Asyn"
 * variants. getInstance and getUidInstance create one instance per preference file name and keep
 * it in a static map, so every caller using the same name shares one backing SharedPreferences.
 * Instance async writes go through putSharedValueAsyn, which calls apply() when applySupported
 * reports API 9 or later and otherwise commits inside an AsyncTask. The account helpers keep the
 * username and password encrypted in the "user" file and remove both keys when either fails to
 * decrypt.
 */
package cn.lorlemex.powerstrip.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import cn.lorlemex.powerstrip.AppApplication;
import cn.lorlemex.utils.EncryptUtils;
import cn.lorlemex.utils.LogUtil;
import cn.lorlemex.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

/**
 * Preferences管理类
 * 
 */
public final class PreferenceManager {
	
	private static final String SPNAME_USER = "user";
	/**
	 * Cache keyed by preference file name; both factory methods that read and fill it are static
	 * synchronized, so they share the class lock and never race on it.
	 */
	private static Map<String, PreferenceManager> sInstanceMap = new HashMap<String, PreferenceManager>();
	private static String SPKEY_USERNAME = "username";
	private static String SPKEY_PASSWORD = "password";
	private final SharedPreferences mPreferences;

	private PreferenceManager(Context context, String name) {
		// "_common" is a reserved name that maps to the app's default preferences file instead of
		// a file literally called "_common"; any other name opens its own file with mode 0
		// (MODE_PRIVATE).
		if (name.equals("_common")) {
			mPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		} else {
			mPreferences = context.getSharedPreferences(name, 0);
		}
	}

	/**
	 * 获取公共的SharedPreferences
	 */
	public static PreferenceManager getInstance() {
		return getInstance(AppApplication.getInstance(), "_common");
	}

	/**
	 * Returns the cached instance for name, building it on first use; names StringUtil reports as
	 * empty or whitespace are rejected with IllegalArgumentException.
	 */
	public synchronized static PreferenceManager getInstance(Context context, String name) {
		if (StringUtil.isEmptyOrWhitespace(name)) {
			throw new IllegalArgumentException("name is null.");
		}
		PreferenceManager pm = null;
		if (sInstanceMap.containsKey(name)) {
			pm = sInstanceMap.get(name);
		}
		// Entries are never stored as null, so a null here means the name has not been seen yet.
		if (pm == null) {
			// Storing the application context keeps the static cache from holding on to a caller's
			// Activity or other short-lived context.
			pm = new PreferenceManager(context.getApplicationContext(), name);
			sInstanceMap.put(name, pm);
		}
		return pm;
	}

	/**
	 * 获取以uid为sharedpreference name的单例实例
	 */
	public synchronized static PreferenceManager getUidInstance() {
        // If the uid lookup throws, uid stays "" and the file name becomes plain "smartcharge";
        // with uid "1001" it would be "smartcharge1001".
        String uid = "";
        try {
            uid = ManagerFactory.getConnectionManager().getUid();
        } catch (LinkusException e) {
            e.printStackTrace();
        }
        String name ="smartcharge"+uid;

		if (StringUtil.isEmptyOrWhitespace(name)) {
			throw new IllegalArgumentException("name is null.");
		}
		PreferenceManager pm = null;
		if (sInstanceMap.containsKey(name)) {
			pm = sInstanceMap.get(name);
		}
		if (pm == null) {
			pm = new PreferenceManager(AppApplication.getInstance(), name);
			sInstanceMap.put(name, pm);
		}
		return pm;
	}

	public String getSharedString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	public void putSharedString(String key, String value) {
		// commit() blocks the caller until the write reaches disk.
		mPreferences.edit().putString(key, value).commit();
	}
	
	public void putSharedStringAsyn(String key, String value) {
		putSharedValueAsyn(key, value);
	}

	public int getSharedInt(String key, int defValue) {
		return mPreferences.getInt(key, defValue);
	}

	public void putSharedInt(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}
	
	public void putSharedIntAsyn(String key, int value) {
		putSharedValueAsyn(key, value);
	}

	public long getSharedLong(String key, long defValue) {
		return mPreferences.getLong(key, defValue);
	}

	public void putSharedLong(String key, long value) {
		mPreferences.edit().putLong(key, value).commit();
	}
	
	public void putSharedLongAsyn(String key, long value) {
		putSharedValueAsyn(key, value);
	}

	public boolean getSharedBoolean(String key, boolean defValue) {
		return mPreferences.getBoolean(key, defValue);
	}

	public void putSharedBoolean(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).commit();
	}
	
	public void putSharedBooleanAsyn(String key, boolean value) {
		putSharedValueAsyn(key, value);
	}

	public void putSharedStringSet(String key, Set<String> values) {
		final Editor editor = mPreferences.edit();
		// Routed through putSharedObject so that below Honeycomb the set is stored as a
		// comma-joined string.
		putSharedObject(editor, key, values);
		editor.commit();
	}
	
	public void putSharedStringSetAsyn(String key, Set<String> values) {
		putSharedValueAsyn(key, values);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public Set<String> getSharedStringSet(String key, Set<String> defValues) { 
		Set<String> retValues = null;
		// From API 11 the native string set is read; earlier, the comma-joined string written by
		// putSharedObject is split back on ",".
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			retValues = mPreferences.getStringSet(key, defValues);
		} else {
			String valueSet = getSharedString(key, null);
			if(valueSet != null) {
				retValues = StringUtil.string2Set(valueSet, ",", false);
			}
		}
		return retValues;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void putSharedValueAsyn(final String key, final Object value) {
		// apply() queues the disk write and returns at once; the AsyncTask branch instead runs
		// commit() on a background thread for older platforms.
		if(applySupported()) {
			final Editor editor = mPreferences.edit();
			putSharedObject(editor, key, value);
			editor.apply();
		} else {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					final Editor editor = mPreferences.edit();
					putSharedObject(editor, key, value);
					editor.commit();
					return null;
				}
				
			}.execute();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void putSharedObject(final Editor editor, String key, final Object value) {
		// A null value removes the key; the remaining branches pick the typed put by runtime
		// class, e.g. an int passed to putSharedIntAsyn arrives boxed as Integer and goes to
		// putInt. Values of any other type match no branch and nothing is put.
		if (value == null) { 
	        editor.remove(key); 
	    } else if (value instanceof String) { 
	        editor.putString(key, (String) value);     
	    } else if (value instanceof Boolean) { 
	        editor.putBoolean(key, (Boolean) value);     
	    } else if (value instanceof Integer) { 
	        editor.putInt(key, (Integer) value);     
	    } else if (value instanceof Long) { 
	        editor.putLong(key, (Long) value);     
	    } else if (value instanceof Float) { 
	        editor.putFloat(key, (Float) value);     
	    } else if (value instanceof Set) {
	    	if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    		@SuppressWarnings("unchecked")
	            final Set<String> set = (Set<String>) value; 
	            editor.putStringSet(key, set);   
		    } else {
	            // Joined with "," to match the separator getSharedStringSet splits on.
	            editor.putString(key, StringUtil.join((Set<String>) value, ","));
		    }
        }
	}
	
	public void removeShare(String... keys) {
		final Editor editor = mPreferences.edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}
	
	/**
	 * These static helpers act on the Activity's own private preferences from getPreferences,
	 * which are separate from any file held by a PreferenceManager instance.
	 */
	public static void remove(Activity ac, String... keys) {
		final Editor editor = ac.getPreferences(Context.MODE_PRIVATE).edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}
	
	public void removeAllShare() {
		final Editor editor = mPreferences.edit();
		// clear() drops every key in this instance's file; on the "_common" instance that includes
		// keys written by any other caller.
		editor.clear();
		editor.commit();
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void removeAsyn(final Activity ac, final String key) {
		if(applySupported()) {
			ac.getPreferences(Context.MODE_PRIVATE).edit().remove(key).apply();
		} else {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					ac.getPreferences(Context.MODE_PRIVATE).edit().remove(key).commit();
					return null;
				}
				
			}.execute();
		}
	}

	public static boolean getBoolean(Activity ac, String key, boolean defValue) {
		return ac.getPreferences(Context.MODE_PRIVATE).getBoolean(key, defValue);
	}

	public static void putBoolean(Activity ac, String key, boolean value) {
		final SharedPreferences sp = ac.getPreferences(Context.MODE_PRIVATE);
		sp.edit().putBoolean(key, value).commit();
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void putBooleanAsyn(final Activity ac, final String key, final boolean value) {
		if(applySupported()) {
			final SharedPreferences sp = ac.getPreferences(Context.MODE_PRIVATE);
			sp.edit().putBoolean(key, value).apply();
		} else {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					final SharedPreferences sp = ac.getPreferences(Context.MODE_PRIVATE);
					sp.edit().putBoolean(key, value).commit();
					return null;
				}
				
			}.execute();
		}
	}

	public static long getLong(Activity ac, String key, long defValue) {
		return ac.getPreferences(Context.MODE_PRIVATE).getLong(key, defValue);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void putLongAsyn(final Activity ac, final String key, final long value) {
		if(applySupported()) {
			ac.getPreferences(Context.MODE_PRIVATE).edit().putLong(key, value).apply();
		} else {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					final SharedPreferences sp = ac.getPreferences(Context.MODE_PRIVATE);
					sp.edit().putLong(key, value).commit();
					return null;
				}
				
			}.execute();
		}
	}

	public static int getInt(Activity ac, String key, int defValue) {
		return ac.getPreferences(Context.MODE_PRIVATE).getInt(key, defValue);
	}

	public static void putInt(Activity ac, String key, int value) {
		final SharedPreferences sp = ac.getPreferences(Context.MODE_PRIVATE);
		sp.edit().putInt(key, value).commit();
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void putIntAsyn(final Activity ac, final String key, final int value) {
		if(applySupported()) {
			final SharedPreferences sp = ac.getPreferences(Context.MODE_PRIVATE);
			sp.edit().putInt(key, value).apply();
		} else {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					final SharedPreferences sp = ac.getPreferences(Context.MODE_PRIVATE);
					sp.edit().putInt(key, value).commit();
					return null;
				}
				
			}.execute();
		}
	}

	public static String getString(Activity ac, String key, String defValue) {
		return ac.getPreferences(Context.MODE_PRIVATE).getString(key, defValue);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void putStringAsyn(final Activity ac, final String key, final String value) {
		if(applySupported()) {
			final SharedPreferences sp = ac.getPreferences(Context.MODE_PRIVATE);
			sp.edit().putString(key, value).apply();
		} else {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					final SharedPreferences sp = ac.getPreferences(Context.MODE_PRIVATE);
					sp.edit().putString(key, value).commit();
					return null;
				}
				
			}.execute();
		}
	}
	
	public static boolean applySupported() {
        boolean apply;
        try {
        	// Editor.apply() exists from API level 9; the catch treats a Build.VERSION that cannot
        	// be loaded as no apply support.
        	apply = android.os.Build.VERSION.SDK_INT >= 9;
        } catch (NoClassDefFoundError e) {
        	apply = false;
        }
        return apply;
	}

	public static void saveUsernameAndPwd(String username, String password) {
		// Nothing is stored unless both values are non-empty.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			LogUtil.d("EncryptUtils-->username=" + username);
			try {
				// only replace both values once both are encrypted
				String tmpUsername = EncryptUtils.encrypt(username);
				String tmpPassword = EncryptUtils.encrypt(password);
				username = tmpUsername;
				password = tmpPassword;
			} catch (Exception e) {
				e.printStackTrace();
				// An encryption failure returns before anything is written, so the previously
				// stored pair stays intact.
				return;
			}
			LogUtil.d("EncryptUtils-->encrypt--username=" + username);
			// The two keys are written by separate commits.
			PreferenceManager.getInstance(AppApplication.getInstance(), SPNAME_USER).putSharedString(SPKEY_USERNAME, username);
			PreferenceManager.getInstance(AppApplication.getInstance(), SPNAME_USER).putSharedString(SPKEY_PASSWORD, password);
		}
	}

	/**
	 * Returns null when nothing is stored or decryption fails; on failure both account keys are
	 * removed, so a later getLocalPassword also returns null.
	 */
	public static String getLocalUsername() {
		String localUsername = PreferenceManager.getInstance(AppApplication.getInstance(), SPNAME_USER).getSharedString(SPKEY_USERNAME, null);
		String username = null;
		if (!TextUtils.isEmpty(localUsername)) {
			try {
				username = EncryptUtils.decrypt(localUsername);
			} catch (Exception e) {
				e.printStackTrace();
				clearLocalAccount();
			}
		}
		return username;
	}

	public static String getLocalPassword() {
		String localPassword = PreferenceManager.getInstance(AppApplication.getInstance(), SPNAME_USER).getSharedString(SPKEY_PASSWORD, null);
		String password = null;
		if (!TextUtils.isEmpty(localPassword)) {
			try {
				password = EncryptUtils.decrypt(localPassword);
			} catch (Exception e) {
				e.printStackTrace();
				clearLocalAccount();
			}
		}
		return password;
	}

	public static boolean hasLocalAccount() {
		// Decrypts the username first; if that fails the account is cleared and the password is
		// not read.
		return !TextUtils.isEmpty(getLocalUsername()) && !TextUtils.isEmpty(getLocalPassword());
	}

	public static void clearLocalAccount() {
		PreferenceManager.getInstance(AppApplication.getInstance(), SPNAME_USER).removeShare(SPKEY_PASSWORD, SPKEY_USERNAME);
	}
}
