package com.veltaria.android.cnngo.ireport.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.veltaria.android.cnngo.R;
import com.veltaria.android.cnngo.ireport.model.BreakingNewsStory;
import com.veltaria.android.cnngo.ireport.model.CnnNewsFeedCategory;
import com.veltaria.android.cnngo.ireport.model.FeedManager;
import com.veltaria.android.cnngo.ireport.model.FeedSpace;
import com.veltaria.android.cnngo.ireport.model.IFeedSpaceListener;
import com.veltaria.android.cnngo.ireport.model.Region;
import com.veltaria.android.cnngo.ireport.model.Story;
import com.veltaria.android.cnngo.ireport.model.UserProfile;
import com.valdano.ad.ui.AdListNewsItemAdapter;
import com.valdano.ad.ui.AdListNewsItemClickListener;
import com.valdano.android.model.IListNewsItem;
import com.lanvenix.http.HttpErrorDialogFactory;
import com.lanvenix.http.HttpManager;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Base news feed screen.   Contains a tab row, and carousel that should contain one or more ListViews
 * in order to display News Items (e.g., stories).
 */
public abstract class NewsFeedActivity extends BaseActivity implements IFeedSpaceListener {
	private static final String SELECTED_SCREEN_KEY = "selectedScreen";
	private static final String TAG = "NewsFeedActivity";

	/* init variables */
	protected ArrayList<String>[] currentStoryIds;
	private CnnNewsFeedCategory [] newsFeedCategories;
	protected ArrayList<String> mSectionNames;

	protected TabRow tabRow = null;
	protected Workspace newsFeedWorkspace = null;

	protected FeedSpace feedSpace;
	protected int selectedScreen = 0;
	protected Region currentEdition = Region.UNKNOWN;
	protected boolean feedShouldUpdate = true;
	private boolean userOpenedStory = false;
	
	private static final int NO_DATA_DIALOG = 100;
	private static final int NO_NETWORK_DIALOG = 101;

	/**
	 * Frees every off-screen list when the user settles on a new screen, so only the visible
	 * screen holds an adapter and story ids.
	 */
	private class WorkspaceScreenChangeListener implements Workspace.OnScreenChangeListener {
		@Override
		public void onScreenChanged(View newScreen, int newScreenIndex) {
			// we've fully scrolled to the new screen
			if (selectedScreen != newScreenIndex) {
				// are we actually on a new screen, or do we need to reload the current screen?
				selectedScreen = newScreenIndex;
				
				Log.i(TAG, "Activating screen " + selectedScreen + " in onScreenChanged()");

				// Clear out old ListViews to free up memory!!!
				for (int i = 0; i < feedSpace.feeds().length; i++) {
					// Assumes the workspace has one child per feed. A shorter workspace gives a
					// null child here.
					if (i != selectedScreen) {
						final ListView listView = (ListView)newsFeedWorkspace.getChildAt(i).findViewById(android.R.id.list);
						listView.setAdapter(null);
						// A nulled id list is rebuilt by feedLoadedItems when that screen's feed
						// loads again.
						currentStoryIds[i] = null;
					}
				}

				feedSpace.activate(selectedScreen);
			}
			// Any completed screen change clears the flag, even when the index is unchanged.
			userOpenedStory = false;
			getFeedSpaceName();
		}

		@Override
		public void onScreenChanging(View newScreen, int newScreenIndex) {
			if (usesTabRow()) {
				setupTabs(newScreenIndex);
			}
		}
	}
	

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");

		setContentView(getContentViewResourceId());
		
		// should we set up an ActionBar?
		if (usesActionBar()) {
			setupActionBar();
		}

		if (usesTabRow()) {
			tabRow = (TabRow)findViewById(R.id.tabrow);
		}

		// onRetainNonConfigurationInstance returns the boxed selectedScreen, so after a
		// configuration change the value comes back as an Integer.
		final Integer savedSelectedScreen = (Integer)getLastNonConfigurationInstance();
		if (savedSelectedScreen != null) {
			// we've saved our screen selection, load from last time
			selectedScreen = savedSelectedScreen;
		}
		
