/*
 * Reads push broadcasts that carry a JSON payload in the com.parse.Data extra. It pulls up to
 * seven optional string fields from that payload. When the type is 1, 2 or 3 and a message is
 * present, it starts ParseDialogActivity with the type and a set of extras that grows with the
 * type. The open and push-receive callbacks only log. A helper builds a one-button alert, and it
 * needs a context that is an scItems activity.
 */
package com.cyralor.notifcations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;
import com.cyralor.algamaa.ParseDialogActivity;
import com.cyralor.algamaa.R;
import com.cyralor.algamaa.scItems;

import org.json.JSONObject;

public class MyParseReceiver extends ParsePushBroadcastReceiver {
	public static int notification_id = 579;
	SharedPreferences stored_variables;
	private static final String TAG = "MyBroadcastReceiver";
	public int currentActivityNo = 0;

	@Override
	public void onPushOpen(Context context, Intent intent) {

		Log.e("Push", "Clicked");

	}
	/**
	 * Replaces the base receiver's handling and does not call super.onReceive. Every failure ends
	 * in the catch below and is only logged, whether a missing com.parse.Data extra, malformed
	 * JSON or a non-numeric type.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.e("onReceive", "onReceive");

		try {

			// Each field starts empty, so an absent key reads as an empty string rather than null,
			// which the equals checks below depend on.
			String type = "";
			String url = "";
			String message = "";
			String category_name = "";
			String sub_category_id = "";
			String name = "";
			String speaker_name = "";

			JSONObject json = new JSONObject(intent.getExtras().getString(
					"com.parse.Data"));

			if(json.has("type")) {
				type =  json.getString("type");
			}
			Log.e("type","type "+type);

			if(json.has("url")) {
				url =  json.getString("url");
			}
			Log.e("url","url "+url);

			if(json.has("message")) {
				message =  json.getString("message");
			}
			Log.e("message","message "+message);

			if(json.has("category_name")) {
				category_name =  json.getString("category_name");
			}
			Log.e("category_name","category_name "+category_name);

			if(json.has("sub_category_id")) {
				sub_category_id =  json.getString("sub_category_id");
			}
			Log.e("sub_category_id","sub_category_id "+sub_category_id);

			if(json.has("name")) {
				name =  json.getString("name");
			}
			Log.e("name","name "+name);

			if(json.has("speaker_name")) {
				speaker_name =  json.getString("speaker_name");
			}
			Log.e("speaker_name","speaker_name "+speaker_name);

			if (!type.equals("")) {
				// Integer.valueOf throws on text such as "abc", which jumps to the catch without
				// starting anything. For type "2" with message "Hi", the switch takes case 2. Any
				// other number, such as 4, matches no case and nothing is shown.
				int type_of_parse = Integer.valueOf(type);
				Log.e("type_of_parse","type_of_parse "+type_of_parse);
				Intent inParseDialog = new Intent(context, ParseDialogActivity.class);
				// this is to determine the kind of dialog to be shown
				inParseDialog.putExtra("type_of_parse", type_of_parse);
				switch (type_of_parse){
					case 1:
						if (!message.equals("")) {
							inParseDialog.putExtra("message",message);
							// Needed because the receiver's context is not an Activity, so the
							// activity must start in a new task.
							inParseDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(inParseDialog);
						}
						break;
					case 2:
						if (!message.equals("")) {
							inParseDialog.putExtra("message",message);
							// Case 2 passes every field, and ones absent from the payload arrive
							// as empty strings.
							inParseDialog.putExtra("url",url);
							inParseDialog.putExtra("category_name",category_name);
							inParseDialog.putExtra("sub_category_id",sub_category_id);
							inParseDialog.putExtra("name",name);
							inParseDialog.putExtra("speaker_name",speaker_name);
							inParseDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(inParseDialog);
						}
						break;
					case 3:
						if (!message.equals("")) {
							inParseDialog.putExtra("message",message);
							inParseDialog.putExtra("url",url);
							inParseDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(inParseDialog);
						}
						break;


				}
			}
		} catch (Exception e) {
			Log.d(TAG, "JSONException: " + e.getMessage());
		}
	}

	@Override
	protected void onPushReceive(Context context, Intent intent) {
		Log.e("onpushrecive", "onpushrecive");

	}

	private void displayAlert(Context context, final String Message) {

		// The cast throws ClassCastException unless the given context is an scItems activity.
		AlertDialog.Builder builder = new AlertDialog.Builder((scItems) context);
		builder.setTitle("Title");
		builder.setMessage(Message).setCancelable(false)
				.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

					}
				});
		AlertDialog alert = builder.create();
		if (!alert.isShowing())
			alert.show();
	}
}
