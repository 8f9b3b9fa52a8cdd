package jp.ne.obnonia.tools;

/**
 * Interface for PreferenceActivityクラス
 */
public interface IfsPreferenceActivity {
	// リスナ再登録
	public void registerOnSharedPreferenceChangeListener();

	// リスナ解除
	public void unregisterOnSharedPreferenceChangeListener();

	// PreferenceScreen再セット
	// ※各Preferenceもここで再度設定する必要あり
	public void setPreferencesFromResource();
}
