package com.altavo.utils.Library;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

/**
 * Singleton wrapper over the "localMemory" SharedPreferences file. Every write is committed at
 * once.
 */
public class LocalMemory {

	private static LocalMemory instance = null;

	private Context context = null;

	private String preferencesName = "localMemory";
	private SharedPreferences preferences = null;
	private SharedPreferences.Editor editor = null;

	/**
	 * Leaves preferences and editor unset. sync() must run before any read or write through this
	 * instance.
	 */
	public LocalMemory(Context context) {
		this.context = context;
	}

	public LocalMemory(Context context, String... keys) {
		this.context = context;

		// sync() comes first so the editor exists. Each listed key is then set to "", replacing
		// any value already stored under it.
		sync();
		for(String key : keys) {
			save(key, "");
		}
	}

	/**
	 * LocalMemory 전체 초기화 및 생성
	 * @param context
	 */
	public static void create(Context context) {
		LibConfig.create(context);
		if(LibConfig.getIntance() == null || LibConfig.getIntance().isReject()) {
			Log.e("[LocalMemory]", LibConfig.ERROR_MESSAGE);
			throw new RuntimeException(LibConfig.ERROR_MESSAGE);
		}

		// Only the first call builds the instance. Later calls keep the first context, but they
		// still rerun the package check, which may throw.
		if(instance == null) instance = new LocalMemory(context);
	}

	/**
	 * LocalMemory 전체 초기화 및 생성
	 * @param context
	 */
	public static void create(Context context, String... keys) {
		if(instance == null) instance = new LocalMemory(context, keys);
	}

	/**
	 * LocalMemory instance call
	 * @return
	 */
	public static LocalMemory getInstance() {
		return instance;
	}

	/**
	 * LocalMemory remove
	 */
	public static void remove() {
		// Drops only the in-memory reference. Stored values stay in the preferences file.
		if(instance != null) {
			instance = null;
		}
	}

	/**
	 * 값을 호출
	 * 데이터가 없을경우 공백("") return
	 * @param key
	 * @return
	 */
	public String call(String key) {
		// A missing key is written with the default, so after the first read isEmpty(key) is
		// false.
		if(isEmpty(key)) {
			save(key,"");
			return "";
		}
		else {
			// SharedPreferences throws ClassCastException if the key was stored under another
			// type.
			return preferences.getString(key, "");
		}
	}

	/**
	 * 값을 호출
	 * 데이터가 없을경우 기본값 return
	 * @param key
	 * @param value
	 * @return
	 */
	public String call(String key, String value) {
		if(isEmpty(key)) {
			save(key, value);
			return value;
		}
		else {
			return preferences.getString(key, value);
		}
	}

	/**
	 * 전체 데이터를 Map으로 변환해서 제공함
	 * @return
	 */
	public Map<String, ?> callForAll() {
		return preferences.getAll();
	}

	/**
	 * 값을 호출
	 * 데이터가 없을경우 기본값 return
	 * @param key
	 * @return
	 */
	public boolean callForBoolean(String key) {
		if(isEmpty(key)) {
			save(key, false);
			return false;
		}
		else {
			return preferences.getBoolean(key, false);
		}
	}

	/**
	 * 값을 호출
	 * 데이터가 없을경우 기본값 return
	 * @param key
	 * @return
	 */
	public float callForFloat(String key) {
		if(isEmpty(key)) {
			save(key, 0.0f);
			return 0.0f;
		}
		else {
			return preferences.getFloat(key, 0.0f);
		}
	}

	/**
	 * 값을 호출
	 * 데이터가 없을경우 기본값 return
	 * @param key
	 * @return
	 */
	public int callForInt(String key) {
		if(isEmpty(key)) {
			save(key, 0);
			return 0;
		}
		else {
			return preferences.getInt(key, 0);
		}
	}

	/**
	 * 값을 호출
	 * 데이터가 없을경우 기본값 return
	 * @param key
	 * @return
	 */
	public long callForLong(String key) {
		if(isEmpty(key)) {
			save(key, 0L);
			return 0L;
		}
		else {
			return preferences.getLong(key, 0L);
		}
	}

	/**
	 * LocalMemory 모든 데이터 삭제하기
	 */
	public void clearAll() {
		// commit() writes synchronously. Its boolean result is ignored here and in every save.
		editor.clear();
		editor.commit();
	}

	/**
	 * 특정 key 삭제
	 * @param key
	 */
	public void clearKey(String key) {
		editor.remove(key);
		editor.commit();
	}

	/**
	 * 데이터가 비어있는지 여부 확인
	 * @param key
	 * @return
	 */
	public boolean isEmpty(String key) {
		return !preferences.contains(key);
	}

	/**
	 * 데이터가 있는지 여부 확인
	 * @param key
	 * @return
	 */
	public boolean isNotEmpty(String key) {
		return preferences.contains(key);
	}

	/**
	 * 데이터를 넣음
	 * @param key
	 * @param value
	 */
	public void save(String key, float value) {
		editor.putFloat(key, value);
		editor.commit();
	}

	/**
	 * 데이터를 넣음
	 * @param key
	 * @param value
	 */
	public void save(String key, int value) {
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * 데이터를 넣음
	 * @param key
	 * @param value
	 */
	public void save(String key, long value) {
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * 데이터를 넣음
	 * @param key
	 * @param value
	 */
	public void save(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 데이터를 넣음
	 * @param key
	 * @param value
	 */
	public void save(String key, boolean value) {
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * LocalMemory sync
	 * @return
	 */
	public LocalMemory sync() {
		// Rebinds to the same private file. One editor is kept and reused by every save and clear.
		preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		editor = preferences.edit();
		return this;
	}
}
