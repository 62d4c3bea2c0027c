/*
 * Shows a strip of photo stories with the selected story's details below it. preRemoteData
 * collects photo items from the application's cached home or city list, or the one searched item,
 * into latestList. It fetches the ad banner on a background task and then builds the portrait
 * screen through initProtraitLayout. Tapping a thumbnail moves currentPosition, repaints the page
 * dots and reloads the details through updateContentUI. That method fetches the big image,
 * animates a loading text on a Timer and converts the body HTML away from the UI thread. Both
 * orientation layouts are inflated once and swapped on configuration changes.
 */
package com.veltaria.android.cnngo;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltaria.android.cnngo.bean.ADItem;
import com.veltaria.android.cnngo.bean.CityItem;
import com.veltaria.android.cnngo.bean.InlineItem;
import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.exceptiion.BusinessException;
import com.veltaria.android.cnngo.service.ADservice;
import com.veltaria.android.cnngo.service.CnngoService;
import com.veltaria.android.cnngo.service.ImageCache;
import com.veltaria.android.cnngo.service.ImageService;
import com.veltaria.android.cnngo.utils.AsyncServerTask;
import com.veltaria.android.cnngo.utils.AsyncSilentTask;
import com.veltaria.android.cnngo.utils.DateUtils;
import com.veltaria.android.cnngo.utils.FileUtils;
import com.veltaria.android.cnngo.utils.ImageGetterUtils;
import com.veltaria.android.cnngo.utils.MD5Utils;
import com.veltaria.android.cnngo.utils.PagePointUtils;
import com.veltaria.android.cnngo.utils.TextUtils;
import com.veltaria.android.cnngo.view.BaseGalleryView;
import com.veltaria.android.cnngo.view.HorizontalListView;
import com.veltaria.android.cnngo.view.ShareListView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

/**
 * Gallery details activity.
 * 
 */

