package com.quanonia.application.obbdownloader;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.e;
import com.android.vending.licensing.f;
import com.android.vending.licensing.m;
import com.quanonia.obb_downloader.BuildConfig;
import com.quanonia.obb_downloader.R;

/**
 * Started by MainActivity when the expansion file is missing. It asks the licence server for the
 * file and shows the state of the answer; cancel returns to MainActivity, which checks again.
 * There is no download engine: a licensed answer only shows that the file's server is next.
 */
public class OBBDownloaderActivity extends Activity implements f {
	private TextView mStatusText;
	private e mChecker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.obb_downloader_layout);

		mStatusText = (TextView) findViewById(R.id.statusText);
		mStatusText.setText(R.string.state_fetching_url);
		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		mChecker = new e(this, new m(this, new AESObfuscator(SALT, getPackageName(), deviceId)), BuildConfig.PUBLIC_KEY);
		mChecker.a(this);
	}

	@Override
	protected void onDestroy() {
		mChecker.a();
		super.onDestroy();
	}

	@Override
	public void a() {
		mStatusText.setText(R.string.state_connecting);
	}

	@Override
	public void a(int reason) {
		mStatusText.setText(R.string.state_failed_unlicensed);
	}

	@Override
	public void b(int errorCode) {
		mStatusText.setText(R.string.state_failed_fetching_url);
	}
}
