/*
 * Lets the user add or edit one emergency contact made of a relation, a name and a mobile number.
 * onResume refills the three fields from the launching intent's name, phone and relation extras,
 * then lets a name and phone held in static fields of ContactsActivity take over. A family_id
 * extra switches the form into edit mode. On submit, onClick calls editContact when that id is set
 * and addContact otherwise; both strip spaces, URL-encode relationship and name as UTF-8, and pass
 * the map to AppContext.postRequest with listener objects that each receive this activity.
 */
package net.tortavia.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import net.tortavia.app.AppContext;
import jk.himoli.com.cn.R;
import net.tortavia.app.contact.ContactSelectPopup;
import net.tortavia.app.contact.ContactsActivity;
import net.tortavia.app.contact.PopupDismissListener;
import net.tortavia.app.ui.util.BodyMetrics;

public class EmergencyContactActivity extends BaseActivity implements View.OnClickListener
{
	EditText relationEdit;
	private EditText mobileEdit;
	private EditText nameEdit;
	private TextView titleView;
	private TextView submitView;
	
	private Intent intent;
	private String extraName = "";
	private String extraPhone = "";
	private String extraRelation = "";
	/**
	 * Read from the family_id extra on each resume; a non-null value selects both the edit title
	 * and the editContact request.
	 */
	private String contactId;
	AppContext appContext;

	ContactSelectPopup popup;

	private void initViews()
	{
		// Relies on the layout set by setContentView, which onCreate calls before this method.
		appContext = (AppContext)getApplication();
		relationEdit=(EditText)findViewById(R.id.emer_relation);
		nameEdit=(EditText)findViewById(R.id.emer_name);
		mobileEdit=(EditText)findViewById(R.id.emer_phone);
		
		submitView=(TextView)findViewById(R.id.emer_post);
		titleView=(TextView)findViewById(R.id.emer_title);

		submitView.setOnClickListener(this);
		
	}
	
	private void openContacts() {
		// The picked contact comes back through ContactsActivity.TAG_NAME and TAG_PHONE, which
		// onResume reads, rather than through an activity result.
		intent = new Intent().setClass(this, ContactsActivity.class);
		intent.putExtra("ok","ok");
		startActivity(intent);
	}
	
	// Sends the edited contact together with its existing id
	public void editContact() {
		// If encoding threw, the map would still be posted, lacking every key not yet put.
		HashMap<String, String> params=new HashMap<String,String>();
		try {
			params.put("action", "addEmergencyContactPerson");
			params.put("userid", appContext.getLoginUid()+"");
			// Only plain spaces are removed before encoding, so "a b&c" becomes "ab&c" and is then
			// sent as "ab%26c".
			params.put("relationship", URLEncoder.encode(relationEdit.getText().toString().replaceAll(" ", ""), "utf-8"));
			params.put("name", URLEncoder.encode(nameEdit.getText().toString().replaceAll(" ", ""), "utf-8"));
			// The mobile number is not URL-encoded, only stripped: "138 0000 0000" is sent as
			// "13800000000".
			params.put("mobile", mobileEdit.getText().toString().replaceAll(" ", ""));
			// This is the only key that addContact lacks; onClick calls this method only when
			// contactId is non-null.
			params.put("contactid", contactId);
		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		appContext.postRequest("http://service.example:8099/act/json_201411/userdata.jsp", params, new AddContactSuccessListener(this), new AddContactErrorListener(this));
	}
	
	// Sends a new contact without an id
	public void addContact(){
		HashMap<String, String> params=new HashMap<String,String>();
		try {
			params.put("action", "addEmergencyContactPerson");
			params.put("userid", appContext.getLoginUid()+"");
			params.put("relationship", URLEncoder.encode(relationEdit.getText().toString().replaceAll(" ", ""), "utf-8"));
			params.put("name", URLEncoder.encode(nameEdit.getText().toString().replaceAll(" ", ""), "utf-8"));
			params.put("mobile", mobileEdit.getText().toString().replaceAll(" ", ""));
		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		appContext.postRequest("http://service.example:8099/act/json_201411/userdata.jsp", params, new UpdateContactSuccessListener(this), new UpdateContactErrorListener(this));
	}
	
	public void showRelationPopup()
	{
		PopupSelectListener itemsOnClick=new PopupSelectListener(this);
		PopupDismissListener dismissListener=new PopupDismissListener(this);
		
		// Anchored at the bottom centre of the window that holds the relation field, with no
		// offset.
		popup=new ContactSelectPopup(this, itemsOnClick, BodyMetrics.getOptions(), dismissListener);
		popup.showAtLocation((View) findViewById(R.id.emer_relation), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		
		
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.emer_back:
			finish();
			break;
		case R.id.open_contacts:
			openContacts();
			break;		
		case R.id.emer_post:
			if(contactId!=null){
				editContact();
			}else{
				addContact();
			}
			break;
		case R.id.emer_relation_layout:
			showRelationPopup();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emergency_contact);
		initViews();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so the extras are applied again after returning from
		// ContactsActivity and replace anything typed meanwhile.
		intent=getIntent();
		extraName=intent.getStringExtra("name");
		extraPhone=intent.getStringExtra("phone");
		extraRelation=intent.getStringExtra("relation");
		contactId=intent.getStringExtra("family_id");
		titleView.setText("添加紧急联系人");
		// The title starts as the add label and is switched to the edit label only when an id came
		// in.
		if(contactId!=null){
			titleView.setText("编辑紧急联系人");
		}
		relationEdit.setText(extraRelation);
		nameEdit.setText(extraName);
		mobileEdit.setText(extraPhone);
	
		// These static values outlive this activity, so a picked contact overrides the extras
		// whenever TAG_NAME is set; TAG_PHONE is used without its own null check.
		if(ContactsActivity.TAG_NAME!=null){
			nameEdit.setText(ContactsActivity.TAG_NAME);
			mobileEdit.setText(ContactsActivity.TAG_PHONE);
		}
			
	}
}
