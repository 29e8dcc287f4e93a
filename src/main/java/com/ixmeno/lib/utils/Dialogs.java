/*
 * Shows a simple alert with a title, a text and an OK button that only closes it.
 */
package com.ixmeno.lib.utils;

import android.app.AlertDialog;
import android.content.Context;

public class Dialogs
{
	public static void showDialog(Context oContext, String sTitle, String sText)
	{
		new AlertDialog.Builder(oContext).setTitle(sTitle).setMessage(sText)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
