/*
 * Shows a searchable contact list with a letter side bar and an action popup. onCreate calls
 * initAll, which first finds the views and attaches an adapter over an initially empty contacts
 * list. It then binds listeners built from helper classes and finally starts ContactLoader on a
 * background thread. search filters contacts either by phone digits or by name and pinyin forms,
 * and the pinyin helpers turn names into section letters and initials.
 */
package net.tortavia.app.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jk.himoli.com.cn.R;
import net.tortavia.app.AppContext;
import net.tortavia.app.ui.BaseActivity;
import net.tortavia.app.ui.util.BodyMetrics;
import net.tortavia.app.ui.util.MaskTransformation;

public class ContactsActivity extends BaseActivity implements View.OnClickListener {

	private SideBar sideBar;
	private TextView letterHint;
	ListView listView;
	EditText searchEdit;
	ImageView clearButton;
	private PinyinConverter pinyinConverter;

	String keyword = "";
	public Contact selectedContact = null;

	List contacts;

	List searchResults;
	Intent intent;
	ContactComparator comparator;
	ItemAdapter contactAdapter;

	ContactSelectPopup popupWindow;

	public static String TAG_NAME;
	public static String TAG_PHONE;
	public static String TAG_EXTRA;
	private AppContext appContext;
	/**
	 * Matches runs of CJK ideographs in U+4E00 to U+9FA5; buildPinyinParts splits on it, so those
	 * characters are dropped.
	 */
	String splitRegex = "[\\u4E00-\\u9FA5]+";

	/**
	 * Order matters: bindListeners attaches to views that initViews finds, and loading starts only
	 * after the list and adapter exist.
	 */
	private void initAll() {
		initViews();
		bindListeners();
		loadContacts();
	}

	/**
	 * Takes the first letter of the word's pinyin: "zhang" gives "Z", a non-letter gives "#", and
	 * null gives "#"; an empty conversion result makes substring(0, 1) throw.
	 */
	final String getPinyinInitial(String word) {
		String pinyinInitial = "#";

		if (word != null) {
			pinyinInitial = pinyinConverter.toPinyin(word).substring(0, 1)
					.toUpperCase(Locale.CHINESE);
			if (pinyinInitial.matches("[A-Z]")) {
				pinyinInitial = pinyinInitial.toUpperCase(Locale.CHINESE);
			} else {
				pinyinInitial = "#";
			}
		}

		return pinyinInitial;
	}

	private void bindListeners() {
		intent = getIntent();
		// Replaced by the "ok" extra, and null when the intent has none.
		keyword = intent.getStringExtra("ok");

		clearButton.setOnClickListener(new ClearClickListener(this));

		searchEdit.addTextChangedListener(new SearchTextWatcher(this));

		sideBar.setOnTouchingLetterChangedListener(new SideBarListener(this));

		listView.setOnItemClickListener(new ItemClickListener(this));
	}

	/**
	 * Uses the word's own first character, not its pinyin: " alice" gives "A", a Chinese character
	 * gives "#", and null or blank input gives null.
	 */
	final String getInitial(String word) {
		String inital = null;
		if (word != null && !"".equals(word.trim())) {
			inital = "#";

			word = word.trim();
			inital = word.substring(0, 1).toUpperCase(Locale.CHINESE);
			if (inital.matches("[A-Z]")) {
				inital = inital.toUpperCase(Locale.CHINESE);
			} else {
				inital = "#";
			}
		}

		return inital;
	}

	private void initViews() {
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		letterHint = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(letterHint);
		clearButton = (ImageView) findViewById(R.id.search_clear);
		searchEdit = (EditText) findViewById(R.id.filter_edit);
		listView = (ListView) findViewById(R.id.contact_list);
		// transformation method for the search text
		searchEdit.setTransformationMethod(new MaskTransformation());
		pinyinConverter = PinyinConverter.getInstance();
		contacts = new ArrayList();
		comparator = new ContactComparator();
		Collections.sort(contacts, comparator);
		contactAdapter = new ItemAdapter(this, contacts);
		listView.setAdapter(contactAdapter);

	}

	private void loadContacts() {
		// Contacts are read off the UI thread by ContactLoader.
		Thread loadThread = new Thread(new ContactLoader(this));
		loadThread.start();
	}

	/**
	 * A keyword starting with a digit, '+' or '/' is treated as a phone number. An empty keyword
	 * takes the name branch and matches every contact that has a name and a phone, and a null
	 * keyword throws. Contacts missing either field are skipped, and the contains check keeps each
	 * contact at most once.
	 */
	final List search(String keyword) {
		List _searchResults = new ArrayList();
		// phone search: strip "-" and whitespace from the keyword
		if (keyword.matches("^([0-9]|[/+]).*")) {
			// Separators are removed before matching normalizedPhone: "138-1234 5678" becomes
			// "13812345678"; the name is still compared with the raw keyword.
			String digits = keyword.replaceAll("\\-|\\s", "");
			for (Contact contact : (List<Contact>) contacts) {
				if (contact.phone == null || contact.name == null) {
					continue;
				}

				if ((contact.normalizedPhone.contains(digits) || contact.name
						.contains(keyword))
						&& !_searchResults.contains(contact)) {
					_searchResults.add(contact);

				}
			}
		} else {
			for (Contact contact : (List<Contact>) contacts) {
				if (contact.phone == null || contact.name == null) {
					continue;
				}

				// Case-insensitive match against the name, the pinyin with spaces removed, the
				// initials or the combined text.
				if ((contact.name.toLowerCase(Locale.CHINESE).contains(keyword
						.toLowerCase(Locale.CHINESE))
						|| contact.pinyin.toLowerCase(Locale.CHINESE)
								.replace(" ", "")
								.contains(keyword.toLowerCase(Locale.CHINESE))
						|| contact.pinyinParts.initials.toLowerCase(Locale.CHINESE)
								.contains(keyword.toLowerCase(Locale.CHINESE)) || contact.pinyinParts.combined
						.toLowerCase(Locale.CHINESE).contains(
								keyword.toLowerCase(Locale.CHINESE)))
						&& !_searchResults.contains(contact)) {
					_searchResults.add(contact);
				}
			}
		}

		return _searchResults;
	}

	/**
	 * Spaces are removed and CJK runs split the name. Each remaining non-empty piece adds its
	 * first character to initials and itself to combined, so "Li 雷 Ann" gives initials "LA" and
	 * combined "LiAnn". Null or empty input returns a new PinyinParts untouched.
	 */
	public PinyinParts buildPinyinParts(String name) {

		PinyinParts _parts = new PinyinParts();

		if (name == null || name.length() <= 0) {
			return _parts;
		}

		name = name.replace(" ", "");

		String[] nameParts = name.split(splitRegex);

		for (String part : nameParts) {
			if (part.length() > 0) {
				_parts.initials += part.charAt(0);
				_parts.combined += part;
			}
		}

		return _parts;
	}

	/**
	 * target may be null, as the add button passes; the popup is anchored at the bottom centre of
	 * the contact list's window.
	 */
	public void showPopup(Contact target) {
		ContactActionListener listener = new ContactActionListener(this, target);
		PopupDismissListener dismissListener = new PopupDismissListener(this);
		popupWindow = new ContactSelectPopup(this, listener,
				BodyMetrics.getItems(), dismissListener);
		popupWindow.showAtLocation((View) findViewById(R.id.contact_list),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_add_contact:
			showPopup(null);
			break;
		case R.id.btn_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_contact);

		// Requires the application object to be an AppContext, otherwise the cast throws.
		appContext = (AppContext) getApplication();
		initAll();
	}
}
