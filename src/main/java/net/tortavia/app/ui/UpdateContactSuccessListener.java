package net.tortavia.app.ui;

/**
 * The reply to addEmergencyContactPerson for a new contact; handled like an edited one.
 */
class UpdateContactSuccessListener extends AddContactSuccessListener {

	UpdateContactSuccessListener(EmergencyContactActivity activity) {
		super(activity);
	}
}
