package net.tortavia.app.ui;

/**
 * A failed addEmergencyContactPerson for a new contact; handled like an edited one.
 */
class UpdateContactErrorListener extends AddContactErrorListener {

	UpdateContactErrorListener(EmergencyContactActivity activity) {
		super(activity);
	}
}
