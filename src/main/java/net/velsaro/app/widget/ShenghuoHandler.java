package net.velsaro.app.widget;

import android.os.Handler;
import android.os.Message;

import net.tellatra.util.Util;

import org.json.JSONObject;

/**
 * FragmentShenghuo's replies. SHOW: the weather came; CARD: a care card came. Both show the card
 * again (its view is made anew from the fragment's data). Any other code is the reply to a card
 * button: its message is shown, and an accepted answer reloads the card.
 */
class ShenghuoHandler extends Handler {

	static final int SHOW = 0;
	static final int CARD = 1;

	private FragmentShenghuo fragment;

	ShenghuoHandler(FragmentShenghuo fragment) {
		this.fragment = fragment;
	}

	@Override
	public void handleMessage(Message msg) {
		JSONObject json = (JSONObject) msg.obj;
		switch (msg.what) {
		case CARD:
			if (json == null) {
				return;
			}
			fragment.adInfo = json;
			// fall through: show the card with it
		case SHOW:
			if (fragment.isAdded()) {
				fragment.getFragmentManager().beginTransaction().detach(fragment).attach(fragment)
						.commitAllowingStateLoss();
			}
			break;
		default:
			if (json != null) {
				Util.toastS(fragment.context, json.optString("msg"));
				if (json.optBoolean("type", false)) {
					fragment.refresh(true);
				}
			}
			break;
		}
	}
}
