package net.tortavia.app.ui;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import jk.himoli.com.cn.R;

import net.tellatra.util.Util;

/**
 * addEmergencyContactPerson failed (no connection, server error): EmergencyContactActivity stays
 * open with its fields, so the user can send again.
 */
class AddContactErrorListener implements Response.ErrorListener {

	private EmergencyContactActivity activity;

	AddContactErrorListener(EmergencyContactActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		error.printStackTrace();
		Util.toastS(activity, R.string.submit_failed);
	}
}
