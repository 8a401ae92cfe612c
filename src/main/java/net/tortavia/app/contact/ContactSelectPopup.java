package net.tortavia.app.contact;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * A list of choices popped up over the screen, which is dimmed while it shows (the dismiss listener
 * brightens it again). A tap on a choice goes to itemsOnClick.
 */
public class ContactSelectPopup extends PopupWindow {

	private Activity activity;

	public ContactSelectPopup(Activity activity, AdapterView.OnItemClickListener itemsOnClick,
			String[] items, PopupWindow.OnDismissListener dismissListener) {
		super(activity);
		this.activity = activity;
		ListView listView = new ListView(activity);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
		listView.setOnItemClickListener(itemsOnClick);
		setContentView(listView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new ColorDrawable(0));
		setOnDismissListener(dismissListener);
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.alpha = 0.5f;
		activity.getWindow().setAttributes(params);
		super.showAtLocation(parent, gravity, x, y);
	}
}
