/*
 * Wraps one private SharedPreferences file for reading single strings and writing batches of
 * strings.
 */
package kr.go.melvetra.wato_monitoring.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class SharedPreferencesUtil {

    private Context mContext = null;
    private SharedPreferences mPreferences = null;

    public SharedPreferencesUtil(Context context) {
        mContext = context;
    }

    /**
     * Must run before getDataString or putDatas, because both use the preferences without a null
     * check.
     */
    public void init(String name) {
        mPreferences = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    // 값이 없으면 "" 를 돌려준다 (최초 실행 확인에 쓰임)
    public String getDataString(String key) {
        return mPreferences.getString(key, "");
    }

    public void putDatas(HashMap<String, String> datas) {
        SharedPreferences.Editor editor = mPreferences.edit();
        for (Map.Entry<String, String> data : datas.entrySet()) {
            editor.putString(data.getKey(), data.getValue());
        }
        // commit writes the whole batch synchronously in one edit.
        editor.commit();
    }
}
