/*
 * Hosts the sticker picker, with category, search and preview fragments stacked in one container,
 * and hands the chosen sticker back to the caller as a result. Typing in the toolbar search view
 * posts a delayed message. When typing pauses, triggerSearch resets the search fragment and
 * doMySearch fetches pages of free items into savedSearchResults. A rewarded interstitial ad view
 * is cached in onCreate, and its callbacks enable download in the preview fragment. The
 * justReturned and backPressDisabled flags keep the search view, toolbar title and back stack in
 * step during back navigation.
 */
package it.velderex.separatedphotoeditingapp.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.vmax.android.ads.api.VmaxAdView;
import com.vmax.android.ads.common.VmaxAdListener;
import com.vmax.android.ads.exception.VmaxAdError;

import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.adapter.StickerAdapter;
import it.velderex.separatedphotoeditingapp.callback.SimplifiedStickerShopCallback;
import it.velderex.separatedphotoeditingapp.fragment.DirectStickerPreviewFragment;
import it.velderex.separatedphotoeditingapp.fragment.StickerCategoryFragment;
import it.velderex.separatedphotoeditingapp.fragment.StickerShopSearchFragment;
import it.velderex.separatedphotoeditingapp.utils.AnalyticsUtils;
import it.velderex.separatedphotoeditingapp.utils.JsonHttpResponseHandler;
import it.velderex.separatedphotoeditingapp.utils.RequestParams;
import it.velderex.separatedphotoeditingapp.utils.VmaxMutableInstanceHelper;
import it.velderex.separatedphotoeditingapp.utils.VolleyRestClientUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerActivity extends DefaultActivity implements StickerAdapter.StickerSelectionListener, SimplifiedStickerShopCallback {

	public static final String TAG = "StickerActivity";
	/**
	 * Keys of the result extras written in onStickerSelected, read by the caller to get the
	 * sticker id, bitmap, url and category.
	 */
	public static final String KEY_CATEGORY_ID = "category_id";
	public static final String KEY_CATEGORY_NAME = "sticker_name";
	public static final String KEY_STICKER_ID = "_id";
	public static final String KEY_STICKER_BITMAP = "bitmap";
	public static final String KEY_STICKER_URL = "url";

	/**
	 * Runs onAdErrorRunnable 30 seconds after an ad error to cache the ad again; callbacks are
	 * removed before each repost so only one retry is pending.
	 */
	private Handler onAdErrorHandler;
	private Runnable onAdErrorRunnable;

	private VmaxAdView rewardedVideoInterstitialAdView;
	/**
	 * Ties the preview fragment's download button to the ad lifecycle; each callback checks that a
	 * DirectStickerPreviewFragment is in the container before casting to it.
	 */
	private VmaxAdListener adListener = new VmaxAdListener() {
		@Override
		public void onAdReady(VmaxAdView vmaxAdView) {
			Log.i("sticker_ad_ready", "" + vmaxAdView);
		}

		@Override
		public void onAdError(VmaxAdError vmaxAdError) {
			Log.i("sticker_ad_error", "" + vmaxAdError.getErrorDescription());
			// An ad that failed cannot gate the download, so the preview gets its emergency
			// download path instead.
			if(getActiveFragment() instanceof DirectStickerPreviewFragment)
			    ((DirectStickerPreviewFragment)getActiveFragment()).enableEmergencyDownload();
			onAdErrorHandler.removeCallbacks(onAdErrorRunnable);
			// 30000 ms, so the retry fires 30 s after the most recent error.
			onAdErrorHandler.postDelayed(onAdErrorRunnable, 30000);
		}

		@Override
		public void onAdDismissed(VmaxAdView vmaxAdView) {
			Log.i("sticker_caching_ad", "again "+rewardedVideoInterstitialAdView.getAdState());
			// Caches a fresh ad after each dismissal so the next showRewardVideo can find one
			// ready.
			rewardedVideoInterstitialAdView.cacheAd();
		}

		@Override
		public void onAdEnd(boolean isVidCompleted, long reward) {
			// Download is enabled whenever this callback fires; the completion flag and reward are
			// not read here.
			if(getActiveFragment() instanceof DirectStickerPreviewFragment)
			    ((DirectStickerPreviewFragment)getActiveFragment()).enableDownload();
		}

		@Override
		public void onAdStarted(VmaxAdView vmaxAdView) {
			super.onAdStarted(vmaxAdView);
			//download will get enabled only when the video is complete
		}
	};

	private MenuItem searchMenuItem;
	private SearchView searchView;

	private Toolbar toolbar;
	private String savedQuery;

	private JSONArray savedSearchResults;

	private MixpanelAPI mixpanelAPI;


	/**
	 * Message code for the delayed search; 1000 ms is the pause after the last keystroke before a
	 * search runs.
	 */
	private final int TRIGGER_SEARCH = 1;
	private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;
	/**
	 * Created in onStart and set to null in onStop, so query changes while the activity is stopped
	 * schedule no search.
	 */
	private static Handler waitForTypingFinishHandler;
	/**
	 * When true, collapsing the search view leaves the back stack alone; set through
	 * collapseSearchMenuHelper when a preview opens and cleared on back navigation.
	 */
	private boolean backPressDisabled;
	/**
	 * When true, the next delayed search message only clears this flag instead of searching, so
	 * restoring the saved query does not refetch results.
	 */
	private boolean justReturned;
	/**
	 * Set by onActivityResult; onResume then replaces the container content with a fresh category
	 * fragment.
	 */
	private boolean restartFragment = false;

	/**
	 * Stores true only when the search view holds text; needs onCreateOptionsMenu to have run,
	 * since it reads searchView.
	 */
	public void setJustReturned(boolean justReturned) {
		this.justReturned =
				searchView.getQuery().length()!=0 &&
				justReturned;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");
		// Starts empty so getSavedResults never returns null before the first search.
		savedSearchResults = new JSONArray();
		justReturned = false;

		setContentView(R.layout.single_fragment_appbarlayout_toolbar_activity);

		mixpanelAPI =
				MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN");

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.stickers);
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);

		findViewById(R.id.fragment_container).setBackgroundColor(getResources().getColor(R.color.color_bg_pict_editor_3));

		Fragment fragment = StickerCategoryFragment.newInstance();
		// Adds the category fragment only when none with that tag exists, so a fragment the
		// manager restored is not added twice.
		if (getSupportFragmentManager().findFragmentByTag("StickerCategoryFragment") == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "StickerCategoryFragment").addToBackStack("StickerCategoryFragment").commit();
		}

		// Reuses an ad view kept across activities when one exists; otherwise the else branch
		// creates a new mutable instance.
		VmaxAdView adView = VmaxMutableInstanceHelper.getUniqueMutableInstance("YOUR_VMAX_ADSPOT_ID");
		Log.i("mutable_adview_state", "" + adView);

		onAdErrorHandler = new Handler();
		onAdErrorRunnable = new Runnable() {
			@Override
			public void run() {
			    if(rewardedVideoInterstitialAdView != null) {
				    Log.i("caching_ad", "again");
				    rewardedVideoInterstitialAdView.cacheAd();
			    }
				onAdErrorHandler.removeCallbacks(this);
			}
		};

		if(adView != null){
			Log.i("mutable_adview_state", ""+adView.getAdState());
			adView.setAdListener(adListener);
			// Points the shared view's wrapper context at this activity so it stops referring to
			// whichever activity used it before.
			if(adView.getContext() != null)
			    ((MutableContextWrapper)adView.getContext()).setBaseContext(this);

			rewardedVideoInterstitialAdView = adView;

			// Caching starts only when no ad is ready, so an already loaded ad is kept.
			if(rewardedVideoInterstitialAdView.getAdState() != VmaxAdView.AdState.STATE_AD_READY) {
				Log.i("caching_ad", "again");
				rewardedVideoInterstitialAdView.cacheAd();
			}
		} else {
			rewardedVideoInterstitialAdView = VmaxAdView.getMutableInstance(this, "YOUR_VMAX_ADSPOT_ID", VmaxAdView.UX_INTERSTITIAL);
			rewardedVideoInterstitialAdView.setAdListener(adListener);

			Log.i("mutable_adview_state", ""+rewardedVideoInterstitialAdView.getAdState());

			if(rewardedVideoInterstitialAdView.getAdState() != VmaxAdView.AdState.STATE_AD_READY) {
				Log.i("caching_ad", "again");
				rewardedVideoInterstitialAdView.cacheAd();
			}
		}
	}

	@Override
	protected void onDestroy() {
		mixpanelAPI.flush();
		// Drops a pending retry so the runnable cannot run after the activity is destroyed.
		onAdErrorHandler.removeCallbacks(onAdErrorRunnable);
		onAdErrorHandler = null;
		// The shared ad view outlives this activity.
		VmaxMutableInstanceHelper.release(rewardedVideoInterstitialAdView, this);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		waitForTypingFinishHandler = null;
	}


	public void trackEvent(String eventName, JSONObject props,
						   JSONObject superProps) {
		AnalyticsUtils.trackEvent(mixpanelAPI, eventName, props, superProps, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		waitForTypingFinishHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == TRIGGER_SEARCH) {
					// The first message after the saved query is restored only resets the flag;
					// the next keystroke searches normally.
					if(!justReturned) {
						triggerSearch(searchView.getQuery().toString());
					} else {
						justReturned = false;
					}
				}
			}
		};
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume "+restartFragment);
		// The flag is cleared first so later resumes do not rebuild the category list again.
		if(restartFragment) {
			restartFragment = false;
			Fragment fragment = StickerCategoryFragment.newInstance();
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "StickerCategoryFragment").addToBackStack("StickerCategoryFragment").commit();
		}
	}

	@Override
	public void onStickerSelected(int _id, Bitmap bitmap, String url, int categoryId, String categoryName) {
		// Does nothing when isActivityActive is false.
		if (isActivityActive) {
			Intent data = new Intent();

			Bundle bundle = new Bundle();
			bundle.putInt(KEY_STICKER_ID, _id);
			bundle.putParcelable(KEY_STICKER_BITMAP, bitmap);
			bundle.putString(KEY_STICKER_URL, url);
			bundle.putInt(KEY_CATEGORY_ID, categoryId);
			bundle.putString(KEY_CATEGORY_NAME, categoryName);
			data.putExtras(bundle);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(StickerActivity.class.getName(), "onActivityResult:" + requestCode + ", resultCode:" + resultCode);
		// Any result, whatever its codes, triggers a category reload in onResume.
		restartFragment = true;
	}

	public void showRewardVideo() {
	    // Shows the ad only when it is ready; otherwise nothing happens and download stays off
	    // until onAdEnd or onAdError enables it.
	    if(rewardedVideoInterstitialAdView.getAdState() == VmaxAdView.AdState.STATE_AD_READY) {
		    rewardedVideoInterstitialAdView.showAd();
		    //download will get enabled only when the video is complete
	    }
	}

	@Override
	public void onCanceled() {
		if (isActivityActive) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);

		SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		searchMenuItem = menu.findItem(R.id.search);
		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting only hides the keyboard, because searches are driven by text changes
				// through the delayed message.
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// restart the delay so the search runs only after typing pauses
				if(waitForTypingFinishHandler != null) {
					// Drops the pending message and posts a new one. Typing at 0, 400 and 900 ms
					// runs one search at 1900 ms.
					waitForTypingFinishHandler.removeMessages(TRIGGER_SEARCH);
					waitForTypingFinishHandler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_TRIGGER_DELAY_IN_MS);
				}
				// Returning false lets the search view apply its default handling as well.
				return false;
			}
		});

		MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				Log.i("back_press", "" + backPressDisabled);
				// A normal collapse leaves search by popping the search fragment; when the
				// collapse comes from opening a preview, the stack is left alone.
				if (!backPressDisabled) {
					getSupportFragmentManager().popBackStack();
					toolbar.setTitle(R.string.stickers);
				}
				return true;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.search:
				toolbar.setTitle(R.string.search);
				// Keeps a second search fragment from being stacked when search is already
				// showing.
				if(!(getActiveFragment() instanceof StickerShopSearchFragment))
					getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, StickerShopSearchFragment.newInstance(), "StickerShopSearchFrag").addToBackStack("StickerShopSearchFrag").commit();
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	private void collapseSearchMenuHelper(boolean shouldAvoidBackPress) {
		// Set before collapsing because the collapse listener reads it to decide whether to pop
		// the back stack.
		backPressDisabled = shouldAvoidBackPress;
		searchMenuItem.collapseActionView();
	}


	/**
	 * Fetches one page of 15 items starting at offset and keeps only free ones. Offset 0 replaces
	 * both the fragment list and savedSearchResults, any other offset appends to them. For
	 * example, repeatAPIRequest(15) sends row 15 and skip 15.
	 */
	private void doMySearch(String query, final int offset){

		final StickerShopSearchFragment frag =
				(StickerShopSearchFragment) getSupportFragmentManager().findFragmentByTag("StickerShopSearchFrag");

		RequestParams stickerShopSearchRequestParams = new RequestParams();
		stickerShopSearchRequestParams.put("keyword", query);
		stickerShopSearchRequestParams.put("row", 15);
		stickerShopSearchRequestParams.put("skip", offset);

		VolleyRestClientUtils.get(getString(R.string.PATH_SHOP_SEARCH),
				TAG, stickerShopSearchRequestParams, true, false, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {

						Log.d(TAG, "Response : " + response.toString());

						// Loading is cleared before parsing, so it is off on every success path,
						// including parse exceptions.
						frag.setLoading(false);

						try {

							String status = response.getString("status");
							if (VolleyRestClientUtils.STATUS_OK.equals(status)) {

								JSONArray jsonArray = response.getJSONObject("items").getJSONArray("stamp");

								JSONArray justFreesJson = new JSONArray();

								for (int i = 0; i < jsonArray.length(); i++) {
									JSONObject inst = jsonArray.getJSONObject(i);
									// An item counts as free when its price is the string "0" or
									// empty.
									if ((inst.getString("price").equals("0")) || (inst.getString("price").equals("")))
										justFreesJson.put(inst);
								}

								// A completed search consumes any pending skip.
								justReturned = false;

								if(frag != null) {
									if (offset == 0) {
										frag.updateSearchResults(justFreesJson);
										savedSearchResults = justFreesJson;
									} else {
										frag.appendSearchResults(justFreesJson);
										for (int i = 0; i < justFreesJson.length(); i++) {
											savedSearchResults.put(justFreesJson.getJSONObject(i));
										}
									}
								}

								// Each successful page advances the fragment's step for the next
								// paging request.
								frag.incrementStep();
								frag.loadSucceed();
								// Paging stops only when the server page itself is empty; a page
								// whose items all have prices still lets more load.
								if(jsonArray.length()==0) frag.setHasMore(false);

							} else if (VolleyRestClientUtils.STATUS_RESOURCE_NOT_FOUND.equals(status)) {
								frag.setHasMore(false);
								frag.loadSucceed();

								Log.e(TAG, "frame search found nothing");
							} else if (VolleyRestClientUtils.INCOMPLETE_PARAMETER.equals(status)) {
								frag.setHasMore(false);
								frag.searchQueryEmpty();

								Log.e(TAG, "where's the keyword?");
							
							} else {
								frag.loadFailed();

								Log.e(TAG, "unknown status");
							}
						} catch (Exception e) {
							Log.e(TAG, "Exception:"+e.getMessage());
							frag.loadFailed();
						}

						// Runs after every status branch and after an exception, so the load
						// screen is always finished on success.
						frag.finishLoadScreen();
					}

					@Override
					public void onJSONError(String responseString) {
						Log.e("JSON_Error", responseString);
						frag.loadFailed();
						frag.setLoading(false);
					}

					@Override
					public void onFailure(String responseString, int statusCode, Map<String, String> headers, byte[] responseBytes) {
						if (responseString != null) Log.e("query_failure", responseString);

						frag.loadFailed();
						frag.setLoading(false);
					}
				});
	}

	/**
	 * Reads the back stack entry stepsBack below the top and finds the fragment whose tag equals
	 * that entry's name, relying on each transaction here using the same string for both. For
	 * example, with 3 entries and stepsBack 1, the entry at index 1 is read.
	 */
	public Fragment getFragmentXStepsBack(int stepsBack) {
		Fragment fragment;
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			fragment = null;
		} else {
			String fragmentTag =
					getSupportFragmentManager().getBackStackEntryAt((getSupportFragmentManager().getBackStackEntryCount() - (stepsBack + 1))).getName();
			fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
		}

		return fragment;
	}

	/**
	 * Whatever fragment currently sits in the container, which is the one most recently added.
	 */
	public Fragment getActiveFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/**
	 * The fragment revealed once the top entry is popped.
	 */
	public Fragment getBackPressDestination() {
		return getFragmentXStepsBack(1);
	}

	@Override //goes to detail view
	public void onStickerDetailClicked(final String pid) {

		if(getActiveFragment() instanceof StickerShopSearchFragment)
		((StickerShopSearchFragment) getActiveFragment()).resetStep();

		// Saved so onBackPressed can restore it when leaving the preview.
		savedQuery = searchView.getQuery().toString();

		// Collapses without popping the search fragment, and hides the search item while the
		// preview is shown.
		collapseSearchMenuHelper(true);
		this.searchMenuItem.setVisible(false);
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, DirectStickerPreviewFragment.newInstance(pid), "DirectStickerPreview").addToBackStack("DirectStickerPreview").commit();

	}

	@Override
	public void onBackPressed() {

		Log.i("current_fragment", "" + getActiveFragment());

		if (getActiveFragment() instanceof DirectStickerPreviewFragment)
		{
			// Returning to search: justReturned makes the restored query skip one delayed search,
			// and backPressDisabled is cleared so later collapses pop normally.
			if(getBackPressDestination() instanceof StickerShopSearchFragment) {
				justReturned = true;
				backPressDisabled = false;
				toolbar.setTitle(R.string.search);
				// This is posted on the toolbar (the collapsed search view is detached and would hold
				// it) so it runs after super.onBackPressed has popped the preview.
				// justReturned makes the restored text skip one delayed search.
				toolbar.post(new Runnable() {
					@Override
					public void run() {
						searchMenuItem.setVisible(true);
						searchMenuItem.expandActionView();
						searchView.setQuery(savedQuery, true);
					}
				});

			} else {
				toolbar.setTitle(R.string.stickers);
			}
		} else if(getActiveFragment() instanceof StickerCategoryFragment) {
			// From the category list, back leaves the activity.
			finish();
		} else {
			toolbar.setTitle(R.string.stickers);
		}
		// The search item is shown again on every back press because opening a preview hid it.
		this.searchMenuItem.setVisible(true);
		super.onBackPressed();
	}

	public void repeatAPIRequest(int offset) {
		doMySearch(searchView.getQuery().toString(), offset);
	}

	/**
	 * Empty queries are ignored. Otherwise the search fragment is reset to its first page and
	 * marked as having more, so the fetch uses offset 0.
	 */
	private void triggerSearch(String query) {
		if(!query.isEmpty()) {
			if (getActiveFragment() instanceof StickerShopSearchFragment) {
				((StickerShopSearchFragment) getActiveFragment()).resetStep();
				((StickerShopSearchFragment) getActiveFragment()).setHasMore(true);
				((StickerShopSearchFragment) getActiveFragment()).initialLoadScreen();
			}
			doMySearch(query, 0);
		}
	}

	public VmaxAdView.AdState getAdState() {
		return rewardedVideoInterstitialAdView.getAdState();
	}

	/**
	 * Pops the search fragment and every entry above it, leaving the category list, and clears
	 * backPressDisabled.
	 */
	public void returnToOriginFrag() {
		Log.i("return_to_origin", "rto");

		toolbar.setTitle(R.string.stickers);

		searchMenuItem.setVisible(true);

		getSupportFragmentManager().popBackStack("StickerShopSearchFrag", FragmentManager.POP_BACK_STACK_INCLUSIVE);


		toolbar.setTitle(R.string.stickers);
		backPressDisabled = false;
	}

	/**
	 * Returns the live array, which later pages keep appending to.
	 */
	public JSONArray getSavedResults() {
		return savedSearchResults;
	}
}