public class GalleryActivity extends BaseGalleryActivity implements
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

	/**
	 * Index into latestList of the story shown. It is set by the loading task, by taps and by
	 * landscape selection.
	 */
	private int currentPosition = 0;
	/**
	 * Number of page dots, taken from imageViews once the portrait layout is built.
	 * updatePagePointUI loops up to it.
	 */
	private int length = 0;
	private boolean isProtrait = true;
	private boolean landscapeFlag = false;
	private View landscape;
	private View protrait;
	private HorizontalListView listView;
	private RelativeLayout headerLL;
	private BaseGalleryView landscapeGallery;
	private ImageView mainIV;
	private TextView landscapeTextView;
	private TextView mainView;
	private TextView titleView;
	private TextView subheadView;
	private TextView author_timeView;
	private TextView bodyFrontView;
	private TextView bodyAfterView;
	private ImageView shareIV;
	private ImageView bannerIV;
	private ImageView[] imageViews;
	
	/** AD details item */
	private ADItem adItem;
	/** City details item */
	private CityItem cityItem;
	/** AD banner for article detail */
	private Bitmap bitmap;
	/**
	 * Every Timer made by updateContentUI is kept here so onDestroy can cancel them all, including
	 * ones still animating.
	 */
	private ArrayList<Timer> timers = new ArrayList<Timer>();

	private final static String LOADING = "Loading...";
	private final static String START = "<p><!-- INLINE:";
	/**
	 * START, an inline id and END form a regex. Each "(?s).*?" lazily matches any width or height
	 * text, newlines included. For example, "<p><!-- INLINE:12;w=300;h=200--></p>" is replaced by
	 * MSTART, the image path and MEND, giving a centered img tag.
	 */
	private final static String END = ";w=(?s).*?;h=(?s).*?--></p>";
	private final static String MSTART = "<p align=\"center\"><img src=\"";
	private final static String MEND = "\"/></p>";

	@Override
	protected void onDestroy() {
		for (Timer t : timers) {
			t.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutViewFlag = !layoutViewFlag;
		// Both layouts are inflated once and kept, so orientation changes reattach the same view
		// trees with their contents and listeners.
		protrait = getLayoutInflater().inflate(R.layout.gallery_portrait_new, null);
		landscape = getLayoutInflater().inflate(R.layout.gallery_landscape, null);
		layoutView = protrait;
		super.onCreate(savedInstanceState);
        preHeader(false, false, null, null, true);
	}

	/**
	 * Initialize the protrait layout
	 */
	public void initProtraitLayout() {
		// The dot count follows the list size. The field length is then set from the array
		// actually returned.
		int length = latestList.size();
		listView = (HorizontalListView) findViewById(R.id.listview);
		mainIV = (ImageView) findViewById(R.id.gallery_protrait_switcher);
		mainView = (TextView) findViewById(R.id.gallery_protrait_switcher_text);
		shareIV = (ImageView) findViewById(R.id.share_btn);
		listView.setAdapter(imageAdapter);
		listView.setOnItemClickListener(this);
		shareIV.setOnClickListener(this);
		imageViews = new PagePointUtils().getGallerArray(this, length);
		this.length = imageViews.length;
		titleView = (TextView) findViewById(R.id.article_title);
		subheadView = (TextView) findViewById(R.id.article_subhead);
		author_timeView = (TextView) findViewById(R.id.article_author_time);
		bodyFrontView = (TextView) findViewById(R.id.content_body_front);
		bodyAfterView = (TextView) findViewById(R.id.content_body_after);
		bannerIV = (ImageView) findViewById(R.id.banner);
		// Runs after the loading task, so currentPosition already points at the story that was
		// passed in.
		updatePagePointUI(currentPosition);
		updateContentUI(currentPosition);
		bannerIV.setOnClickListener(this);
	}

	@Override
	protected View bindListItemView(int position, View convertView,
			ViewGroup parent) {
		final Item item = latestList.get(position);
		// In portrait a recycled row is rebound to this item. In landscape the image is bound only
		// when a new row is inflated, and a recycled row is returned as it is.
		if (isProtrait) {
			// A new row view is inflated only when none is recycled. Its image is set again for
			// this item either way, and so is the overlay below.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item, parent,
						false);
			}
			final ImageView imageView = (ImageView) convertView
					.findViewById(R.id.imageview);
			// A stored image is shown at once. Otherwise a placeholder shows while the download
			// runs, and the result is cached under the MD5 of sPath.
			if (ImageService.isImageExists(item.sPath)) {
				imageView.setImageBitmap(ImageService.getShowBitmap(item,
						false));
			} else {
				imageView.setImageResource(R.drawable.ic_loading);
				// Start a new thread for download the image
				new AsyncServerTask(this) {
					@Override
					protected void doSuccess(Object result) {
						Bitmap bm = (Bitmap) result;
						if (bm != null) {
							imageView.setImageBitmap(bm);
							ImageCache.getInstance().putImageToCache(
									MD5Utils.md5(item.sPath), bm);
						} else {
							imageView
									.setBackgroundResource(R.drawable.loading_hero);
						}
					}

					@Override
					protected Object doSeverRequest(Object... params)
							throws BusinessException {
						byte[] data = CnngoService.getInstance()
								.downloadImage(item.sPath);
						return BitmapFactory.decodeByteArray(data,
								0, data.length);
					}
				}.execute();
			}
			// Only the current row has its overlay view hidden. onItemClick calls
			// notifyDataSetChanged so the overlay moves with the selection.
			if (currentPosition == position) {
				convertView.findViewById(R.id.view).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.view).setVisibility(View.VISIBLE);
			}
		} else {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.gallery_landscape_item, parent, false);
				final ImageView imageView = (ImageView) convertView
						.findViewById(R.id.gallery_landscape_image);
				if (item.bPath != null) {
					if (ImageService.isImageExists(item.bPath)) {
						imageView.setImageBitmap(ImageService.getShowBitmap(
								item, true));
					} else {
						imageView.setImageResource(R.drawable.ic_loading_3x2);
						// Start a new thread for download the image
						new AsyncServerTask(this) {
							@Override
							protected void doSuccess(Object result) {
								Bitmap bm = (Bitmap) result;
								if (bm != null) {
									imageView.setImageBitmap(bm);
									ImageCache.getInstance().putImageToCache(
											MD5Utils.md5(item.bPath), bm);
								} else {
									imageView
											.setBackgroundResource(R.drawable.loading_hero);
								}
							}

							@Override
							protected Object doSeverRequest(Object... params)
									throws BusinessException {
								byte[] data = CnngoService.getInstance()
										.downloadImage(item.bPath);
								return BitmapFactory.decodeByteArray(
										data, 0, data.length);
							}
						}.execute();
					}
				}
			}
		}
		return convertView;
	}

	@Override
	protected int getMainLayoutId() {
		return R.layout.gallery_portrait_new;
	}

	@Override
	protected void preLocalData() {
	}
	
	@Override
	protected void preRemoteData() {
		// Any earlier list is cleared so a reload does not append duplicates.
		if (latestList == null) {
			latestList = new ArrayList<Item>();
		} else {
			latestList.clear();
		}
		// read the type and the selected item passed in
		Intent intent = getIntent();
		final String type = intent.getStringExtra(Constants.KEY_TYPE);
		final Item mItem = (Item) intent.getSerializableExtra(Constants.KEY_ITEM);
		cityItem = (CityItem) intent.getSerializableExtra(Constants.CITY_ITEM);
		ArrayList<Item> list = null;
		// For home, a photo homeItem goes straight into latestList as the lead item, so the loop's
		// counter starts at 1. For city, the photo cityItem is put at the front of the scanned
		// list instead.
		if (type.equals(Constants.HOME)) {
			if (cnngoApplication.homeItem.type
					.equals(Constants.PHOTO)) {
				latestList.add(cnngoApplication.homeItem);
			}
			list = cnngoApplication.homeLatestList;
		} else if (type.equals(Constants.CITY)) {
			list = new ArrayList<Item>();
			if (cnngoApplication.cityItem.type
					.equals(Constants.PHOTO)) {
				list.add(cnngoApplication.cityItem);
			}
			list.addAll(cnngoApplication.cityLatestList);
		} else if (type.equals(Constants.SEARCH)) {
			list = new ArrayList<Item>();
			list.add(mItem);
		}

		initLoadingDialog();
		final LinearLayout portrait_contentLL = (LinearLayout) findViewById(R.id.portrait_content);
		// The portrait content stays hidden behind the loading dialog until the task has built the
		// layout.
		portrait_contentLL.setVisibility(View.INVISIBLE);
		// Start a new Thread for receive the latest pictures
		new AsyncServerTask(this) {
			@Override
			protected void doSuccess(Object result) {
				initProtraitLayout();
				loadingDialog.hide();
				portrait_contentLL.setVisibility(View.VISIBLE);
			}

			@Override
			protected Object doSeverRequest(Object... params) {
				
				if(adItem == null){
					String url = null;
					// Without a city item the home ad URL is used. Otherwise the URL is chosen for
					// that city.
					if (cityItem == null) {
						url = ADservice.getHomeADURL(false);
					} else {
						url = ADservice.getSuitableADURL(false, cityItem, null);
					}
					try {
						adItem = CnngoService.getInstance().fetchAD(url);
					} catch (Exception e) {
						// The banner is optional, so the gallery is still built without an ad.
					}
				}
				// The second ad image, when the ad carries at least two, is the banner. The ad is
				// fetched only while adItem is null, so it is reused on later loads.
				if (adItem != null && adItem.ad_images != null && adItem.ad_images.size() > 1) {
					byte[] data = CnngoService.getInstance().downloadImage(adItem.ad_images.get(1).path);
					if (data != null) {
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				}
				int i = latestList.size();
				// params[0] is the list passed to execute(). Only gallery items are kept, and i
				// counts them after the lead photo already in latestList. For [article, photo A,
				// photo B(selected)], latestList gets A and B, and currentPosition becomes 1.
				ArrayList<Item> list = (ArrayList<Item>) params[0];
				for (Item item : list) {
					if (item.type.trim().equals(Constants.PHOTO)) {
						latestList.add(item);
						if (item.nid == mItem.nid) {
							currentPosition = i;
						}
						i++;
					}
				}
				return null;
			}
		}.execute(list);

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Landscape selection also moves currentPosition, so share and a later portrait tap use
		// the story now shown. The caption shows the item's attrib.
		currentPosition = position;
		if (!isProtrait) {
			if (landscapeTextView == null) {
				landscapeTextView = (TextView) findViewById(R.id.landscape_text);
			}
			landscapeTextView.setText(latestList.get(position).attrib);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	private void updatePagePointUI(int position) {
		// With length 3 and position 1, the dots become gray, white, gray.
		for (int i = 0; i < length; i++) {
			if (i != position) {
				imageViews[i].setBackgroundResource(R.drawable.gray_point);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.white_point);
			}
		}
	}

	private void updateContentUI(int position) {
		final Item item = latestList.get(position);
		if (item != null) {
			StringBuffer author = new StringBuffer();
			String time = DateUtils.getArticleDate(item.created);
			// With an author the line reads "By name - date"; without one it is just the date.
			if (StringUtils.isNotBlank(item.author)) {
				author.append("By ").append(item.author).append(" - ")
						.append(time);
			} else {
				author.append(time);
			}
			mainView.setText(item.attrib);
			titleView.setText(item.title);
			subheadView.setText(item.subHead);
			author_timeView.setText(Html.fromHtml(author.toString()));
			// A gallery story's big images are its photos': the first one stands for it.
			final String bPath = item.bPath != null ? item.bPath : item.galleryItem.get(0).bPath;
			if (ImageService.isImageExists(bPath)) {
				mainIV.setImageBitmap(ImageService.getShowGalleryItemBigBitmap(bPath));
			} else {
				mainIV.setImageResource(R.drawable.ic_loading_3x2);
				// Start a new thread for download the image
				new AsyncServerTask(this) {
					@Override
					protected void doSuccess(Object result) {
						Bitmap bm = (Bitmap) result;
						if (bm != null) {
							mainIV.setImageBitmap(bm);
							String localPath = FileUtils.getInstance()
									.getSavePath(bPath);
							ImageCache.getInstance()
									.putImageToCache(localPath, bm);
						} else {
							mainIV.setBackgroundResource(R.drawable.loading_hero);
						}
					}

					@Override
					protected Object doSeverRequest(Object... params)
							throws BusinessException {
						byte[] data = CnngoService.getInstance().downloadImage(
								bPath);
						return BitmapFactory.decodeByteArray(data, 0,
								data.length);
					}
				}.execute();
			}

			// The banner stays hidden until the body text arrives, so it does not appear above a
			// loading message.
			bannerIV.setVisibility(View.GONE);

			// article loading
			final Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				// Cycles the text through loading_one, loading_two and loading_three. After the
				// third, i is reset to 0 and then incremented, so the next tick shows loading_one
				// again.
				private int i = 1;
				public void run() {
					runOnUiThread(new Runnable() {
						public void run() {
							// A tick queued before the body came in leaves the body alone.
							if (bodyFrontView.getMovementMethod() != null) {
								return;
							}
							if (i == 1) {
								bodyFrontView.setText(R.string.loading_one);
							} else if (i == 2) {
								bodyFrontView.setText(R.string.loading_two);
							} else if (i == 3) {
								bodyFrontView.setText(R.string.loading_three);
								i = 0;
							}
							i++;
						}
					});
				}
			};
			// second parameter is delay time, 1000 means 1 second
			// third parameter is repeat time,500 means .5 second
			timers.add(timer);
			timer.schedule(task, 1000, 500);

			// Article text with inline images converted to spanned format 
			new AsyncSilentTask(this) {
				@Override
				protected void doSuccess(Object result) {
					if (timer != null) {
						// Stops the ticks; one already queued finds the movement method set below.
						timer.cancel();
					}
					// The result always holds two parts, the text before and the text after the
					// split made by parserArticleText.
					ArrayList<Spanned> spanns = (ArrayList<Spanned>) result;
					bodyFrontView.setText(spanns.get(0));
					// Setting a movement method makes links clickable. It also signals to any
					// pending timer tick that the body is in place.
					bodyFrontView.setMovementMethod(LinkMovementMethod.getInstance());
					bodyAfterView.setText(spanns.get(1));
					bodyAfterView.setMovementMethod(LinkMovementMethod.getInstance());
					bannerIV.setVisibility(View.VISIBLE);
				}

				@Override
				protected Object doSilentRequest(Object... params) {
					// The getter supplies drawables for the img tags that the inline replacement
					// below puts in.
					ImageGetterUtils imgGetter = new ImageGetterUtils();
					ArrayList<Spanned> spanns = new ArrayList<Spanned>();
					String news = item.body;
					// Each inline image marker in the body is swapped for an img tag pointing at
					// that item's path before the HTML is parsed.
					for (InlineItem inlineItem : item.inlineItemList) {
						StringBuffer sb = new StringBuffer();
						sb.append(START).append(inlineItem.fid).append(END);
						StringBuffer msb = new StringBuffer();
						msb.append(MSTART).append(inlineItem.path).append(MEND);
						news = news.replaceAll(sb.toString(), msb.toString());
					}
					String[] texts = TextUtils.parserArticleText(news);
					Spanned spanned1 = Html.fromHtml(texts[0].trim(), imgGetter,
							null);
					Spanned spanned2 = Html.fromHtml(texts[1].trim(), imgGetter,
							null);
					spanns.add(spanned1);
					spanns.add(spanned2);
					return spanns;
				}
			}.execute();
			
			// The banner bitmap is set now, but the view stays hidden until doSuccess above makes
			// it visible.
			if (bitmap != null) {
				bannerIV.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// In portrait a tap selects the story and refreshes dots, details and row overlays. In
		// landscape it toggles the header and caption instead.
		if (isProtrait) {
			currentPosition = position;
			listView.setSelection(position);
			updatePagePointUI(position);
			updateContentUI(position);
			imageAdapter.notifyDataSetChanged();
		} else {
			if (headerLL.isShown()) {
				headerLL.setVisibility(View.GONE);
			} else {
				headerLL.setVisibility(View.VISIBLE);
			}
			if (landscapeTextView.isShown()) {
				landscapeTextView.setVisibility(View.GONE);
			} else {
				landscapeTextView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isProtrait = false;
			setContentView(landscape);
			// The landscape tree is kept, so its views are found and wired only on the first
			// switch. Later switches reattach it with the selection it last had.
			if (!landscapeFlag) {
				preHeader(false, false, null, null, true);
				landscapeGallery = (BaseGalleryView) findViewById(R.id.gallery_landscape);
				shareIV = (ImageView) findViewById(R.id.share_btn);
				landscapeGallery.setAdapter(imageAdapter);
				landscapeGallery.setOnItemClickListener(this);
				landscapeGallery.setOnItemSelectedListener(this);
				shareIV.setOnClickListener(this);
				landscapeTextView = (TextView) findViewById(R.id.landscape_text);
				headerLL = (RelativeLayout) findViewById(R.id.header);
				headerLL.bringToFront();
		        headerLL.setBackgroundResource(R.drawable.focus_bg);
				landscapeGallery.setSelection(currentPosition);
				Item item = latestList.get(currentPosition);
				// The caption starts with the title. Selecting another item replaces it with that
				// item's attrib.
				landscapeTextView.setText(item.title);

				landscapeFlag = true;
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			isProtrait = true;
			// The kept portrait tree is reattached, so the fields found in initProtraitLayout
			// still point at live views.
			setContentView(protrait);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_btn:
			// Shares the story at currentPosition, which both orientations keep current.
			new ShareListView(this, latestList.get(currentPosition),
					loadingDialog).createAlertDialog().show();
			break;
		case R.id.banner:
			// Opens the full ad with the fetched ad item and the city item, which is null outside
			// city screens.
			Intent intent = new Intent(this,ADExpandedActivity.class);
			intent.putExtra(Constants.KEY_AD, adItem);
			intent.putExtra(Constants.CITY_ITEM, cityItem);
			startActivity(intent);
			break;
		}
	}
}
