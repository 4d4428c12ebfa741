/*
 * Serves a language pack's assets and metadata to other apps as a content provider. query chooses
 * its result by the first projection entry: voice_data_lists walks the asset tree for voice data
 * files, and voice_data_info builds one row of locale, variant, package version and engine
 * version. openAssetFile finds an asset whose path ends with the URI path, or the newest NOTICE
 * entry, and opens it. Locale and variant come from a lang_ segment of the package name and are
 * cached once parsed.
 */
package com.samsung.SMT.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.SMT.engine.SmtTTS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

public class VoiceDataProvider extends ContentProvider {
	private SharedPreferences preferences = null;
	private String cachedLocale = "";
	private String cachedVariant = "";

	/**
	 * Returns null when the native library failed to load. If any step in the try fails, the later
	 * values keep their defaults and the row is still built.
	 */
	private MatrixCursor buildInfoCursor() {
		String[] COLUMN_NAMES = new String[] { 
				"voice_data_language_code", 
				"voice_data_variant", 
				"voice_data_version", 
				"engine_version", 
				"min_engine_version",
				"prev_voice_data_version", 
				"notice_version" 
		};
		
		// These values are the defaults for a failed step; min_engine_version is never changed
		// from 0.
		String langcode = "", variant = "", pkglang_version = "", engine_version = "0", min_engine_version = "0", prev_pkglang_version = "";
		String notice_version = "";
		SmtTTS engine = new SmtTTS();
		
		if (!engine.isValid()) {
			Log.e("SMTLanguagePack", "Invalid engine.");
			return null;
		}
		
		try {
			langcode = getLocaleCode();
			variant = getLanguageVariant();
			engine_version = Integer.toString(engine.getEngineVersion());
			pkglang_version = getContext().getApplicationContext().getPackageManager().getPackageInfo(getContext().getApplicationContext().getPackageName(), 0).versionName;

			// Version is read before it is overwritten, so prev_voice_data_version holds the
			// package version from the previous call, or 0 on the first call.
			if (preferences == null)
				preferences = getContext().getApplicationContext().getSharedPreferences("LanguageDBInfo", Context.MODE_PRIVATE);
			if (preferences != null)
				prev_pkglang_version = preferences.getString("Version", "0");				
			if (preferences == null)
				preferences = getContext().getApplicationContext().getSharedPreferences("LanguageDBInfo", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("Version", pkglang_version);
				editor.commit();
			}
			notice_version = getNoticeVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i("SMTLanguagePack", String.format("[%s][%s][%s][vDB=%s:%s][vENGINE=%s][NOTICE=%s]", getContext().getApplicationContext().getPackageName(), langcode, variant, prev_pkglang_version, pkglang_version, engine.getEngineVersion(), notice_version));

		MatrixCursor ret = new MatrixCursor(COLUMN_NAMES);
		ret.addRow(new String[] { 
				langcode, 
				variant, 
				pkglang_version, 
				engine_version, 
				min_engine_version, 
				prev_pkglang_version,
				notice_version,
		});
		
		return ret;
	}

	/**
	 * Depth-first search from path. An entry with no listed children counts as a file and is
	 * returned if its path ends with suffix. Folders named images, webkit or sounds are skipped.
	 * Returns the first match in listing order, or null if none matches.
	 */
	private String findAssetPath(String path, String suffix) {
		try {
			String[] assets = getContext().getAssets().list(path);

			if (assets.length == 0) {
				if (path.endsWith(suffix)) {
					return path;
				}
			} 
			else {
				for (String asset : assets) {
					if (!asset.matches("^(images|webkit|sounds)$")) {
						// At the root the child name is used on its own, so paths have no leading
						// separator.
						String ret = findAssetPath("".equals(path) || File.separator.equals(path) ? asset : path + File.separator + asset, suffix);
						if (ret != null)
							return ret;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Walks the tree the same way as findAssetPath but does not stop at a match: it adds every
	 * file whose name matches the extension pattern.
	 */
	private void collectVoiceDataPaths(ArrayList<String> assetsList, String path) {
		try {
			String[] assets = getContext().getAssets().list(path);

			if (assets.length == 0) {
				int last = path.lastIndexOf('/');
				String fileName = (last != -1) ? path.substring(last + 1) : path;
				// Ignores case, so both voice.LNG and a bare cfg match.
				if (fileName.matches("^(\\w*)?(\\.)?((?i)am|(?i)dt|(?i)qs|(?i)cfg|(?i)lng|(?i)ivc|(?i)skips|(?i)cart|(?i)qs|(?i)bin|(?i)cache)(\\.)?(\\w*)?$"))
					assetsList.add(path);
			} else {
				for (String asset : assets) {
					if (!asset.matches("^(images|webkit|sounds)$")) {
						collectVoiceDataPaths(assetsList, "".equals(path) || File.separator.equals(path) ? asset : path + File.separator + asset);
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With a segment such as lang_en_US_f, Locale("en","US") gives eng-USA. All three parts must
	 * be present even though the variant is not used here. Empty results are not cached, so the
	 * next call parses again.
	 */
	private String getLocaleCode() {
		if (!cachedLocale.equals("")) {
			return cachedLocale;
		}

		String ret = "";
		try {
			String language = "", country = "", variant = "";
			StringTokenizer sToken = new StringTokenizer(getContext().getApplicationContext().getPackageName(), ".");

			// Package name segment of the form lang_<language>_<country>_<variant>
			while (sToken.hasMoreTokens()) {
				String token = sToken.nextToken();
				// If more than one segment starts with lang_, the last one wins.
				if (token.startsWith("lang_")) {
					token = token.replace("lang_", "");

					StringTokenizer sSubToken = new StringTokenizer(token, "_");
					if (sSubToken.hasMoreTokens())
						language = sSubToken.nextToken();
					if (sSubToken.hasMoreTokens())
						country = sSubToken.nextToken();
					if (sSubToken.hasMoreTokens())
						variant = sSubToken.nextToken();
				}
			}

			if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(country) && !TextUtils.isEmpty(variant)) {
				Locale locale = new Locale(language, country);
				ret = String.format("%s-%s", locale.getISO3Language(), locale.getISO3Country());
				cachedLocale = ret;
			} else {
				Log.e("SMTLanguagePack", String.format("Locale error [%s-%s-%s]", language, country, variant));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Uses the same parsing as getLocaleCode and returns the third part, for example f from
	 * lang_en_US_f.
	 */
	private String getLanguageVariant() {
		if (!cachedVariant.equals("")) {
			return cachedVariant;
		}

		String ret = "";
		try {
			String language = "", country = "", variant = "";
			StringTokenizer sToken = new StringTokenizer(getContext().getApplicationContext().getPackageName(), ".");

			while (sToken.hasMoreTokens()) {
				String token = sToken.nextToken();
				if (token.startsWith("lang_")) {
					token = token.replace("lang_", "");

					StringTokenizer sSubToken = new StringTokenizer(token, "_");
					if (sSubToken.hasMoreTokens())
						language = sSubToken.nextToken();
					if (sSubToken.hasMoreTokens())
						country = sSubToken.nextToken();
					if (sSubToken.hasMoreTokens())
						variant = sSubToken.nextToken();
				}
			}

			if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(country) && !TextUtils.isEmpty(variant)) {
				ret = variant;
				cachedVariant = ret;
			} else {
				Log.e("SMTLanguagePack", String.format("Locale error [%s-%s-%s]", language, country, variant));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
	
	/**
	 * Reads each entry under NOTICE as an integer and returns the largest as a string. For
	 * example, entries 1, 3 and 2 give 3, and an empty folder gives 0. A name that is not a number
	 * ends the scan with the largest value found so far.
	 */
	private String getNoticeVersion() {
		int versionCode = 0;
		try {
			String[] assets = getContext().getAssets().list("NOTICE");
			for (String asset : assets) {
				if (Integer.parseInt(asset) > versionCode) {
					versionCode = Integer.parseInt(asset);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return Integer.toString(versionCode);
	}

	/**
	 * The provider is read-only: delete, insert and update change nothing.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "SMTLanguagePack";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	/**
	 * Throws FileNotFoundException when no asset matches, but returns null if openFd fails on the
	 * matched path.
	 */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		AssetManager assets = getContext().getAssets();
		AssetFileDescriptor descriptor = null;
		
		// A URI path of /voice.bin searches the whole tree for a path ending in voice.bin. The
		// path /NOTICE searches under NOTICE for the highest version number instead.
		String suffix = uri.getPath().substring(1);
		String searchRoot = "";
		if (suffix.equals("NOTICE")) {
			suffix = getNoticeVersion();
			searchRoot = "NOTICE";
		}

		String assetPath = findAssetPath(searchRoot, suffix);
		if (assetPath != null && !assetPath.equals("")) {
			try {
				descriptor = assets.openFd(assetPath);
			} catch (IOException e) {
				Log.e("SMTLanguagePack", String.format("openAsset error : %s", e.getMessage()));
			}
		} else {
			throw new FileNotFoundException();
		}

		return descriptor;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor ret = null;
		
		// An empty or missing first projection entry, or an unknown name, returns null.
		if (projection != null && projection[0] != null && !"".equals(projection[0])) {
			try {
				if (projection[0].equals("voice_data_lists")) {
					ArrayList<String> assetsList = new ArrayList<>();
					collectVoiceDataPaths(assetsList, "");
					// The found paths become the cursor's column names and the cursor has no rows,
					// so callers read them through getColumnNames.
					ret = new MatrixCursor(assetsList.toArray(new String[assetsList.size()]));
				}
				else if (projection[0].equals("voice_data_info")) {
					ret = buildInfoCursor();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