		mSectionNames = new ArrayList<String>();
	}

	@Override
	protected void onPause() {
		// Unsubscribes only if onResume subscribed; currentEdition stays UNKNOWN until a known
		// region is seen.
		if (currentEdition != Region.UNKNOWN) {
			// our provider won't close the listener, so we do it manually.
			FeedManager.unsubscribe(getFeedSpaceName(), currentEdition, this);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(UserProfile.sharedInstance().getCurrentRegion() != Region.UNKNOWN) {
			currentEdition = UserProfile.sharedInstance().getCurrentRegion();
			Log.d("CNNGo", "Username = " + UserProfile.sharedInstance().getCnnUsername());
			FeedManager.subscribe(getFeedSpaceName(), currentEdition, this);
		}

		// feedSpace stays null until feedSpaceLoaded first delivers a space.
		if (feedSpace != null) {
			feedSpace.activate(selectedScreen);
			
			if (userOpenedStory == false && !"iReport".equals(getCnnComponentName())) {
				getFeedSpaceName();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt(SELECTED_SCREEN_KEY, selectedScreen);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// we have no data, specialized no data dialog
			case NO_DATA_DIALOG:
				dialog = HttpErrorDialogFactory.createNoDataDialog(this, new ErrorDialogListener());
				break;
			case NO_NETWORK_DIALOG:
				dialog = HttpErrorDialogFactory.createNoNetworkDialog(this, new ErrorDialogListener());
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		// reset alert so we don't think its open
		BaseActivity.PUSH_ALERT_DIALOG = null;

		//now reopen it
		askForPushNotificationPermission();		
		// This runs after onCreate, so the bundle value replaces any retained screen index.
		selectedScreen = bundle.getInt(SELECTED_SCREEN_KEY);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return selectedScreen;
	}

	@Override
	public void feedLoadedItems(final FeedSpace space, final int index, final List<IListNewsItem> items) {
		Log.i(TAG, "Feed load succeeded for index " + index);

		// Callbacks for an index beyond the current id array are ignored. Before the workspace is
		// built, the whole callback is ignored.
		if (newsFeedWorkspace != null && index < currentStoryIds.length) {
			final ViewGroup listViewContainer = (ViewGroup)newsFeedWorkspace.getChildAt(index);
			setupListViewWithFeed(listViewContainer, items, index);
			
			// Set up our array of ids, which will help us page through stories
			if (currentStoryIds[index] == null) {
				currentStoryIds[index] = new ArrayList<String>();
			} else {
				currentStoryIds[index].clear();
			}
					
			// Only Story items get ids, so with ads or promos in the feed the id list is shorter
			// than the item list and indexes differ.
			for (int i = 0; i < items.size(); i++) {
				if(items.get(i) instanceof Story){
					currentStoryIds[index].add(((Story)items.get(i)).getUniqueId());			
				}
			}
			
			newsFeedWorkspace.setmTallavexComponent(getFeedSpaceName());
		}
	}

	@Override
	public void feedFailedWithError(final FeedSpace space, final int index, final com.lanvenix.http.Error error) {
		Log.e(TAG, "Feed failed to load for index " + index + ": " + error);
		
		final boolean offline = (error != null && error.getCode() == HttpManager.ERROR_CODE_NO_NETWORK);
		// A null error or any other code shows the no-data dialog.
		if (offline) {
			showDialog(NO_NETWORK_DIALOG);
		} else {
			showDialog(NO_DATA_DIALOG);
		}
	}

	@Override
	public void itemFailedToLoadImageWithError(final FeedSpace space, final int feedIndex, final IListNewsItem item, final String imageUrl, final com.lanvenix.http.Error error) {
		Log.d(TAG, "Failed to load image for item " + item.toString());
		setImageForStory();
	}

	@Override
	public void itemLoadedImage(final FeedSpace space, final int feedIndex, final IListNewsItem item, final String imageUrl) {
		Log.d(TAG, "Loaded image for item " + item.toString());
		setImageForStory();
	}

	/**
	 * Should we always treat the first item in the list of news
	 * feed stories as special (which affects the item's height in
	 * the list).
	 * @param index The index into the list of news feed spaces for the feed space which contains the list whose first item will (or will not) be treated as special.
	 * @return true if we should treat the first story as special in the {@link StoryArrayAdapter} for the list item at the given index
	 */
	protected boolean treatFirstSpecialForFeedspaceIndex(final int index) {
		return true;
	}

	@Override
	public void feedSpaceLoaded(final FeedSpace space) {
		Log.i(TAG, "Feed space loaded");

		// Comparison is by identity. Delivering the same space again keeps the built screens and
		// the current screen index.
		if (feedSpace != space) {
			// don't reload workspace (and hence, mess up the activeViewIndex) if we're already there
			feedSpace = space;

			newsFeedCategories = CnnNewsFeedCategory.getNewsFeedCategories(getFeedSpaceName(), currentEdition);
			createCurrentNewsFeedWorkspace();

			Log.i(TAG, "Activating screen " + selectedScreen + " in feedSpaceLoaded()");

			feedSpace.activate(selectedScreen);
		}
	}

	// Convenience method to set up whatever scrolling screens are needed by the feed categories
	private void createCurrentNewsFeedWorkspace() {
		// create space for story IDs
		currentStoryIds = new ArrayList[newsFeedCategories.length];

		Log.d(TAG, "newsFeedCategories.length = " + newsFeedCategories.length);

		// Add needed screens and ListViews to the new workspace
		newsFeedWorkspace = (Workspace)findViewById(getWorkspaceResourceId());

		// A space delivered after another one (a restarted feed manager, a new edition) gets
		// its own screens, tabs and section names in place of the old ones.
		newsFeedWorkspace.removeAllViews();
		mSectionNames.clear();
		if (usesTabRow()) {
			tabRow.removeAllTabs();
		}

		for (final CnnNewsFeedCategory feedCategory : newsFeedCategories) {
			addScreen(feedCategory.getTitle());
		}

		// Called only after all screens are added, so the starting index can refer to any of them.
		newsFeedWorkspace.initWorkspace(selectedScreen);
		newsFeedWorkspace.setOnScreenSwitchListener(new WorkspaceScreenChangeListener());

		setupTabs(selectedScreen);
	}

	/**
	 * Replaces the tab click listener on every call. A tab click moves the workspace, which calls
	 * back here through onScreenChanging.
	 */
	private void setupTabs(final int newScreenIndex) {
		if (usesTabRow()) {
			tabRow.setCurrentTab(newScreenIndex);
			tabRow.focusCurrentTab();

			// Listen for tab selects
			tabRow.setOnTabClickListener(new TabRow.OnTabClickListener() {
				@Override
				public void onTabClicked(final int index) {
					newsFeedWorkspace.setCurrentScreen(index);
				}
			});
		}
	}

	protected void setScreenLoading(final int index)
	{
		final ViewGroup screen = (ViewGroup)newsFeedWorkspace.getChildAt(index);
		final ListView listView = (ListView)screen.findViewById(android.R.id.list);
		final View loadingView = screen.findViewById(R.id.loading);
		listView.setEmptyView(loadingView);
		listView.setDivider(getResources().getDrawable(R.drawable.list_item_divider));
		listView.setDividerHeight(1);
	}

	protected void setScreenEmpty(final int index) {
		// if you want to do something when the screen is empty
	}

	protected void setScreenBroken(final int index) {
		// if you want to do something when the screen won't load
	}

	// Convenience method to add another scrolling screen to the Workspace layout
	private void addScreen(final String feedName) {
		// build the list view and add it in
		final LayoutInflater inflater = getLayoutInflater();
		final ViewGroup listViewContainer = (ViewGroup)inflater.inflate(R.layout.part_activity_headlines_list, null);

		newsFeedWorkspace.addView(listViewContainer);

		// add another tab for this list
		if (usesTabRow()) {
			tabRow.addTab(feedName);
		}

		mSectionNames.add(feedName);

		// The screen just added is the last child, so its list shows the loading view until items
		// arrive.
		setScreenLoading(newsFeedWorkspace.getChildCount() - 1);
	}

	protected void setupListViewWithFeed(final ViewGroup listViewContainer, final List<IListNewsItem> newsItems, final int index) {
		final ListView listView = (ListView)listViewContainer.findViewById(android.R.id.list);
		
		// With no items, the existing adapter and click listener stay as they were and only the
		// setScreenEmpty hook runs.
		if (newsItems.size() > 0) {
			// A null adapter (after the screen was cleared) gets a fresh StoryArrayAdapter;
			// otherwise the existing one is refilled.
			AdListNewsItemAdapter adListNewsItemAdapter = (AdListNewsItemAdapter)listView.getAdapter();
			if (adListNewsItemAdapter == null) {
				adListNewsItemAdapter = new StoryArrayAdapter(this, newsItems, /* hasOverlay */ false, treatFirstSpecialForFeedspaceIndex(index));
				listView.setAdapter(adListNewsItemAdapter);
			}
			else {
				adListNewsItemAdapter.replaceList(newsItems);
			}
			
			listView.setOnItemClickListener(getNewsFeedItemClickListener(index));
		}
		else {
			setScreenEmpty(index);
		}
	}

	protected NewsFeedItemClickListener getNewsFeedItemClickListener(final int index) {
		return new NewsFeedItemClickListener(this, index);
	}

	protected void addCustomIntentValues(final Intent intent) {
		// a good place to add new values to be sent to a story activity
	}

	/*
	 *  This function is called after the adapter loads the image
	 *  for a story.  It notifies the listview that the views have
	 *  been modifed.
	 */
	private void setImageForStory() {
		// Only the selected screen is redrawn, whichever feed the image belonged to.
		final ViewGroup screen = (ViewGroup)newsFeedWorkspace.getChildAt(selectedScreen);
		final ListView listView = (ListView)screen.findViewById(android.R.id.list);
		listView.invalidateViews();
		Log.d(TAG, "LoadedImageNotAvailableForStory");
	}

	/**
	 * @return Whether or not we should use an ActionBar for this News Feed Activity.
	 */
	protected abstract boolean usesActionBar();

	/**
	 * @return Whether or not we should use a TabRow for this News Feed Activity.
	 */
	protected abstract boolean usesTabRow();

	protected abstract String getFeedSpaceName();

	/**
	 * @return The name of the component associated with this {@link NewsFeedActivity}.
	 */
	protected abstract String getCnnComponentName();

	protected abstract int getContentViewResourceId();

	protected abstract int getWorkspaceResourceId();

	/**
	 * An {@link AdapterView.OnItemClickListener} for a {@link ListView} of stories/items in
	 * the news feed. When a user clicks on a story, it performs the necessary actions to
	 * start up an Activity to view the story. Subclasses should override
	 * {@link #onContentItemClick(android.widget.AdapterView, android.view.View, int, long)} instead of
	 * {@link #onItemClick(android.widget.AdapterView, android.view.View, int, long)} in order to avoid
	 * capturing any onClick events if the user happens to click on a Promo or Ad.
	 * @see com.valdano.ad.ui.AdListNewsItemClickListener
	 */
	public class NewsFeedItemClickListener extends AdListNewsItemClickListener {
		private final int feedIndex;

		/**
		 * Creates a new NewsFeedItemClickListener for newsFeed items of the given
		 * activity at the given index.
		 * @param activity The Activity that contains this newsFeed.
		 * @param feedIndex The index into a {@link FeedSpace#feeds()} array for news feed space that was used to retrieve the list displayed by this listener.
		 */
		public NewsFeedItemClickListener(final Activity activity, final int feedIndex) {
			super(activity);
			this.feedIndex = feedIndex;
		}

		/**
		 * Starts an Activity that displays the story/IListNewsItem selected.
		 */
		@Override
		public void onContentItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// Content clicks are expected to be Story items; any other type fails this cast.
			final Story story = (Story)parent.getItemAtPosition(position);
			final Intent intent = new Intent();
			
			if(story.getArticleType().equals(BreakingNewsStory.ARTICLE_TYPE)){
				// The "BreakingNews" article type is expected to come only with a
				// BreakingNewsStory; any other class fails this cast.
				BreakingNewsStory breakingNewsStory = (BreakingNewsStory)story;
				final Intent webIntent = new Intent();
				webIntent.putExtra(CnnBreakingNewsWebDisplayActivity.URL_TAG, breakingNewsStory.getClickUrl());
				webIntent.putExtra("useExternalBrowserTag", false);
				webIntent.setClass(getApplicationContext(), CnnBreakingNewsWebDisplayActivity.class);
				startActivity(webIntent);
			} else {
				// Start this activity to show the click story.
				// Might be nice to have this Activity item aware.
				intent.putExtra("articleId", story.getUniqueId());
				// Hands the story's feed id list to the story activity so it can page through
				// neighbouring stories.
				intent.putStringArrayListExtra("itemIds", currentStoryIds[feedIndex]);
				intent.putExtra("feedSpace", feedSpace.name());
				intent.putExtra("feedIndex", feedIndex);
				
				final TallavexHelper.TallavexContext tallavexContext = new TallavexHelper.TallavexContext();
				tallavexContext.setSection(getFeedSpaceName());
				intent.putExtra("tallavexContext", tallavexContext);
				intent.putExtra("component", getCnnComponentName());
				intent.setClass(view.getContext(), story.activityClass());
				addCustomIntentValues(intent);
				NewsFeedActivity.this.startActivity(intent);
				// Set only after the activity is started; onResume reads it to decide whether to
				// call getFeedSpaceName, and a screen change clears it.
				setUserOpenedStory(true);
			}
		}
		
		protected void setUserOpenedStory(final boolean storyOpened) {
			userOpenedStory = storyOpened;
		}

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		Log.i(TAG, "Finalized news feed activity");
	}

	private void handleEditionChanged() {
	}
	
	final class ErrorDialogListener extends HttpErrorDialogFactory.HttpErrorDialogListener {

		@Override
		public void onRetryClicked() {
			// Retry does nothing until a feed space has been loaded.
			if (feedSpace != null) {
				feedSpace.activate(selectedScreen);
			}

		}

		@Override
		public void onCancelClicked() {
			// Cancel marks the current screen broken only once the workspace exists.
			if (newsFeedWorkspace != null) {
				setScreenBroken(selectedScreen);
			}

		}

	}
}
