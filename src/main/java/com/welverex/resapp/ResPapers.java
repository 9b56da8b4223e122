/*
 * Shows the locally cached papers in a list, lets the user select rows by long press to delete
 * them, and syncs the list with a server. onCreate opens the RespapersDao cache, reads up to 200
 * entries, and either starts a LoginTask or builds the list at once. onResume reloads the list and
 * may trigger a sync two seconds later. A sync runs from the sync menu item through
 * SessionTokenTask to onStokenReceived, which posts the buildFileList string with StokenPostTask;
 * onSyncFinished handles the outcome. selectedItems and selectedCount are shared by the adapter,
 * the click handlers and deleteResPapers, and must stay aligned with respapers.
 */
package com.welverex.resapp;

import app.core.AppLog;
import app.core.LoginListener;
import app.core.LoginTask;
import app.core.RespapersDao;
import app.core.SessionTokenTask;
import core.StokenPostTask;
import app.core.TokenListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ResPapers extends AppCompatActivity implements LoginListener,
	TokenListener
{
	/**
	 * Sync entry of the inflated menu; it stays null until onCreateOptionsMenu inflates the menu,
	 * and the auto-sync timer in onResume skips the sync while it is null.
	 */
	MenuItem syncMenuItem;
	private static String serverUrl = "https://www.papers.example/sr";
	private ListView res_listview;
	/**
	 * One flag per entry of respapers, indexed by list position; loadResPapers recreates it, and
	 * buildFileList recreates it when its length no longer matches the list size.
	 */
	private boolean[] selectedItems;
	/**
	 * Number of true flags in selectedItems; any value above zero turns plain row clicks into
	 * selection toggles and shows the delete button in place of the add button.
	 */
	private int selectedCount = 0;
	/**
	 * Holds the stored name once onCreate has read it, or a guest.uid. value when none is stored;
	 * onOptionsItemSelected checks that prefix to route the tab actions.
	 */
	private String username = "";
	private Animation spinAnimation;
	private ImageView syncIcon;
	private String session_id = "";
	private Toast toast;
	/**
	 * Chooses the branch in onCreateOptionsMenu; the false branch sets it back to true before
	 * returning, so the next menu build inflates the items.
	 */
	private boolean syncFailed = true;
	/**
	 * Keeps loadResPapers from adding a second search footer when it runs again on the same list
	 * view.
	 */
	private boolean footerAdded = false;
	private boolean startupChecked = false;
	/**
	 * Opened in onCreate before any read; buildFileList, loadResPapers and deleteResPapers all
	 * read or write through it.
	 */
	RespapersDao cacheDbStore;

	/**
	 * Cached entries in display order; list positions, selectedItems indexes and this list must
	 * match for clicks and deletes to act on the entry the user saw.
	 */
	List<DownloadEntry> respapers;

	/**
	 * Groups the child views of one row layout, so each is looked up once per inflated row and
	 * stored as the row's tag.
	 */
	private class ViewHolder
	{
		TextView headerView;
		TextView dateView;
		TextView detailView;
		TextView titleView;
		ImageView thumbnailView;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.clear();
		super.onCreateOptionsMenu(menu);

		// With syncFailed false, no items are added and false is returned, so no menu is shown; a
		// 20-second timer then posts invalidateOptionsMenu to the UI thread, and since the flag is
		// true again, that rebuild inflates the menu.
		if (!syncFailed) {
			Timer menuTimer = new Timer();
			menuTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					AppLog.warn("DFT", "executing timer, showing Retry button.");
					// rebuild the menu on the UI thread after waiting
					runOnUiThread(new Runnable() {
						public void run() {
							invalidateOptionsMenu();
						} });
				} }, 20000);

			syncFailed = true;
			return false;
		} else {
			AppLog.info("MENUCREATE", "building menu");
			getMenuInflater().inflate(R.menu.res_menu, menu);

			syncMenuItem = menu.findItem(R.id.action_sync);

			// An ImageView replaces the item's default view so it can be animated later; its click
			// is routed to onOptionsItemSelected with the same item, which starts a sync.
			syncIcon = new ImageView(this);
			syncIcon.setImageResource(R.drawable.sync);
			final MenuItem item = syncMenuItem;
			syncIcon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onOptionsItemSelected(item);
				}
			});
			syncMenuItem.setActionView(syncIcon);

			return true;
		}
	}

	/**
	 * Deletes children depth first, because a directory must be empty before it can be deleted; it
	 * stops at the first failing child and returns false. It returns true only when the given file
	 * itself was removed.
	 */
	public static boolean deleteRecursive(File fileOrDirectory)
	{
		AppLog.info("rpdel", "delete file: " + fileOrDirectory.getPath());

		if (fileOrDirectory.isDirectory())
			for (String child : fileOrDirectory.list()) 
				if (deleteRecursive(new File(fileOrDirectory, child)) == false)
					return false;

		return fileOrDirectory.delete();
	}

	/**
	 * Maps a tab menu id to a launch_to extra; any other id starts MainActivity with no extra.
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity in the task instead of stacking a
	 * new one.
	 */
	private void launchMainTab(int tab_value)
	{
		Intent appIntent = new Intent(ResPapers.this, MainActivity.class);
		appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (tab_value == R.id.action_inbox) {
			AppLog.info("extraput", "putting extra for inbox");
			appIntent.putExtra( "launch_to", "inbox");
		} else if (tab_value == R.id.action_chat) {
			AppLog.info("extraput", "putting extra for chat");
			appIntent.putExtra( "launch_to", "chat");
		} else if (tab_value == R.id.action_notifications) {
			AppLog.info("extraput", "putting extra for alerts");
			appIntent.putExtra( "launch_to", "alerts");
		}
		startActivity(appIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		int id = item.getItemId();
		AppLog.info("menuaction", "id is: " + id);
		if (id == R.id.action_edit) {
			toast = Toast.makeText(getApplicationContext(), "Touch and hold to delete one or more ResPapers.", Toast.LENGTH_LONG);
			toast.show();
		} else if (id == R.id.add_welverex_icon) {
			openFinder();
		} else if (id == R.id.action_sync) {
			// An empty cache gives an empty file list, so the sync is skipped without feedback.
			if (buildFileList().length() == 0) {
				return true;
			}
			if (!MainActivity.isNetworkConnected(this)) {
				toast = Toast.makeText(getApplicationContext(), "No internet connection.", Toast.LENGTH_LONG);
				toast.show();
				return true;
			}
			// start animation on sync icon
			spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			spinAnimation.setDuration(1000);
			spinAnimation.setRepeatCount(Animation.INFINITE);

			// A fresh spinning ImageView replaces the icon set in onCreateOptionsMenu;
			// onSyncFinished stops it and rebuilds the menu.
			syncIcon = new ImageView(this);
			syncIcon.setImageResource(R.drawable.sync);
			syncIcon.startAnimation(spinAnimation);
			item.setActionView( syncIcon);


			// The subtitle stays until onSyncFinished replaces it. SessionTokenTask is given this
			// activity as its listener, so the token comes back through onStokenReceived.
			getSupportActionBar().setSubtitle("Sync responses & comments...");
			// start sync process
			new SessionTokenTask(this).execute(new String[] {username});
		// launch other tabs
		} else if (username.startsWith("guest.uid") && (id == R.id.action_inbox || id == R.id.action_chat || id == R.id.action_notifications)) {
			// show popup recommending that user link a WelveRex account
			showLinkAccountDialog();
		} else if (!username.startsWith("guest.uid") && (id == R.id.action_inbox || id == R.id.action_chat || id == R.id.action_notifications)) {
			// Guest names never get here, because the branch above catches them for the same tab
			// ids.
			launchMainTab(id);
		} else if (id == android.R.id.home) {
			// The up arrow enabled in onCreate acts like the back button.
			onBackPressed();
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds "path:seconds" pairs joined by commas, for example "/a/x:1700,/b/y:1800". The
	 * trailing comma is cut, and it returns "" when there are no papers. Selections are kept.
	 */
	private String buildFileList()
	{
		// Loads up to 200 entries on first use, so the list exists before it is read.
		if (respapers == null) {
			respapers = cacheDbStore.listRespapers(200, 0);
		}

		// start building file list
		List<DownloadEntry> dirs = respapers;
		// Recreating the array clears every flag, so a selection is kept only while the list size
		// stays the same.
		if (selectedItems == null || selectedItems.length != dirs.size()) {
			selectedItems = new boolean[dirs.size()];
		}
		String file_list = "";
		if (dirs.size() > 0) {
			for (int i = 0, l = dirs.size(); i < l; i++) {
				DownloadEntry rp = dirs.get(i);
				file_list += rp.path + ":" + rp.modifiedSeconds + ",";
			}
		}
		if (file_list.length() > 0) {
			file_list = file_list.substring(0, file_list.length() - 1);
		}

		return file_list;
	}

	private void showHintToast()
	{
		toast = Toast.makeText(getApplicationContext(), "Click + to download more ResPapers.\nTouch and hold to delete WelveRex.", Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Flips one flag and recolours the row in place without rebuilding the adapter, keeping
	 * selectedCount in step. While the count is above zero, the delete button replaces the add
	 * button. position must be a valid index into selectedItems.
	 */
	private void toggleSelection(int position, View v)
	{
		boolean selected = selectedItems[position];
		// toggle selection
		selectedItems[position] = !selected;

		// set background color for selected item
		if (!selected) {    // select entry
			v.setBackgroundResource(R.drawable.bluishrow);
			AppLog.info("toggleColor", "changing color to bluish for : " + position);
			selectedCount++;
		} else {            // de-select entry
			AppLog.info("toggleColor", "changing color to white for : " + position);
			v.setBackgroundResource(R.drawable.whiterow);
			selectedCount--;
		}

		if (selectedCount > 0) {
			findViewById(R.id.res_delete).setVisibility( View.VISIBLE);
			findViewById(R.id.res_add).setVisibility( View.INVISIBLE);
		} else {
			findViewById(R.id.res_delete).setVisibility( View.INVISIBLE);
			findViewById(R.id.res_add).setVisibility( View.VISIBLE);
		}
	}

	/**
	 * The buttons start with null listeners and are rewired in onShow, because dialog buttons can
	 * only be fetched once the dialog is shown. Yes opens MainActivity with
	 * main_action=haveAccount. Both handlers dismiss the dialog themselves.
	 */
	private void showLinkAccountDialog()
	{
		AlertDialog.Builder add_account_dialog = new AlertDialog.Builder( this);
		add_account_dialog.setMessage( "This feature requires the app to be linked to a WelveRex account.  Would you like to do that now?");
		add_account_dialog.setPositiveButton( "Yes", null);
		add_account_dialog.setNegativeButton( "Not Now", null);

		final AlertDialog dialog = add_account_dialog.create();
		dialog.setOnShowListener( new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// launch account linking in the main activity
						Intent appIntent = new Intent(ResPapers.this, MainActivity.class);
						appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						appIntent.putExtra( "main_action", "haveAccount");
						startActivity(appIntent);
						dialog.dismiss();
					}
				});

				b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
			}
		});

		dialog.show();
	}

	/**
	 * A reload of 1 rereads up to 200 entries from the cache; any other value reuses respapers as
	 * it is. Every call clears the selection and shows the add button, then installs either the
	 * paper adapter or a one-row placeholder that opens the finder.
	 */
	private void loadResPapers( int reload)
	{
		if (reload == 1) {
			respapers = cacheDbStore.listRespapers(200, 0);
		}
		List<DownloadEntry> paperList = respapers;
		selectedItems = new boolean[paperList.size()];       // selected items
		selectedCount = 0;
		findViewById(R.id.res_delete).setVisibility( View.INVISIBLE);
		findViewById(R.id.res_add).setVisibility( View.VISIBLE);

		ArrayList<DownloadEntry> res_data = new ArrayList<>();

		if (paperList.size() > 0) {
			int dir_count = 0;
			for (int i = 0, l = paperList.size(); i < l; i++) {
				DownloadEntry rp = paperList.get(i);
				res_data.add(rp);
				AppLog.info("RPview", "found file: " + rp.path);

				dir_count++;
			}
			if (dir_count > 0) {
				// create list view
				res_listview = findViewById(R.id.res_listview);

				// now build the list
				ArrayAdapter<DownloadEntry> adapter = new ArrayAdapter<DownloadEntry>(this, R.layout.one_file, res_data) {
					public View getView(int position, View convertView, ViewGroup parent) {
						LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						String section;

						// get element for next position in paperList
						DownloadEntry rp = getItem(position);

						// get section header by looking at current index position and section header position
						if (rp.section != null && rp.section.length() > 0) {
							// Example: sections A, A, B at positions 0, 1 and 2 show a header at 0
							// and at 2 only. A row whose previous row has a null or empty section
							// gets no header, even when its own section is set.
							if (position == 0) {        // always include section header for first entry
								section = rp.section;
							} else if (position > 0) {

								DownloadEntry rp_prev = getItem(position - 1);

								// only include if there's another section
								if (rp_prev.section != null && rp_prev.section.length() > 0 && !rp.section.equals(rp_prev.section)) {
									section = rp.section;
								} else {
									section = "";
								}
							} else {
								section = "";
							}
						} else {
							section = "";
						}

						View rowView;
						// inflate a fresh row
						rowView = inflater.inflate(R.layout.one_file, null);

						ViewHolder holder = new ViewHolder();
						holder.headerView = rowView.findViewById(R.id.header_text);
						holder.dateView = rowView.findViewById(R.id.file_date);
						holder.detailView = rowView.findViewById(R.id.file_detail);
						holder.titleView = rowView.findViewById(R.id.file_title);
						holder.thumbnailView = rowView.findViewById(R.id.file_thumb);
						rowView.setTag(holder);

						// set background color for selected item
						if (selectedItems[position]) {
							rowView.setBackgroundResource(R.drawable.bluishrow);
							AppLog.info("toggleColor", "setting color to bluish for : " + position);
						} else {
							AppLog.info("toggleColor", "setting color to white for : " + position);
							rowView.setBackgroundResource(R.drawable.whiterow);
						}

						// put the parenthesized part of the title on its own line
						String title = rp.title.replace("(", "\n(");
						holder.titleView.setText(title);

						if (section.length() > 0) {
							holder.headerView.setText(section);
							holder.headerView.setVisibility(View.VISIBLE);
						}

						String fname = rp.path;
						// The path starts with '/', and its first segment is shown as the author,
						// so "/owner/paper" gives "owner"; the path needs at least two segments.
						String author = fname.substring(1);
						// modifiedSeconds is multiplied by 1000 to give the milliseconds DateUtils
						// expects.
						String nice_date = " Last modified " + DateUtils.getRelativeTimeSpanString(ResPapers.this, rp.modifiedSeconds * 1000L, true);
						holder.detailView.setText(" by " + author.substring(0, author.indexOf("/")) + "\n " + rp.pageCount + " pages, " + rp.questionCount + " questions, " + rp.responseCount + " responses");
						holder.dateView.setText(nice_date);

						File path = getApplicationContext().getFilesDir();
						// The folder name is the path with slashes turned into dots and the
						// leading one dropped, so "/owner/paper" reads
						// files/owner.paper/thumb.png. deleteResPapers derives the same folder. If
						// no file can be decoded, decodeFile returns null and the image is left
						// empty.
						String folder_name = rp.path.replace('/', '.').substring(1);
						String thumb_path = path + "/" + folder_name + "/thumb.png";
						AppLog.info("DFT", "thumb_path is " + thumb_path);
						Bitmap b = BitmapFactory.decodeFile(thumb_path);
						holder.thumbnailView.setImageBitmap(b);

						return rowView;
					}
				};

				res_listview.setAdapter(adapter);

				// default click performs standard file viewer behavior
				res_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// Once any row is selected, a plain click grows or shrinks the selection
					// instead of opening the viewer.
					public void onItemClick(AdapterView<?> parent, View v,
					                        int position, long id) {
						// check to see if edit mode is active
						if (selectedCount > 0) {     // edit mode active
							// select current element
							toggleSelection(position, v);
						} else {    // just launch viewer
							parent.getItemAtPosition(position).toString();

							// load welverex
							Intent appIntent = new Intent(ResPapers.this, WelveRexViewer.class);
							AppLog.warn("RPS", "request to load: " + paperList.get(position).path);
							// paperList is the list captured when this adapter was built; its
							// positions match the rows until the next load replaces the adapter.
							appIntent.putExtra("welverex_path", paperList.get(position).path);
							startActivity(appIntent);
						}
					}
				});

				// add long click listener (triggers selection/unselection)
				res_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					// Returning true consumes the long press, so no plain click follows it.
					public boolean onItemLongClick(AdapterView<?> parent, View v,
					                               int position, long id) {
						toggleSelection(position, v);

						// stop processing
						return true;
					}
				});

				// add footer button link
				if (!footerAdded) {
					Button button = new Button(this);
					button.setText("Search papers.example for Other ResPapers");
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							openFinder();
						}
					});
					res_listview.addFooterView(button);
					footerAdded = true;
				}
			}
		} else {
			res_listview = findViewById(R.id.res_listview);

			// now build the list
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.one_file, new String[] {"dummy"}) {
				public View getView(int position, View convertView, ViewGroup parent) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					View rowView;
					if (convertView == null) {
						// reuses views
						rowView = inflater.inflate(R.layout.one_file, null);
						// configure view holder
						ViewHolder holder = new ViewHolder();
						holder.dateView = rowView.findViewById(R.id.file_date);
						holder.detailView = rowView.findViewById(R.id.file_detail);
						holder.titleView = rowView.findViewById(R.id.file_title);
						holder.thumbnailView = rowView.findViewById(R.id.file_thumb);
						rowView.setTag(holder);
					} else {
						rowView = convertView;
					}

					ViewHolder holder = (ViewHolder) rowView.getTag();

					holder.titleView.setText( "Let's get started with downloading some ResPapers!");
					holder.detailView.setText( "Click on the + icon below  to find new ResPapers to download.");
					holder.titleView.setGravity(Gravity.CENTER);
					holder.detailView.setGravity(Gravity.CENTER);
					holder.titleView.setPadding(20, 20, 20, 10);
					holder.detailView.setPadding(20, 10, 20, 10);

					ViewGroup.LayoutParams layoutParams =
						holder.titleView.getLayoutParams();
					// The title and the detail share the title's layout params, widened to match
					// the parent, so the centred text spans the row.
					layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
					holder.titleView.setLayoutParams( layoutParams);
					holder.detailView.setLayoutParams( layoutParams);

					holder.thumbnailView.setImageResource( android.R.drawable.ic_input_add);
					holder.thumbnailView.setBackgroundColor( getResources().getColor(R.color.background_material_light));

					return rowView;
				}
			};

			res_listview.setAdapter(adapter);

			// click opens the finder
			res_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
				                        int position, long id) {
					openFinder();
				}
			});
		}
	}

	/**
	 * Cancels the last toast this activity showed, such as the hint, so it does not stay over the
	 * finder screen.
	 */
	public void openFinder()
	{
		// destroy hint toast
		if (toast != null) {
			toast.cancel();
		}
		Intent appIntent = new Intent(this, ResFinder.class);
		startActivity(appIntent);
	}

	/**
	 * Stops the spinning icon and rebuilds the menu so the static icon returns. On success, the
	 * timestamp is saved as the last sync time, and the list reloads unless detail is no_change.
	 * On failure, the stored last sync time is used instead. Either way, SyncLabelTask restores
	 * the last-sync subtitle after five seconds.
	 */
	public void onSyncFinished( boolean success, long timestamp, String detail, int updated)
	{
		// stop animation on sync icon
		if (spinAnimation != null) {
			spinAnimation.cancel();
			spinAnimation.reset();
		}

		// clear progress indication for sync process
		this.invalidateOptionsMenu();

		ActionBar bar = getSupportActionBar();

		if (success) {
			// grab values of timestamp and update sync values
			MainActivity.saveLastSyncTime( this, timestamp);

			// detail must be non-null on success, since equals is called on it.
			if (detail.equals("no_change")) {
				bar.setSubtitle("No changes detected.");
			} else {
				bar.setSubtitle( updated + " ResPapers updated.");
				loadResPapers( 1);
			}
		} else {
			syncFailed = true;
			bar.setSubtitle( "Sync failed.");
			timestamp = MainActivity.getLastSyncTime( this);
		}

		// set timer to change back text in a few seconds
		Timer labelTimer = new Timer();
		labelTimer.schedule(new SyncLabelTask( this, timestamp, bar), 5000);
	}

	/**
	 * Asks for confirmation first. For each selected index, it removes the cache row and the files
	 * folder, derived the same way as the thumbnail path. Indexes from selectedItems are applied
	 * to respapers, so both must still describe the rows shown. The activity then finishes and
	 * restarts with its own intent to rebuild the list.
	 */
	public void deleteResPapers(View view)
	{
		new AlertDialog.Builder(this)
			.setTitle("Delete ResPapers?")
			.setMessage("Do you really want to remove the selected " + selectedCount + " ResPapers from your device?")
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// delete files from device
					for (int i = 0; i < selectedItems.length; i++) {
						if (selectedItems[i]) {

							// get path of resource to delete
							String welverex_path = respapers.get(i).path;
							// remove from local cache DB
							cacheDbStore.deleteWelverex( welverex_path);
							// remove content from device
							File path = getApplicationContext().getFilesDir();
							String folder_path = path + "/" + welverex_path.substring(1).replace("/", ".");
							AppLog.info("rpdel", "deleting folder: " + folder_path);
							deleteRecursive( new File(folder_path));
						}
					}

					// refresh page with respapers
					finish();
					startActivity(getIntent());
				}})
			.setNegativeButton(android.R.string.no, null).show();
	}

	@Override
	public void onStokenReceived(String status, String stoken)
	{
		// Any status other than success ends the sync as a failure with timestamp 0;
		// onSyncFinished then falls back to the stored last sync time.
		if (!status.equals("success")) {
			onSyncFinished(false, 0, "", 0);
			return;
		}
		// Reads the push token from the preferences file named after MainActivity.
		SharedPreferences settings = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		String fcm_token = settings.getString("fcm_token", "");
		// send UID
		new StokenPostTask(this).execute(new String[]{
			serverUrl,
			"token=" + URLEncoder.encode(fcm_token) + "&stoken=" + URLEncoder.encode(stoken) + "&uid=" + URLEncoder.encode(username) + "&source=app&files=" + URLEncoder.encode(buildFileList())
		});
	}

	/**
	 * Required by TokenListener; this callback's arguments are ignored here.
	 */
	@Override
	public void onUpdate( String result, String token) { }

	/**
	 * The View parameter lets a layout click attribute call this method; it only opens the finder.
	 */
	public void launchResFinder(View view) {
		openFinder();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.respapers);

		setSupportActionBar(findViewById(R.id.res_toolbar));

		// enable ActionBar app icon to behave as action to go back
        if (getSupportActionBar() != null) {
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

		AppLog.info( "respapers", "creating respapers activity");

		// create and retrieve data from local cache database
		cacheDbStore = new RespapersDao(getApplicationContext());
		// The store must be open before the listRespapers call below.
		cacheDbStore.open();
		// show hint toast when only a few respapers are stored
		respapers = cacheDbStore.listRespapers(200, 0);
		// Fewer than 4 stored papers show the hint toast.
		if (respapers.size() < 4) {
			showHintToast();
		}

		session_id = MainActivity.getFcmSession(this);
		username = MainActivity.getStoredUsername(this);

		AppLog.info("login-res", "username is :" + username + ", has sessionid: " + !"".equals(session_id));

		// With a stored name but no session, LoginTask runs and onLoginResult builds the list;
		// otherwise the list is built now. The guest name is set only after this check, so a
		// missing name never triggers a login.
		if ("".equals(session_id) && username.length() > 0) {
			new LoginTask(this).execute(new String[]{username, MainActivity.getFcmToken(this)});
		} else {
			loadResPapers(0);
		}

		// use guest username if none is stored
		if (username.length() == 0) {
			if (MainActivity.regId != null) {
				username = "guest.uid." + MainActivity.regId;
			} else {
				username = "guest.uid." + "no_regid_found";
			}
		}

		long timestamp = MainActivity.getLastSyncTime( this);
		ActionBar bar = getSupportActionBar();
		// Only timestamps above 1000000000000 produce a label, so an empty list or a zero time
		// leaves the subtitle unset.
		if (bar != null && respapers.size() > 0 && timestamp > 1000000000000L) {
			bar.setSubtitle( "Last sync: " + DateUtils.getRelativeTimeSpanString(this, timestamp, true));
		}

		// Created here so that onSyncFinished has an animation to cancel even before any sync has
		// started.
		spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
			Animation.RELATIVE_TO_SELF, 0.5f);
		spinAnimation.setDuration(1000);
		spinAnimation.setRepeatCount(Animation.INFINITE);

		startupChecked = MainActivity.checkDismissAllowed( this, startupChecked);
	}

	@Override
	public void onLoginResult(String status, String session_id, String fcm_token)
	{
		// Both outcomes build the list; only success stores the new session and token.
		if (status.equals("success")) {
			MainActivity.saveFcmSession(this, session_id);
			MainActivity.saveFcmTokenId(this, fcm_token);
			AppLog.info("login-res", "finished login, building welverex list");
			loadResPapers(0);
		} else {
			loadResPapers(0);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		AppLog.info( "respapers", "resuming respapers activity");

		// Rereads the cache on every resume, which also clears any selection.
		loadResPapers( 1);

		long timestamp = MainActivity.getLastSyncTime( this);
		long current_time = System.currentTimeMillis();
		// auto sync shortly if the last sync is older than 30 seconds
		if (current_time - timestamp > 30000) {
			AppLog.info("resuming", "setting timer");
			Timer syncTimer = new Timer();
			syncTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					AppLog.warn("DFT", "executing timer, doing auto sync.");
					// trigger the sync action on the UI thread
					runOnUiThread(new Runnable() {
						public void run() {
							// The menu may not be inflated yet when the timer fires, so the sync
							// is skipped then.
							if (syncMenuItem != null) {
								onOptionsItemSelected(syncMenuItem);
							}
						}
					});
				}
			}, 2000);

		}
	}
}
