/*
 * Sets the screen orientation from the display size, then on the first resume reads a permission
 * request from the launching Intent, shows an explaining dialog and, when the user presses next,
 * asks the system for one permission or for the whole array. Each system answer is stored in a
 * JSON object keyed by permission name. That object is returned with result code 111 together with
 * the caller's tag. The answers object also marks that setup is done, so later resumes keep the
 * current state.
 */
package com.ixmeno.lib.wifi.permissions;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для отображения запроса пермишенов
 */
public class PermissionActivity extends FragmentActivity{

	private String logTag = "PermissionActivity";

	private int requestCode;
	private String permissionName;
	private String[] permissionNames;
	private String tag;
	/**
	 * Stays null until the first onResume, which is why onResume can use it as a flag to run setup
	 * only once per instance.
	 */
	private JSONObject answers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The requested orientation is changed only when it differs from the current request:
		// landscape for large screens, portrait otherwise.
		if (isLargeScreen()) {
			if (getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		} else {
			if (getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		if (answers != null) {	//возврат на экран: диалог и ответы остаются
			super.onResume();
			return;
		}
		//ответы на запросы
		answers = new JSONObject();

		//инициализация запроса
		requestCode = getIntent().getIntExtra("extra_perm_code", 200);
		permissionName = getIntent().getStringExtra("extra_perm_name");
		permissionNames = getIntent().getStringArrayExtra("extra_perm_name_array");
		tag = getIntent().getStringExtra("extra_perm_tag");
		Log.d(logTag, "Request Array = "+permissionNames);
		// leaving the screen without an answer still returns the (empty) answers, never null data
		setResult(111, new Intent().putExtra("perm_answer_tag", tag).putExtra("perm_answer", answers.toString()));

		//запрос
		showDialogThenRequest();

		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d(logTag, "onRequestPermission");
		Intent data = new Intent();

		// Answers with another request code, or with an empty grant array, are ignored and the
		// activity stays open, so the empty result preset in onResume stays in place.
		if (requestCode==this.requestCode && grantResults.length>0) {
			for (int i=0; i<grantResults.length; i++) {
				// For example, permissions {CAMERA, RECORD_AUDIO} with grants {GRANTED, DENIED}
				// give {"CAMERA":true,"RECORD_AUDIO":false}.
				recordAnswer(permissions[i], grantResults[i]==PackageManager.PERMISSION_GRANTED);
			}
			data.putExtra("perm_answer_tag", tag);
			data.putExtra("perm_answer", answers.toString());
			setResult(111, data);
			finish();
		}
	}

	/**
	 * показывает диалог, рассказывающий про пермишены и просит нажать продолжить
	 */
	private void showDialogThenRequest() {
		// After recreation a dialog may already exist under this tag, so it is reused instead of
		// adding a second copy; the click listener is set again in either case.
		CreatePermissionsDialog oDialog = (CreatePermissionsDialog) getSupportFragmentManager().findFragmentByTag("rate_me");	//восстановлен системой
		if (oDialog == null)
			oDialog = new CreatePermissionsDialog(permissionNames);
		oDialog.setClickListener(new CreatePermissionsDialog.PermissionsDialogListener() {
			@Override
			public void onNextClick() {
				Log.d(logTag, " "+requestCode);
				// код 113 - запрос всех пермишенов из массива
				if (requestCode==CommonData.ARRAY_REQUEST_CODE) {
					ActivityCompat.requestPermissions(PermissionActivity.this, permissionNames, requestCode);
				} else {
					ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{permissionName}, requestCode);
				}
			}

			@Override
			public void onDetailsClick() {
			}
		});
		if (!oDialog.isAdded())
			oDialog.show(this.getSupportFragmentManager(), "rate_me");
	}

	/**
	 * записывает ответ на запрос пермишена
	 * @param perm имя пермишена
	 * @param result выдан ли
	 * @return answers все ответы
	 */
	private JSONObject recordAnswer(String perm, boolean result) {
		try {
			// A name answered twice keeps only the later value.
			answers.put(perm, result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return answers;
	}

	/**
	 * определяет, большой ли экран (меньшая сторона + 48dp не меньше 600dp)
	 * @return большой ли экран
	 */
    public final boolean isLargeScreen() 
    {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int densityDpi = metrics.densityDpi;
		int widthPx = metrics.widthPixels;
		int heightPx = metrics.heightPixels;
		// The pixel sizes are converted to dp with integer division, so the results are truncated.
		// For example, 1080x1920 at 480 dpi gives 360x640 dp, and 360+48=408 < 600, so the screen
		// is not large. 1200x1920 at 240 dpi gives 800x1280 dp, and 848 ≥ 600, so it is large.
		int widthDp = 160 * widthPx / densityDpi;
		int heightDp = 160 * heightPx / densityDpi;

		Log.d(logTag, "display size: w="+widthDp+" h="+heightDp);
		return ( Math.min(widthDp, heightDp) + 48 ) >= 600;
    }
}
