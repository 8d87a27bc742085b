/*
 * Holds the settings screen for the package names given to the picture, gift and wallpaper APKs,
 * plus the choice of signing key, and static getters that let other code read these values from
 * the default SharedPreferences. Any getter or opening the screen first seeds each package name
 * once with a shared random suffix through initPackageName. The screen copies the stored names
 * into fields and widgets, then checks every package-name edit in onPreferenceChange: it trims the
 * text, rejects empty or invalid names with a toast, and writes accepted names itself. Any other
 * preference change is accepted and stored by the framework.
 */
package com.gmail.heagoo.apkcreator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.gmail.heagoo.apkcreator.utils.RandUtil;

public class SettingActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	/** Preference keys **/
	private static final String picPkgNameKey = "picapk_package_name";
	private static final String giftPkgNameKey = "giftapk_package_name";
	private static final String wallpaperPkgNameKey = "wallpaperapk_package_name";

	/** Default package names (will be randomized) **/
	private static final String defaultPicPkgName = "apkcreator.pic";
	private static final String defaultGiftPkgName = "apkcreator.gift";
	private static final String defaultWallpaperPkgName = "apkcreator.wallpaper";

	/** Preference keys for apk signing **/
	private static final String privateKeyKey = "private_key";
	private static final String publicKeyKey = "public_key";
	private static final String signWithKey = "SignApkWith";

	/**
	 * In-memory copies of the three package names. init() loads them, each accepted edit replaces
	 * one, and updateView() copies them into the widgets' text and summary.
	 */
	private String picPkgName, giftPkgName, wallpaperPkgName;
	private EditTextPreference picPreference;
	private EditTextPreference giftPreference;
	private EditTextPreference wallpaperPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.settings);

		// initialization
		init();

		// The category is removed only after init(), so the lookups in init() run against every
		// preference loaded from the XML, including any inside this category.
		PreferenceScreen ps = getPreferenceScreen();
		PreferenceCategory pc = (PreferenceCategory) findPreference("sigCategory");
		ps.removePreference(pc);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes the widgets from the cached fields each time the screen comes to the front, so
		// the summaries show the stored names rather than the XML defaults.
		updateView();
	}

	private void updateView() {
		picPreference.setText(picPkgName);
		picPreference.setSummary(picPkgName);

		giftPreference.setText(giftPkgName);
		giftPreference.setSummary(giftPkgName);

		wallpaperPreference.setText(wallpaperPkgName);
		wallpaperPreference.setSummary(wallpaperPkgName);
	}

	private void init() {
		// Read the package names
		picPkgName = getPicPackagePath(this);
		giftPkgName = getGiftPackagePath(this);
		wallpaperPkgName = getWallpaperPackagePath(this);

		// install listener for the pkg name preference
		PreferenceManager pm = getPreferenceManager();
		picPreference = (EditTextPreference) pm
				.findPreference(picPkgNameKey);
		picPreference.setOnPreferenceChangeListener(this);
		giftPreference = (EditTextPreference) pm
				.findPreference(giftPkgNameKey);
		giftPreference.setOnPreferenceChangeListener(this);
		wallpaperPreference = (EditTextPreference) pm
				.findPreference(wallpaperPkgNameKey);
		wallpaperPreference.setOnPreferenceChangeListener(this);

		// install listener for sign key type
		ListPreference blp = (ListPreference) pm.findPreference(signWithKey);
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Uses the same fallback "testkey" as getSignKeyName, so the list and any code reading the
		// setting agree while nothing is stored.
		String strKeyname = sharedPreferences.getString(signWithKey, "testkey");
		blp.setValue(strKeyname);
		blp.setOnPreferenceChangeListener(this);

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Stays false when the name is empty or invalid, so the preference keeps its old value.
		// setNewValue also returns false after it stores the value itself.
		boolean ret = false;
		String key = preference.getKey();
		String strValue = (String) newValue;
		// Checks and stores the trimmed text, so "  com.pic  " is saved as "com.pic". The cast
		// assumes every listened preference hands over a String.
		strValue = strValue.trim();

		// endsWith(key) is true when the key is a suffix of a constant; the full key matches, for
		// example "giftapk_package_name" against giftPkgNameKey.
		if (picPkgNameKey.endsWith(key) || giftPkgNameKey.endsWith(key)
				|| wallpaperPkgNameKey.endsWith(key)) {

			if ("".equals(strValue)) {
				Toast.makeText(this, "Package name cannot be empty.",
						Toast.LENGTH_SHORT).show();
			} else if (!isPackageNameValid(strValue)) {
				Toast.makeText(this, "Invalid package name.",
						Toast.LENGTH_SHORT).show();
			} else {
				if (picPkgNameKey.endsWith(key)) {
					picPkgName = strValue;
					ret = setNewValue(preference, picPkgNameKey, strValue);
				} else if (giftPkgNameKey.endsWith(key)) {
					giftPkgName = strValue;
					ret = setNewValue(preference, giftPkgNameKey, strValue);
				} else if (wallpaperPkgNameKey.endsWith(key)) {
					wallpaperPkgName = strValue;
					ret = setNewValue(preference, wallpaperPkgNameKey, strValue);
				}
				// Runs after the store so the summary shows the trimmed name that was saved.
				updateView();
			}

		} else {
			// Returning true lets the list preference save the chosen signing key itself.
			ret = true;
		}
		return ret;
	}

	/**
	 * Writes synchronously with commit() and sets the widget text itself. It returns false, so the
	 * preference does not go on to store the untrimmed text of its dialog.
	 */
	private boolean setNewValue(Preference preference, String key,
			String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		editor.putString(key, value);
		editor.commit();
		((EditTextPreference) preference).setText(value);
		return false;
	}

	/**
	 * Allows only ASCII letters and dots. "com.example" passes, while "com.example2" fails at '2'
	 * and underscores fail too. An empty string passes the loop, which is why the caller checks
	 * for empty first.
	 */
	private boolean isPackageNameValid(String pkgName) {
		boolean ret = true;

		for (int i = 0; i < pkgName.length(); i++) {
			char c = pkgName.charAt(i);
			if (!isAlphabet(c) && !isDot(c)) {
				ret = false;
				break;
			}
		}

		return ret;
	}

	private boolean isAlphabet(char c) {
		if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') {
			return true;
		}
		return false;
	}

	private boolean isDot(char c) {
		if (c == '.') {
			return true;
		}
		return false;
	}

	public static String getPicPackagePath(Context ctx) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// Seeding happens before the read, so the first caller, even outside this screen, gets the
		// randomized name. Once seeded, the default passed to getString is only a fallback.
		initPackageName(sp);
		return sp.getString(picPkgNameKey, defaultPicPkgName);
	}

	public static String getGiftPackagePath(Context ctx) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		initPackageName(sp);
		return sp.getString(giftPkgNameKey, defaultGiftPkgName);
	}

	public static String getWallpaperPackagePath(Context ctx) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		initPackageName(sp);
		return sp.getString(wallpaperPkgNameKey, defaultWallpaperPkgName);
	}

	public static String getPrivateKeyPath(Context ctx) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return sp.getString(privateKeyKey, "");
	}

	public static String getPublicKeyPath(Context ctx) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return sp.getString(publicKeyKey, "");
	}

	public static String getSignKeyName(Context ctx) {

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		String strKeyName = sharedPreferences.getString(signWithKey, "testkey");
		return strKeyName;
	}
	
	

	// Make sure default package names is different
	private static void initPackageName(SharedPreferences sp) {
		// The "inited" flag makes the seeding happen once. All three names get the same random
		// suffix from RandUtil, giving for example "apkcreator.pic.<suffix>" and
		// "apkcreator.gift.<suffix>". commit() writes synchronously, so the getString call right
		// after this returns the seeded value.
		boolean inited = sp.getBoolean("inited", false);
		if (!inited) {
			SharedPreferences.Editor e = sp.edit();
			e.putBoolean("inited", true);

			String end = RandUtil.getRandomString(4);
			String picPkgName = defaultPicPkgName + "." + end;
			e.putString(picPkgNameKey, picPkgName);
			String giftPkgName = defaultGiftPkgName + "." + end;
			e.putString(giftPkgNameKey, giftPkgName);
			String wallpaperPkgName = defaultWallpaperPkgName + "." + end;
			e.putString(wallpaperPkgNameKey, wallpaperPkgName);

			e.commit();
		}
	}

}
