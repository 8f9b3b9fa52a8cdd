package jp.ne.obnonia.tools;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import java.util.HashMap;
import java.util.Map;

/**
 * PreferenceActivity を継承したクラス用のベースクラス
 */
public abstract class BasePreferenceActivity extends PreferenceActivity {
    /* Members */
    // Activityのインタフェース
    IfsPreferenceActivity mIfsActivity;

    // Key と Summary の組Map
    Map<String, String> mPrefMap = new HashMap<String, String>();


    /**
     * Activity操作メソッド
     */
    // 派生クラスのonCreateから呼び出す
	protected void onCreate(Bundle savedInstanceState, IfsPreferenceActivity ifsActivity)
	{
		// 領域確保
		super.onCreate(savedInstanceState);
    	
		// IFをメンバ変数に保存
		mIfsActivity = ifsActivity;
		
		// PreferenceScreen再セット
		mIfsActivity.setPreferencesFromResource();
    	 
    	// 各Preferenceのサマリ部分に現在値を表示するための処理
        for (int ii = 0; ii < getPreferenceScreen().getPreferenceCount(); ii++) {  
        	// 各Preferenceオブジェクトを取得
        	Preference pref = getPreferenceScreen().getPreference(ii);  
        	
        	// ListPreferenceのKeyとサマリを保存
        	if (pref instanceof ListPreference) {
        		// Records a ListPreference placed directly on the screen; initSummary below puts the
        		// same value again, and also records those inside a category. The original summary is
        		// kept so later updates rebuild from it instead of appending again.
        		ListPreference listPref = (ListPreference) pref;
        		// The summary must be set in the resource, since a null summary throws here.
        		mPrefMap.put(listPref.getKey(), listPref.getSummary().toString());
             
        	}
       	  
        	// サマリ部分に現在値を表示
        	initSummary(pref);
        }
        
	}
		
	// 基底クラスではIF経由で委譲するのみ
	@Override
	protected void onResume() {  
        super.onResume();
        // リスナ再登録
        if (mIfsActivity != null) {
        	// The listener is registered on resume and removed on pause, so changes are only
        	// handled while the screen is visible.
        	mIfsActivity.registerOnSharedPreferenceChangeListener();
        }	
	}

    // 基底クラスではIF経由で委譲するのみ
	@Override
	protected void onPause() {  
	    super.onPause();
	    // リスナ解除
	    if (mIfsActivity != null) {
	    	mIfsActivity.unregisterOnSharedPreferenceChangeListener();
	    }		
	}
 

	/**
	 *  変更があった項目を更新する用の処理
     */
	protected void updatePrefSummary(Preference p) {
		StringBuilder sb = new StringBuilder(512);      
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			String baseSummary = mPrefMap.get(p.getKey());       
			
			// サマリ部分に保存してある値と現在値を表示
			sb.setLength(0);
			// The result is the stored summary, a blank line, then for example "Current value :
			// Large".
			sb.append(baseSummary);
			sb.append("\n\n");
			sb.append(this.getString(BaseUtil.getStringIdentifier(this, "current_value")));
			sb.append(" : ");
			// The stored value must match one of the entries; otherwise getEntry() returns null.
			sb.append(listPref.getEntry().toString());
			p.setSummary(sb.toString());
		}		
	}


	/////////////////// PRIVATE METHOD ////////////////////////////
    /**
     * カテゴリを無視してサマリ部分に現在値を表示する
     */
	private void initSummary(Preference p) {
		// Categories are entered recursively so nested items also get their current value shown.
		if (p instanceof PreferenceCategory) {
			// カテゴリ内のデータ設定に再帰して入る
			PreferenceCategory pCat = (PreferenceCategory) p;
			for (int ii = 0; ii < pCat.getPreferenceCount(); ii++) {  
				initSummary(pCat.getPreference(ii));
         	}
		} else {
			// A ListPreference inside a category keeps its original summary too.
			if (p instanceof ListPreference) {
				mPrefMap.put(p.getKey(), p.getSummary().toString());
			}
			// 個別項目のサマリを更新
			updatePrefSummary(p);
		}
	}
}
