/*
 * Shows and edits one feed channel's row in the feedsurls table as a preference screen, and writes
 * every change straight back to the database. onCreate reads the channel id from the intent and
 * locks its row. It fills each preference and the shared preferences from one cursor, then
 * attaches listeners that persist edits themselves and return false. A new URL is accepted only
 * after checkChannelonStartup reads items from it, which can also fill in the logo and a
 * placeholder name. onDestroy either deletes the row or unlocks it, refreshes the other screens
 * and closes the database helpers.
 */
package com.eltevex.newsair.newsair;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class ChannelSettings extends PreferenceActivity {
	/**
	 * The static fields hold the state of the most recently created screen, so the static
	 * checkChannelonStartup and the listeners can reach the same preferences, database helper and
	 * channel id.
	 */
	static SharedPreferences sharedPreferences;
	static Context mcontext;
	static String channelid;
	static EditTextPreference channelname;
	static EditTextPreference channelurl;
	static EditTextPreference channelpicurl;
	static EditTextPreference channelparam;
	/**
	 * Cleared at the start of each check and set to the logo URL that check finds.
	 */
	static String channelImage = "";
	static Database_Categories m_database_categories;
	static Database_Feeds m_database_feeds;
	Database_RSS m_database_rss;
	static MaterialDialog dialog;
	/**
	 * The channel URL as it was when the screen opened; onDestroy compares the final URL against
	 * it to decide whether the channel's feeds must be reloaded.
	 */
	static String _rssurl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.channel_settings);

		// Locks rotation to the current orientation's sensor variant, so the activity is not
		// recreated while the delayed check is pending.
		int currentOrientation = getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		// Progress dialog with an indeterminate bar, shown while checkChannelonStartup runs and
		// dismissed at its end.
		dialog = new MaterialDialog.Builder(this).title(getString(R.string.channelwirdgeprueft)).content(getString(R.string.bittewarten)).progress(false, 0)
				.build();

		mcontext = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.loeschen));
		builder.setMessage(getString(R.string.wirklichchannelloeschen));
		builder.setPositiveButton(getString(R.string.ja), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Removes the channel row and then all of its stored entries, which are linked
				// through rss_feedid.
				m_database_feeds.ExecSQL("Delete from feedsurls where id = " + channelid);
				m_database_feeds.ExecSQL("Delete from feedsentrys where rss_feedid = " + channelid);
				ChannelSettings.this.finish();
			}
		});
		builder.setNegativeButton(getString(R.string.nein), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert = builder.create();

		// Permits all operations on this thread, so the database calls here and the delayed feed
		// read on the main looper are not flagged by StrictMode.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		m_database_categories = new Database_Categories(this);
		m_database_feeds = new Database_Feeds(this);
		m_database_rss = new Database_RSS(this);
		Cursor cursor;
		Preference channel_del;

		// Parsing and reformatting normalizes the id, so "007" becomes "7". A non-numeric or
		// missing extra throws here, before any SQL uses the id.
		channelid = String.valueOf(Integer.parseInt(getIntent().getStringExtra("channelid")));
		boolean autocheck = getIntent().getBooleanExtra("autocheck", false);

		// Mark the channel as being edited; released again in onDestroy
		m_database_feeds.ExecSQL("Update feedsurls Set locked=1 where id = " + channelid);

		// Climbs three parents from the list view to the LinearLayout that holds it. Adding the
		// toolbar at index 0 places it above the list.
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar, root, false);
		root.addView(bar, 0);
		bar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		bar.setTitleTextColor(Color.WHITE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.statusbar_red));
		}

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		cursor = m_database_feeds.getChannel(channelid);

		// Html.fromHtml with a font tag renders the channel title and subtitle in white.
		bar.setTitle(Html.fromHtml("<font color='#ffffff'>" + cursor.getString(cursor.getColumnIndex("rss_rsstitle")) + "</font>"));
		bar.setSubtitle(Html.fromHtml("<font color='#ffffff'>" + getString(R.string.channelbearbeiten) + "</font>"));

		int _interngroup = cursor.getInt(cursor.getColumnIndex("interngroup"));

		sharedPreferences.edit().clear();

		// Each field follows the same pattern: copy the column into shared preferences, the
		// summary and the preference text, so that the dialog opens with the stored value.
		sharedPreferences.edit().putString("channelname", cursor.getString(cursor.getColumnIndex("rss_rsstitle"))).commit();
		getPreferenceScreen().findPreference("channelname").setSummary(cursor.getString(cursor.getColumnIndex("rss_rsstitle")));
		channelname = (EditTextPreference) findPreference("channelname");
		channelname.setText(cursor.getString(cursor.getColumnIndex("rss_rsstitle")));
		channelname.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				sharedPreferences.edit().putString("channelname", newValue.toString()).commit();
				preference.setSummary(newValue.toString());
				channelname.setText(newValue.toString());
				// Returning false stops the preference framework from saving the value itself, so
				// the listener updates the summary, text and database row by hand. Single quotes
				// are doubled for the SQL literal, so O'Neil is written as O''Neil.
				m_database_feeds.ExecSQL("Update feedsurls set rss_rsstitle = '" + newValue.toString().replace("'", "''") + "' where id = " + channelid);
				return false;
			}
		});

		sharedPreferences.edit().putString("channelurl", cursor.getString(cursor.getColumnIndex("rss_url"))).commit();
		getPreferenceScreen().findPreference("channelurl").setSummary(cursor.getString(cursor.getColumnIndex("rss_url")));
		channelurl = (EditTextPreference) findPreference("channelurl");
		channelpicurl = (EditTextPreference) findPreference("channelpicurl");
		channelurl.setText(cursor.getString(cursor.getColumnIndex("rss_url")));
		_rssurl = cursor.getString(cursor.getColumnIndex("rss_url"));
		channelurl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The URL is not written here; checkChannelonStartup stores it only if the feed
				// yields at least one item.
				checkChannelonStartup(newValue.toString());
				return false;
			}
		});

		sharedPreferences.edit().putString("channelprefs", cursor.getString(cursor.getColumnIndex("sparam"))).commit();
		getPreferenceScreen().findPreference("channelprefs").setSummary(cursor.getString(cursor.getColumnIndex("sparam")));
		channelparam = (EditTextPreference) findPreference("channelprefs");
		channelparam.setText(cursor.getString(cursor.getColumnIndex("sparam")));
		channelparam.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				sharedPreferences.edit().putString("channelprefs", newValue.toString()).commit();
				preference.setSummary(newValue.toString());
				channelparam.setText(newValue.toString());
				m_database_feeds.ExecSQL("Update feedsurls set sparam = '" + newValue.toString().replace("'", "''") + "' where id = " + channelid);
				return false;
			}
		});

		String _logourl = cursor.getString(cursor.getColumnIndex("rss_picurl"));

		sharedPreferences.edit().putString("channelpicurl", _logourl).commit();
		getPreferenceScreen().findPreference("channelpicurl").setSummary(_logourl);
		channelpicurl.setText(cursor.getString(cursor.getColumnIndex("rss_picurl")));
		channelpicurl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				sharedPreferences.edit().putString("channelpicurl", newValue.toString()).commit();
				preference.setSummary(newValue.toString());
				channelpicurl.setText(newValue.toString());
				m_database_feeds.ExecSQL("Update feedsurls set rss_picurl = '" + newValue.toString().replace("'", "''") + "' where id = " + channelid);
				return false;
			}
		});

		final int _channelactive = cursor.getInt(cursor.getColumnIndex("rss_active"));
		boolean _cactive = false;
		if (_channelactive == 1) {
			_cactive = true;
		}
		final CheckBoxPreference box = (CheckBoxPreference) findPreference("channelactive");
		box.setChecked(_cactive);

		sharedPreferences.edit().putBoolean("channelactive", _cactive).commit();
		box.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int neu;
				boolean b_neu;
				// The checkbox value arrives as a Boolean and is compared through its text: "true"
				// stores 1 in rss_active, and anything else stores 0.
				if (newValue.toString().equals("true")) {
					neu = 1;
					b_neu = true;
				}
				else {
					neu = 0;
					b_neu = false;
				}
				sharedPreferences.edit().putBoolean("channelactive", b_neu).commit();
				box.setChecked(b_neu);
				m_database_feeds.ExecSQL("Update feedsurls set rss_active = '" + neu + "' where id = " + channelid);
				TabActivity.RefreshFeeds();
				return false;
			}
		});

		final ListPreference listPreference = (ListPreference) findPreference("listcategorie");
		// Entries must be loaded before the value is set further down, so that the stored group id
		// matches an entry value.
		setListPreferenceData(listPreference);
		listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The chosen value is a category id string. Its index maps it to the same position
				// in the entries for the summary, and the id is stored in rss_rssgroup.
				int index = listPreference.findIndexOfValue(newValue.toString());
				sharedPreferences.edit()
						.putString("listcategorie",
								String.valueOf(listPreference.getEntryValues()[index])).commit();
				listPreference.setValue(String.valueOf(listPreference.getEntryValues()[index]));
				preference.setSummary(index >= 0 ?
						listPreference.getEntries()[index]
						:
						null);
				m_database_feeds.ExecSQL("Update feedsurls set rss_rssgroup = '" + String.valueOf(listPreference.getEntryValues()[index]) + "' where id = " + channelid);
				return false;
			}
		});
		sharedPreferences.edit()
				.putString("listcategorie",
						String.valueOf(cursor.getInt(cursor.getColumnIndex("rss_rssgroup")))).commit();
		listPreference.setValue(String.valueOf(cursor.getInt(cursor.getColumnIndex("rss_rssgroup"))));
		// The summary is the category name looked up by the stored group id rather than taken from
		// the list entries.
		listPreference.setSummary(
				m_database_categories.getCategory(String.valueOf(cursor.getInt(cursor.getColumnIndex("rss_rssgroup"))))
		);
		cursor.close();

		channel_del = findPreference("channeldelete");
		channel_del.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens the confirmation built above; only its positive button deletes the
				// channel.
				alert.show();
				return true;
			}
		});

		sharedPreferences.edit().commit();

		// When the caller asks for it, the stored URL is checked at once, which fills the logo and
		// replaces the placeholder name.
		if (autocheck == true) {
			checkChannelonStartup(channelurl.getText());
		}
	}

	/**
	 * Validates a feed URL by reading it through RssReader 1.5 seconds after the progress dialog
	 * appears; the delayed task runs on the calling thread's looper. On success it saves the first
	 * channel image URL it meets and, if the name still equals the new-channel placeholder string,
	 * the feed's channel name. It then stores the URL. An empty result or an exception shows a
	 * toast instead, and the dialog is dismissed on every path.
	 */
	protected static void checkChannelonStartup(final String newvalue) {

		dialog.show();
		channelImage = "";
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					RssReader rssReader = new RssReader(newvalue, 0, Integer.parseInt(channelid), mcontext);
					List<RssItem> RssItems = rssReader.getItems();

					// A null or empty item list counts as failure, and the URL stays unchanged.
					if ((RssItems != null && RssItems.size() > 0)) {
						for (RssItem _rssitem : RssItems) {
							int imageSet = 0;
							int nameSet = 0;
							if (_rssitem.getChannelImageUrl() != null && imageSet == 0) {
								channelImage = _rssitem.getChannelImageUrl();
								sharedPreferences.edit().putString("channelpicurl", channelImage).commit();
								channelpicurl.setSummary(channelImage);
								channelpicurl.setText(channelImage);
								m_database_feeds.ExecSQL("Update feedsurls set rss_picurl = '" + channelImage.replace("'", "''") + "' where id = " + channelid);
								imageSet = 1;
							}
							if (_rssitem.getChannelName() != null && nameSet == 0) {
								// A channel name from the feed replaces the current name only when
								// the current name is still the placeholder, so a name the user
								// has set is kept.
								if (channelname.getText().equals(mcontext.getString(R.string.neuerchannel))) {
									sharedPreferences.edit().putString("channelname", _rssitem.getChannelName()).commit();
									channelname.setSummary(_rssitem.getChannelName());
									channelname.setText(_rssitem.getChannelName());
									m_database_feeds.ExecSQL("Update feedsurls set rss_rsstitle = '" + _rssitem.getChannelName().replace("'", "''") + "' where id = " + channelid);
									nameSet = 1;
								}
							}
							if (imageSet == 1 && nameSet == 1) {
								break;
							}
						}

						sharedPreferences.edit().putString("channelurl", newvalue).commit();
						channelurl.setSummary(newvalue);
						channelurl.setText(newvalue);
						m_database_feeds.ExecSQL("Update feedsurls set rss_url = '" + newvalue.replace("'", "''") + "' where id = " + channelid);
					} else {
						Toast.makeText(mcontext, mcontext.getString(R.string.channelkonntenicht), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// The exception text is appended to the failure message.
					Toast.makeText(mcontext.getApplicationContext(), mcontext.getString(R.string.channelkonntenicht) + e.toString(),
							Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		}, 1500);
	}

	/**
	 * Fills the category list from the categories table: display names become entries and row ids
	 * become entry values, at matching positions. When the cursor is null or empty, both arrays
	 * are empty.
	 */
	protected static void setListPreferenceData(ListPreference lp) {
		List<String> entries = new ArrayList<>();
		List<String> entryValues = new ArrayList<>();
		Cursor cursor;
		cursor = m_database_categories.getCategories();

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				entries.add(cursor.getString(cursor.getColumnIndex("categoriename")));
				entryValues.add(cursor.getString(cursor.getColumnIndex("id")));
			} while (cursor.moveToNext());
			cursor.close();
		}

		CharSequence[] entryCharSeq = entries.toArray(new CharSequence[entries.size()]);
		CharSequence[] entryValsChar = entryValues.toArray(new CharSequence[entryValues
				.size()]);
		lp.setEntries(entryCharSeq);
		// Category id "1" is the default when no value has been chosen.
		lp.setDefaultValue("1");
		lp.setEntryValues(entryValsChar);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EditTextPreference channelurl = (EditTextPreference) findPreference("channelurl");
		// A URL shorter than five characters, such as "" or "http", counts as never configured,
		// and the whole channel row is deleted. Otherwise the lock taken in onCreate is released.
		if (channelurl.getText().length() < 5) {
			m_database_feeds.ExecSQL("Delete from feedsurls where id = " + channelid);
		} else {
			m_database_feeds.ExecSQL("Update feedsurls Set locked=0 where id = " + channelid);
		}
		// Reloads the channel list so the other screens reflect the edits.
		FragmentRSS.loadChannelsFirstStart();
		// Compares against the URL saved at open, so any accepted URL change reloads this
		// channel's feeds.
		if (!_rssurl.equals(channelurl.getText())) {
			TabActivity.updateFeeds(Integer.parseInt(channelid));
		}
		FragmentCategories.loadCategoriesFirstStart("no");
		// The screen's database helpers are closed once it is done with them.
		m_database_categories.close();
		m_database_feeds.close();
		m_database_rss.close();
		this.finish();
	}

	/**
	 * The delete confirmation, built in onCreate and shown by the delete preference.
	 */
	static AlertDialog alert;

}
