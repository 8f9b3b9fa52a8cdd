/*
 * Wraps one banner ad view in a frame layout. create builds the ad with the given unit id and a
 * smart banner size, attaches it and starts loading it, and resume, pause and destroy pass the
 * host's lifecycle on to it.
 */
package jp.ne.obnonia.tools;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdmobLayout extends FrameLayout {
	private AdView mAdView;

	public AdmobLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdmobLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Call this once before resume, pause or destroy, since mAdView is only assigned here and
	 * those methods use it without a check.
	 */
	public void create(Activity activity, String adUnitId) {
		mAdView = new AdView(activity);
		mAdView.setAdUnitId(adUnitId);
		mAdView.setAdSize(AdSize.SMART_BANNER);

		this.addView(mAdView);
		mAdView.loadAd(new AdRequest.Builder().build());
	}

	public void resume() {
		mAdView.resume();
	}

	public void pause() {
		mAdView.pause();
	}

	public void destroy() {
		mAdView.destroy();
	}
}
