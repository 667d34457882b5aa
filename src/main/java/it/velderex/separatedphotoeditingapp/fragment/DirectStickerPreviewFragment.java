/*
 * Shows one sticker category from the shop: it fetches the category's details over the network,
 * fills the banner, title and price views, caches the sticker rows in a local content provider,
 * and lists them in a three-column grid fed by a CursorLoader. The network callback in loadData
 * sets shared fields (vPrice, stickerCategory, listStickers, isBought,
 * unlockThisFrameAfterWatchingAd) that the button handling reads later. The download button's
 * label decides what a click does: the download label saves the category locally, and any other
 * label asks the hosting StickerActivity to show a reward video. enableDownload and
 * enableEmergencyDownload switch the label to download from outside, so the next click saves. The
 * fragment casts its activity to StickerActivity, so it only works when hosted by one.
 */
package it.velderex.separatedphotoeditingapp.fragment;

import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.vmax.android.ads.api.VmaxAdView;

import it.velderex.separatedphotoeditingapp.VeldeRexApp;
import it.velderex.separatedphotoeditingapp.R;
import it.velderex.separatedphotoeditingapp.activity.MainActivity;
import it.velderex.separatedphotoeditingapp.activity.StickerActivity;
import it.velderex.separatedphotoeditingapp.adapter.CursorRecyclerAdapter;
import it.velderex.separatedphotoeditingapp.adapter.ShopStickerPreviewAdapter;
import it.velderex.separatedphotoeditingapp.data.ShopStickerDetail;
import it.velderex.separatedphotoeditingapp.data.Sticker;
import it.velderex.separatedphotoeditingapp.data.StickerCategory;
import it.velderex.separatedphotoeditingapp.utils.JsonHttpResponseHandler;
import it.velderex.separatedphotoeditingapp.utils.RecyclerGridSpaceDecoration;
import it.velderex.separatedphotoeditingapp.utils.RequestParams;
import it.velderex.separatedphotoeditingapp.utils.VolleyRestClientUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectStickerPreviewFragment extends DefaultFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
	public static final String TAG = "DirectStickerPreview";
	private Toolbar toolbar;
	private RecyclerView gridStickerPreview;
	private ImageView banner;
	private TextView title;
	private TextView price;
	private Button btnDownload;
	/**
	 * Category row built from the preview response and inserted into StickerCategory by
	 * downloadFinished; null when a required response field is missing, which makes
	 * downloadFinished skip all local saving.
	 */
	private ContentValues stickerCategory;
	private ProgressBar progressBarMain;
	/**
	 * Set once the background cache rewrite finishes; after that an empty loader result no longer
	 * switches the views.
	 */
	private boolean dataRefreshed;
	/**
	 * Price string from the response; "0" and "" both count as free throughout the class.
	 */
	String vPrice = "";
	private TextView credit;

	private String stcatid;
	private final String FLAG_STICKER = "2";
	/**
	 * Rows for the local Sticker table, each tagged with this stcatid, saved only when
	 * downloadFinished runs.
	 */
	private List<ContentValues> listStickers;
	/**
	 * 1 when the local Sticker table already holds a row for this category, else 0, as returned by
	 * searchForThisInCursor.
	 */
	private int isBought;

	private ShopStickerPreviewAdapter shopStickerPreviewAdapter;
	private String LocItemName = "", LocPrice = "0";
	ProgressDialog progressDialog;

	private RelativeLayout titlePriceLayout;
	private RelativeLayout titlePriceAltLayout;

	private TextView stickerText;

	/**
	 * True only when the response carries unlockedWithAds equal to 1.
	 */
	private boolean unlockThisFrameAfterWatchingAd;


	/**
	 * onCreateView reads "stcatid" back from the arguments, so the fragment must be built here or
	 * given that argument; without arguments getArguments() returns null and the read throws.
	 */
	public static DirectStickerPreviewFragment newInstance(String stcatid) {
		Bundle args = new Bundle();
		DirectStickerPreviewFragment fragment = new DirectStickerPreviewFragment();
		args.putString("stcatid", stcatid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// stcatid is needed before onActivityCreated, because the loader's selection and loadData
		// both use it.
		stcatid = getArguments().getString("stcatid");
		return inflater.inflate(R.layout.shop_sticker_preview_fragment_notoolbar, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		banner = (ImageView) view.findViewById(R.id.banner);
		title = (TextView) view.findViewById(R.id.title);
		price = (TextView) view.findViewById(R.id.price);
		credit = (TextView) view.findViewById(R.id.credit);
		btnDownload = (Button) view.findViewById(R.id.download);
		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		btnDownload.setOnClickListener(this);

		titlePriceLayout = (RelativeLayout) view.findViewById(R.id.title_price_layout);
		titlePriceAltLayout = (RelativeLayout) view.findViewById(R.id.title_price_alt_layout);
		titlePriceLayout.setVisibility(View.GONE);
		titlePriceAltLayout.setVisibility(View.GONE);

		stickerText = (TextView) view.findViewById(R.id.sticker_text_placeholder);

		progressBarMain = (ProgressBar) view.findViewById(R.id.progressMain);
		gridStickerPreview = (RecyclerView) view.findViewById(R.id.grid);

		// grid spacing related
		int spacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing_high);
		int sizeBanner = getResources().getDimensionPixelSize(R.dimen.width_topdivider_comment);
		// Changing the existing layout params before the first layout makes the banner a square
		// whose side is the width_topdivider_comment dimension.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		params.width = sizeBanner;
		params.height = sizeBanner;

		// The decoration's column count of 3 matches the GridLayoutManager span count, so spacing
		// lines up with the columns.
		gridStickerPreview.addItemDecoration(new RecyclerGridSpaceDecoration(3, spacing, true));
		gridStickerPreview.setHasFixedSize(true);

		//bind adapter
		shopStickerPreviewAdapter = new ShopStickerPreviewAdapter(getActivity(), null);
		gridStickerPreview.setAdapter(shopStickerPreviewAdapter);
		//GridLayoutManager span sizes: the header and footer view types take the full row
		GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 3);
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				if(shopStickerPreviewAdapter != null) {
					switch (shopStickerPreviewAdapter.getItemViewType(position)) {
						case CursorRecyclerAdapter.TYPE_HEADER:
						case CursorRecyclerAdapter.TYPE_FOOTER:
							return 3;
						default:
							return 1;
					}
				}
				// onDestroyView sets the adapter to null, so lookups after that fall back to one
				// cell.
				return 1;
			}
		});
		gridStickerPreview.setLayoutManager(mLayoutManager);

		// Both calls are asynchronous; loadData shows a blocking progress dialog and setMyCredit
		// runs in the background.
		loadData();

		setMyCredit();
	}

	private void setMyCredit() {
		RequestParams params = new RequestParams();
		params.put("photo", 0);
		params.put("popular", 0);
		VolleyRestClientUtils.get(getString(R.string.PATH_PROFILE), TAG, params, true, true, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					String status = response.getString("status");
					if ("000".equals(status)) {
						isActivityActive();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onJSONError(String responseString) {
				Log.d(TAG, "Failed, " + responseString);
			}

			@Override
			public void onFailure(String errMessage, int statusCode, Map<String, String> headers, byte[] responseBytes) {
				Log.d(TAG, "Failed, " + errMessage);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Loader id 0 with no args; onCreateLoader reads the stcatid field instead.
		getLoaderManager().initLoader(0, null, this);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Selects every column of the cached preview rows for this category, oldest _id first; the
		// rows come from the AsyncTask in loadData.
		return new CursorLoader(getActivity(), ShopStickerDetail.CONTENT_URI, new String[]{"*"}, "stcatid=?", new String[]{stcatid}, "shopstickerdetail._id ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// An empty result before the network refresh finishes goes the grid-to-progress direction;
		// once the refresh is done, empty results leave the views as they are, and any non-empty
		// result goes back to the grid.
		if (data.getCount() == 0) {
			if (!dataRefreshed) switchView(gridStickerPreview, progressBarMain);
		} else {
			switchView(progressBarMain, gridStickerPreview);
		}
		// Swapped on every result, including empty ones, so the grid always mirrors the current
		// cache.
		shopStickerPreviewAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Returns 1 if a stored sticker belongs to the given category, otherwise 0.
	 */
	private int searchForThisInCursor(String stickerCategoryId) {
		// initialize cursor
		Cursor toCompare = VeldeRexApp.getInstance().getContentResolver().query(Sticker.CONTENT_URI, new String[]{"categoryid"}, null, null, null);
		// Scans every categoryid in the Sticker table, a linear pass over all saved stickers; for
		// example, rows with ids 4 and 7 and an argument of "7" return 1 on the second row. The
		// cursor is closed on each return path.
		if (toCompare == null) return 0;
		if (!toCompare.moveToFirst()) {
			toCompare.close();
			return 0;
		}

		do {
			int catId = toCompare.getInt(toCompare.getColumnIndex("categoryid"));
			// Integer.valueOf throws on a non-numeric id; the caller in loadData runs inside a try
			// whose catch logs the error.
			if (catId == Integer.valueOf(stickerCategoryId)) {
				toCompare.close();
				return 1;
			}
		} while (toCompare.moveToNext());
		toCompare.close();
		return 0;
	}

	protected void loadData() {
		RequestParams params = new RequestParams();
		params.put("stcat", stcatid);

		// This dialog is dismissed at the end of onSuccess and in both error callbacks.
		final ProgressDialog dialog = showProgressDialog(null, getFormattedString(R.string.loading_s, R.string.sticker_preview));
		VolleyRestClientUtils.get(getString(R.string.PATH_SHOP_PREVIEW), TAG, params, true, false, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					Log.i(TAG, "response:" + response);
					String status = response.getString("status");
					// Only status "000" fills the views, and only while the activity is still
					// active; any other status shows the load error toast.
					if ("000".equals(status) && isActivityActive()) {
						try {
							Glide.with(getActivity()).load(response.getString("preview_image")).into(banner);

							String vDesc = response.getString("desc");
							// A non-empty desc is appended, for example title "Cats" and desc
							// "Set" give "Cats : Set".
							if (vDesc.length() > 0) {
								title.setText(response.getString("title") + " : " + vDesc);
								setTitle(response.getString("title") + " : " + vDesc);
							} else {
								title.setText(response.getString("title"));
								setTitle(response.getString("title"));
							}
							vPrice = response.getString("price");
							// Activate Price Layout
							Log.i("vPrice",""+vPrice);

							// Initial price display; the owned and ad checks below may hide or
							// swap these layouts again.
							if ((vPrice.equals("0")) || (vPrice.equals(""))) {
								titlePriceAltLayout.setVisibility(View.VISIBLE);
								price.setText("FREE");
							} else {
								titlePriceLayout.setVisibility(View.VISIBLE);
								price.setText(vPrice);
							}

							LocItemName = "";
							LocPrice = "0";

							// Ownership is decided only from local data: a category counts as
							// bought once downloadFinished has saved its stickers.
							isBought = searchForThisInCursor(stcatid);
							Log.i(TAG, "isBought:" + isBought);

							unlockThisFrameAfterWatchingAd = response.has("unlockedWithAds") && response.getInt("unlockedWithAds")==1;
							Log.i("unlock_after_ad", ""+unlockThisFrameAfterWatchingAd);

							// Owned categories hide both price layouts and disable the button, so
							// no further click is handled.
							if (isBought == 1) {
								titlePriceAltLayout.setVisibility(View.GONE);
								titlePriceLayout.setVisibility(View.GONE);

								btnDownload.setText(R.string.downloaded);
								btnDownload.setEnabled(false);
							} else {
								Log.i(TAG, "ad unlock params - " + unlockThisFrameAfterWatchingAd
										+ " " + (((StickerActivity)getActivity()).getAdState() == VmaxAdView.AdState.STATE_AD_READY)
										+ " " + vPrice  + " " + ((StickerActivity)getActivity()).getAdState());
								// The ad path needs all three conditions: the response flag, a
								// ready ad in StickerActivity, and a free price. Its label differs
								// from the download string, so a click goes to showRewardVideo
								// until enableDownload or enableEmergencyDownload changes the
								// label.
								if(unlockThisFrameAfterWatchingAd
										&& ((StickerActivity)getActivity()).getAdState() == VmaxAdView.AdState.STATE_AD_READY
										&& ((vPrice.equals("0")) || (vPrice.equals("")))){
									titlePriceAltLayout.setVisibility(View.VISIBLE);
									titlePriceLayout.setVisibility(View.GONE);
									stickerText.setText(R.string.watch_ad_before_sticker);
									btnDownload.setText(R.string.get_free_after_watching_ad);
								} else {
									titlePriceAltLayout.setVisibility(View.GONE);
									titlePriceLayout.setVisibility(View.VISIBLE);
									if ((vPrice.equals("0")) || (vPrice.equals(""))) {
										btnDownload.setText(R.string.download);
									} else {
										btnDownload.setText(R.string.purchase);
									}
									btnDownload.setEnabled(true);
								}
							}

							try {
								stickerCategory = new ContentValues();
								stickerCategory.put("_id", response.getString("itemid"));
								Log.i(TAG, "categoryId:" + response.getString("itemid"));
								stickerCategory.put("name", response.getString("title"));
								stickerCategory.put("price", response.getString("price"));
								stickerCategory.put("image", response.getString("image"));
								// Reads the highest sorting value so the new category gets one
								// more, for example highest 5 gives 6, placing it first in a
								// "sorting DESC" order; with no rows, no sorting key is put.
								Cursor cursor = VeldeRexApp.getInstance().getContentResolver().query(StickerCategory.CONTENT_URI, new String[]{"sorting"}, null, null, "sorting DESC LIMIT 1");
								if (cursor != null && cursor.moveToFirst()) {
									int sorting = cursor.getInt(cursor.getColumnIndex("sorting"));
									Log.i(TAG, "sorting:" + sorting);
									stickerCategory.put("sorting", sorting + 1);
								}
								cursor.close();
							} catch (JSONException e) {
								Log.i(TAG, "JSONException:" + e.getMessage());
								stickerCategory = null;
							}

							// getJSONArray throws when "item" is missing, and the catch below only
							// logs it, so no toast appears in that case.
							final JSONArray stickers = response.getJSONArray("item");
							if (stickers != null && stickers.length() > 0) {
								// Each sticker maps to _id from itemid, categoryid from stcatid,
								// file, and name from title, matching the columns read by
								// searchForThisInCursor.
								listStickers = new ArrayList<ContentValues>();
								for (int index = 0; index < stickers.length(); index++) {
									JSONObject objSticker = (JSONObject) stickers.get(index);
									ContentValues valSticker = new ContentValues();
									valSticker.put("_id", objSticker.getString("itemid"));
									valSticker.put("categoryid", stcatid);
									valSticker.put("file", objSticker.getString("file"));
									valSticker.put("name", objSticker.getString("title"));
									listStickers.add(valSticker);
								}

								// The cache rewrite runs off the main thread. The preview rows are
								// built by ShopStickerDetail.fromJSONArray, separately from
								// listStickers.
								new AsyncTask<Void, Void, Void>() {
									@Override
									protected Void doInBackground(Void... params) {
										final List<ContentValues> listStickerPreview = ShopStickerDetail.fromJSONArray(stickers, stcatid, vPrice);
										if (listStickerPreview.size() > 0) {
											try {
												ContentResolver cr = VeldeRexApp.getInstance().getContentResolver();
												// Deleting this category's rows first keeps repeated
												// visits from stacking duplicate preview rows before
												// the batch insert.
												cr.delete(ShopStickerDetail.CONTENT_URI, "stcatid=?", new String[]{stcatid});

												ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
												for (int i = 0; i < listStickerPreview.size(); i++) {
													operations.add(ContentProviderOperation.newInsert(ShopStickerDetail.CONTENT_URI).withValues(listStickerPreview.get(i)).build());
												}
												cr.applyBatch("it.velderex.separatedphotoeditingapp.contentprovider", operations);
											} catch (RemoteException e) {
												Log.e(TAG, "RemoteException:" + e.getMessage());
											} catch (OperationApplicationException e) {
												Log.e(TAG, "OperationApplicationException:" + e.getMessage());
											} catch (Exception e) {
												Log.e(TAG, "Exception:" + e.getMessage());
											}
										}
										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										// Runs on the main thread after doInBackground, whether
										// the insert succeeded, failed, or had nothing to insert.
										dataRefreshed = true;
										VeldeRexApp.getInstance().setRefreshed(DirectStickerPreviewFragment.this.getClass().getName());
									}
								}.execute();
							} else {
								showToast(getFormattedString(R.string.err_load_s, R.string.sticker_preview), Toast.LENGTH_SHORT);
							}
						} catch (Exception e) {
							Log.e(TAG, "Exception:" + e.getMessage());
						}
					} else {
						showToast(getFormattedString(R.string.err_load_s, R.string.sticker_preview), Toast.LENGTH_SHORT);
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception:" + e.getMessage());
					showToast(getFormattedString(R.string.err_load_s, R.string.sticker_preview), Toast.LENGTH_SHORT);
				}
				// Reached after every path through onSuccess, since both inner and outer
				// exceptions are caught above.
				dismissProgressDialog(dialog);
			}

			@Override
			public void onJSONError(String responseString) {
				dismissProgressDialog(dialog);
				showToast(getFormattedString(R.string.err_load_s, R.string.sticker_preview), Toast.LENGTH_SHORT);
			}

			@Override
			public void onFailure(String errMessage, int statusCode, Map<String, String> headers, byte[] responseBytes) {
				dismissProgressDialog(dialog);
				showToast(getFormattedString(R.string.err_load_s, R.string.sticker_preview), Toast.LENGTH_SHORT);
			}
		});
	}

	/**
	 * Public hook for the host: it sets the after-ad text and the download label, so the next
	 * click calls downloadFinished.
	 */
	public void enableDownload(){
		Log.i("enabling_download", "lul");
		stickerText.setText(R.string.watch_ad_after_sticker);
		changeButtonTextToDL();
	}

	/**
	 * Shows the paid-price layout instead of the free one and sets the download label, so the next
	 * click saves directly without showing an ad.
	 */
	public void enableEmergencyDownload(){
		titlePriceAltLayout.setVisibility(View.GONE);
		titlePriceLayout.setVisibility(View.VISIBLE);
		changeButtonTextToDL();
	}

	public void changeButtonTextToDL(){
		btnDownload.setText(R.string.download);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels pending requests tagged with TAG, which covers those started by loadData and
		// setMyCredit.
		VolleyRestClientUtils.cancelAllRequest(TAG);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the pool and dropping the references releases views once the view is gone; the
		// span lookup's null check covers later calls.
		gridStickerPreview.getRecycledViewPool().clear();
		shopStickerPreviewAdapter = null;
		gridStickerPreview = null;
	}

	/**
	 * The parameter shadows the isBought field; only true triggers a credit refresh. The button is
	 * disabled first so a second tap cannot insert the rows twice.
	 */
	private void downloadFinished(boolean isBought) {
		btnDownload.setText(R.string.downloaded);
		btnDownload.setEnabled(false);

		dismissProgressDialog(progressDialog);
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(R.string.downloaded).setMessage(getFormattedString(R.string.s_added_to_collections, R.string.stickers)).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			// OK hands control back to StickerActivity, which leaves this preview.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((StickerActivity) getActivity()).returnToOriginFrag();
			}
		}).create();
		adb.show();
		if (isBought) setMyCredit();

		// Saving the category and its stickers here is what makes searchForThisInCursor return 1
		// on the next visit. It is skipped when the response lacked fields or had no stickers.
		if (stickerCategory != null && listStickers != null && listStickers.size() > 0) {
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			try {
				// insert to local database
				ContentResolver cr = VeldeRexApp.getInstance().getContentResolver();
				// The category row is inserted on its own before the sticker batch, so a failing
				// batch can leave the category saved without stickers.
				cr.insert(StickerCategory.CONTENT_URI, stickerCategory);
				Log.i(TAG, "categorySaved" + stickerCategory.get("name") + ", sorting:" + stickerCategory.get("sorting"));
				for (int index = 0; index < listStickers.size(); index++) {
					operations.add(ContentProviderOperation.newInsert(Sticker.CONTENT_URI).withValues(listStickers.get(index)).build());
				}
				Log.i(TAG, "listStickers saved:" + listStickers.size());
				cr.applyBatch("it.velderex.separatedphotoeditingapp.contentprovider", operations);
			} catch (RemoteException e) {
				Log.e(TAG, "RemoteException:" + e.getMessage());
			} catch (OperationApplicationException e) {
				Log.e(TAG, "OperationApplicationException:" + e.getMessage());
			} catch (Exception e) {
				Log.e(TAG, "OperationApplicationException:" + e.getMessage());
			} finally {
				// Runs whether the inserts succeed or throw.
				operations.clear();
			}
		}
	}

	private void doBuy() {
		try {
			JSONObject properties = new JSONObject();
			properties.put("Mixcredit Category", "Sticker");
			properties.put("Item ID", stcatid);
			properties.put("MixCredit Spent", vPrice);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		RequestParams params = new RequestParams();
		params.put("stcat", stcatid);
		progressDialog = showProgressDialog(null, getFormattedString(R.string.downloading_s, R.string.stickers));
		VolleyRestClientUtils.post(getString(R.string.PATH_SHOP_BUY_ITEM), params, true, true, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				Log.i(TAG, "response:" + response);
				try {
					String status = response.getString("status");
					if ("000".equals(status) || "013".equals(status)) {
						downloadFinished(true);

					} else if ("003".equals(status)) {
						dismissProgressDialog(progressDialog);
						showToast(getString(R.string.itemnotfound), Toast.LENGTH_SHORT);
					}
					else if ("012".equals(status)) {
						dismissProgressDialog(progressDialog);
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(getString(R.string.request_topup))
								.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(getActivity(), MainActivity.class).putExtra("isTopUp", true));
										getActivity().finish();
									}
								})
								.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
								.show();
					} else buyItemFailed();

					Cursor cursor = getActivity().getContentResolver().query(StickerCategory.CONTENT_URI, StickerCategory.COLUMNS, null, null, "sorting DESC");
					Log.i("cursor_count", "" + cursor.getCount());
					cursor.close();
				} catch (Exception e) {
					Log.d(TAG, "Exception:" + e.getMessage());
					buyItemFailed();
				}
			}

			@Override
			public void onJSONError(String responseString) {
				Log.d(TAG, "onJSONError:" + responseString);
				buyItemFailed();
			}

			@Override
			public void onFailure(String errMessage, int statusCode, Map<String, String> headers, byte[] responseBytes) {
				Log.d(TAG, "Failed code : " + statusCode + ", error : " + errMessage);
				buyItemFailed();
			}
		});
	}

	private void buyItemFailed() {
		dismissProgressDialog(progressDialog);
		showToast(getFormattedString(R.string.err_load_s, R.string.stickers), Toast.LENGTH_SHORT);
	}

	@Override
	public void onClick(View view) {
		if (view == btnDownload) {
			// The label is the state here: only the download label saves without a server call;
			// every other label starts the reward video in StickerActivity.
			if (btnDownload.getText().equals(getString(R.string.download))) {
				downloadFinished(false);
			} else {
				((StickerActivity)getActivity()).showRewardVideo();
			}
		}
	}

}
