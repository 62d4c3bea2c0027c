/*
 * Shows a set of stories, articles and photo galleries, as horizontally swipeable pages in a
 * ViewFlipper, starting at the story that was opened. preRemoteData builds the story list from the
 * intent's source, and a background task posts one ADD_VIEW message per story to the main-thread
 * handler, which inflates that page. After that the task posts INIT_PAGE_POINT, which builds the
 * page dots and shows the starting page. Each fling changes index and calls updateContentUI, which
 * refreshes the dots, records a page view, sets up the gallery thumbnail strip on its first visit
 * and fetches an ad banner. Gallery pages switch to a separate landscape layout on rotation, and
 * the loading-text timers collected in timers are cancelled in onDestroy.
 */
package com.veltaria.android.cnngo;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.veltaria.android.cnngo.bean.ADItem;
import com.veltaria.android.cnngo.bean.CityItem;
import com.veltaria.android.cnngo.bean.GalleryItem;
import com.veltaria.android.cnngo.bean.InlineItem;
import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.exceptiion.BusinessException;
import com.veltaria.android.cnngo.service.ADservice;
import com.veltaria.android.cnngo.service.TallavexService;
import com.veltaria.android.cnngo.service.CnngoService;
import com.veltaria.android.cnngo.service.ImageService;
import com.veltaria.android.cnngo.utils.AsyncServerTask;
import com.veltaria.android.cnngo.utils.AsyncSilentTask;
import com.veltaria.android.cnngo.utils.DateUtils;
import com.veltaria.android.cnngo.utils.ImageGetterUtils;
import com.veltaria.android.cnngo.utils.PagePointUtils;
import com.veltaria.android.cnngo.utils.TextUtils;
import com.veltaria.android.cnngo.view.ArticleScrollView;
import com.veltaria.android.cnngo.view.BaseGalleryView;
import com.veltaria.android.cnngo.view.GalleryItemView;
import com.veltaria.android.cnngo.view.HorizontalListView;
import com.veltaria.android.cnngo.view.ShareListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

public class StoriesActivity extends BaseActivity implements
		GestureDetector.OnGestureListener, AdapterView.OnItemSelectedListener,
		View.OnTouchListener, AdapterView.OnItemClickListener {
	/**
	 * START, the inline id and END form the regex for an inline-image placeholder; for fid 42 it
	 * matches "<p><!-- INLINE:42;w=300;h=200--></p>". The ";w=" right after the id keeps fid 4
	 * from matching that text.
	 */
	private static final String START = "<p><!-- INLINE:";
	private static final String END = ";w=(?s).*?;h=(?s).*?--></p>";
	/**
	 * MSTART, an image path and MEND form the centered img paragraph that replaces each matched
	 * placeholder before the body is turned into Spanned text.
	 */
	private static final String MSTART = "<p align=\"center\"><img src=\"";
	private static final String MEND = "\"/></p>";
	/**
	 * These are horizontal fling distances in pixels, start x minus end x: beyond 150 moves to the
	 * next page, below -150 moves to the previous one, and exactly ±150 does nothing.
	 */
	private static final int TORIGHT = 150;
	private static final int TOLEFT = -150;
	/**
	 * These are message codes for handler: ADD_VIEW builds one page, and INIT_PAGE_POINT draws the
	 * dots once the pages exist.
	 */
	private static final int ADD_VIEW = 1;
	private static final int INIT_PAGE_POINT = 0;
	private ViewFlipper viewFlipper;
	private LinearLayout pagePointLL;
	/**
	 * These are the page-dot images. Their count becomes pageSize, the upper bound for forward
	 * flings.
	 */
	private ImageView[] imageViews;
	private GestureDetector gestureDetector;
	/**
	 * This is the position of the shown page in itemList and in the flipper's children; the two
	 * line up because pages are added in list order.
	 */
	private int index;
	private int pageSize;
	private View protraitView;
	private String type;
	private String section;
	/**
	 * This holds the views of each gallery page, keyed by story nid, so updateContentUI can find a
	 * page's thumbnail strip and main image; a duplicate nid replaces the earlier entry.
	 */
	private HashMap<Integer, GalleryItemView> GalleryItemViews;
	/**
	 * This holds the top and bottom of the current gallery's thumbnail strip, which onFling uses
	 * to ignore swipes that start on the strip.
	 */
	private int[] yCoordinates;
	private ArrayList<Item> itemList;
	/**
	 * The handler is created on the main thread, so page views built from the background loop's
	 * messages are inflated and added on the UI thread, in the order they were posted.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == INIT_PAGE_POINT) {
				// One dot is made per story, then the starting page's dots, analytics and ad are
				// set up through updateContentUI.
				imageViews = new PagePointUtils().getGallerArray(
						StoriesActivity.this, itemList.size());
				pageSize = imageViews.length;
				pagePointLL.setVisibility(View.VISIBLE);
				updateContentUI(index);
			} else if (what == ADD_VIEW) {
				// A story whose type is neither "article" nor "gallery" gets no page.
				Item item = (Item) msg.getData().getSerializable("key_item");
				if (item.type.equals("article")) {
					addArticleView(item);
				} else if (item.type.equals("gallery")) {
					addGalleryView(item);
				}
			}
		}
	};
	/**
	 * These are the banner views of the pages, keyed by story nid; updateContentUI fills the one
	 * for the shown story once its ad image arrives.
	 */
	private HashMap<Integer, ImageView> bannerIVs;
	private CityItem cityItem;
	private ADItem adItem;
	private View landscapeView;
	private RelativeLayout headerLL;
	/**
	 * landscapeFlag records that the landscape layout has been wired once, while landscapeMode
	 * tells onFling whether the landscape gallery is on screen and swipes must be left to it.
	 */
	private boolean landscapeFlag = false;
	private boolean landscapeMode = false;
	private TextView landscapeTextView;
	private ImageView landscapeShareIV;
	private BaseGalleryView landscapeGallery;
	/**
	 * This is the selected gallery image; it is shared by every portrait thumbnail strip and the
	 * landscape gallery, so rotation keeps the same image selected.
	 */
	private int currentPosition;
	/**
	 * Every loading-text timer created by the page builders is kept here so onDestroy can cancel
	 * those still running.
	 */
	private ArrayList<Timer> timers = new ArrayList<Timer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both layouts are inflated once and kept, so onConfigurationChanged swaps between the
		// same view trees and the portrait pages survive a trip to landscape. layoutView is set
		// before super.onCreate runs.
		layoutViewFlag = !layoutViewFlag;
		protraitView = getLayoutInflater().inflate(R.layout.article_new, null);
		landscapeView = getLayoutInflater()
				.inflate(R.layout.gallery_landscape, null);
		layoutView = protraitView;
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void preLocalData() {
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		pagePointLL = (LinearLayout) findViewById(R.id.page_ll);
		// The activity is the gesture listener, and viewFlipper and the article scroll views pass
		// their touches to this detector so onFling can switch pages.
		gestureDetector = new GestureDetector(this);
		viewFlipper.setLongClickable(true);
		viewFlipper.setOnTouchListener(this);
		preHeader(false, false, null, null, true);
		initLoadingDialog();
		GalleryItemViews = new HashMap<Integer, GalleryItemView>();
		yCoordinates = new int[2];
		bannerIVs = new HashMap<Integer, ImageView>();
	}

	@Override
	protected void preRemoteData() {
		// This reads the source ("home", "city" or "search"), the story that was tapped, the city
		// and the section from the intent.
		Intent intent = getIntent();
		final String fromType = intent.getStringExtra("key_type");
		final Item item = (Item) intent.getSerializableExtra("key_item");
		cityItem = (CityItem) intent.getSerializableExtra("city_item");
		section = intent.getStringExtra("key_section");
		final ArrayList<Item> list = new ArrayList<Item>();
		// For home and city, the list is the featured story followed by the latest list held by
		// the application; a search opens just the one story. Any other source leaves the list
		// empty.
		if (fromType.equals("home")) {
			list.add(cnngoApplication.homeItem);
			list.addAll(cnngoApplication.homeLatestList);
		} else if (fromType.equals("city")) {
			list.add(cnngoApplication.cityItem);
			list.addAll(cnngoApplication.cityLatestList);
		} else if (fromType.equals("search")) {
			list.add(item);
		}

		new AsyncServerTask(StoriesActivity.this) {

			@Override
			protected void doSuccess(Object result) {
				// This message is posted after the page-building loop, so on the handler's queue
				// it comes after every ADD_VIEW message and the dots are drawn only once the pages
				// exist.
				Message msg = new Message();
				msg.what = INIT_PAGE_POINT;
				handler.sendMessage(msg);
				viewFlipper.setDisplayedChild(index);
				viewFlipper.setVisibility(View.VISIBLE);
				loadingDialog.hide();
			}

			@Override
			protected void doFailed(Object result) {
				viewFlipper.setVisibility(View.VISIBLE);
				loadingDialog.hide();
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				itemList = (ArrayList<Item>) params[0];
				int mIndex = 0;

				// The starting index is the position of the story whose nid matches the tapped
				// one. If nothing matches, index keeps its default of 0; if several match, the
				// last one wins.
				for (Item mItem : itemList) {
					if (item.nid == mItem.nid) {
						StoriesActivity.this.index = mIndex;
					}
					Message msg = new Message();
					msg.what = ADD_VIEW;
					Bundle bundle = new Bundle();
					bundle.putSerializable("key_item", mItem);
					msg.setData(bundle);
					handler.sendMessage(msg);
					mIndex++;
				}
				return null;
			}

		}.execute(list);

	}

	/**
	 * This builds one article page: header text right away, then the main image and the body
	 * loaded in the background, with a timer animating the loading text until the body is ready.
	 */
	protected void addArticleView(final Item item) {

		View view = getLayoutInflater().inflate(R.layout.article_item, null);

		// The byline reads "By <author> - <date>" when an author is present, else just the date;
		// it passes through Html.fromHtml so markup in it is rendered.
		StringBuffer author = new StringBuffer();
		String time = DateUtils.getArticleDate(item.created);
		if (StringUtils.isNotBlank(item.author)) {
			author.append("By ").append(item.author).append(" - ").append(time);
		} else {
			author.append(time);
		}
		RelativeLayout mainImageRL = (RelativeLayout) view
				.findViewById(R.id.article_main_rl);
		TextView articleTextView = (TextView) view
				.findViewById(R.id.article_imageview_text);
		TextView titleView = (TextView) view.findViewById(R.id.article_title);
		TextView subheadView = (TextView) view.findViewById(R.id.article_subhead);
		TextView author_timeView = (TextView) view
				.findViewById(R.id.article_author_time);
		final TextView bodyFrontView = (TextView) view
				.findViewById(R.id.content_body_front);
		final TextView bodyAfterView = (TextView) view
				.findViewById(R.id.content_body_after);

		final ImageView bannerIV = (ImageView) view.findViewById(R.id.banner);
		ImageView imageView = (ImageView) view
				.findViewById(R.id.article_imageview);

		ArticleScrollView articleScrollView = (ArticleScrollView) view
				.findViewById(R.id.article_scrollview);
		articleScrollView.setOnTouchListener(this);
		articleScrollView.setGestureDetector(gestureDetector);

		bannerIV.setVisibility(View.GONE);
		// The banner stays hidden until the body has loaded; it is registered by nid for
		// updateContentUI to fill with the ad image.
		bannerIVs.put(item.nid, bannerIV);

		// Without a main image path, the whole image block is hidden rather than left showing the
		// loading image.
		if (item.bPath != null) {
			imageView.setImageResource(R.drawable.ic_loading);
			new AsyncServerTask(StoriesActivity.this) {

				@Override
				protected void doSuccess(Object result) {

					Bitmap bitmap = (Bitmap) result;
					imageView.setImageBitmap(bitmap);
				}

				@Override
				protected Object doSeverRequest(Object... params)
						throws BusinessException {
					return ImageService.downloadImage((String) params[0], true);
				}

			}.execute(item.bPath);

		} else {
			mainImageRL.setVisibility(View.GONE);
		}
		articleTextView.setText(item.attrib);
		titleView.setText(item.title);
		subheadView.setText(item.subHead);
		author_timeView.setText(Html.fromHtml(author.toString()));
		Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			// The counter goes 1, 2, 3, then resets to 0 and is incremented back to 1, so the
			// three loading strings repeat in turn.
			private int i = 1;

			@Override
			public void run() {

				// Timer runs its task on a background thread, so the text change is posted to the
				// UI thread.
				runOnUiThread(new Runnable() {
					@Override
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
		// After a 1000 ms delay, the loading text cycles every 500 ms through one, two, three.
		// Each view has its own Timer, which keeps running until doSuccess or onDestroy cancels it.
		timers.add(timer);
		timer.schedule(task, 1000, 500);

		// The body is turned into two Spanned parts off the UI thread, and doSuccess puts them
		// into the two body views.
		new AsyncSilentTask(StoriesActivity.this) {

			@Override
			protected void doSuccess(Object result) {
				// Cancelling stops the ticks; one already queued finds the movement method set
				// below and leaves the body alone.
				if (timer != null) {
					timer.cancel();
				}
				ArrayList<Spanned> spanneds = (ArrayList<Spanned>) result;
				bodyFrontView.setText(spanneds.get(0));
				bodyFrontView.setMovementMethod(LinkMovementMethod.getInstance());
				bodyAfterView.setText(spanneds.get(1));
				bodyAfterView.setMovementMethod(LinkMovementMethod.getInstance());
				// The banner becomes visible only once the body is in place.
				bannerIV.setVisibility(View.VISIBLE);

			}

			@Override
			protected Object doSilentRequest(Object... params) {
				ImageGetterUtils imageGetter = new ImageGetterUtils();
				ArrayList<Spanned> spanneds = new ArrayList<Spanned>();
				String body = item.body;
				// Replace inline image placeholders with centered img tags
				for (InlineItem inlineItem : item.inlineItemList) {
					StringBuffer sb = new StringBuffer();
					sb.append(START).append(inlineItem.fid).append(END);
					StringBuffer msb = new StringBuffer();
					// Articles use an inline image's big path when it has one, else its regular
					// path.
					msb.append(MSTART)
							.append(inlineItem.isBigPathNotNull() ? inlineItem.bigPath : inlineItem.path)
							.append(MEND);
					body = body.replaceAll(sb.toString(), msb.toString());

				}
				// The body is split by TextUtils.parserArticleText; elements 0 and 1 of the result
				// fill the text above and below the banner.
				String[] strings = TextUtils.parserArticleText(body);
				
				Spanned spannedFront = Html.fromHtml(strings[0].trim(), imageGetter, null);
				Spanned spannedAfter = Html.fromHtml(strings[1].trim(), imageGetter, null);
				
				spanneds.add(spannedFront);
				spanneds.add(spannedAfter);
				
				return spanneds;
			}
		}.execute();

		// The page is added at once, before the image or body arrive, so flipper child positions
		// match itemList positions.
		viewFlipper.addView(view);

		bannerIV.setOnClickListener(this);

	}



	/**
	 * This builds a gallery page the same way as an article page, but stores its thumbnail strip
	 * and main image in GalleryItemViews; the strip itself is filled by updateContentUI when the
	 * page is first shown.
	 */
	protected void addGalleryView(final Item item) {
		if (item != null) {
			View view = getLayoutInflater().inflate(R.layout.gallery_portrait,
					null);
			HorizontalListView listView = (HorizontalListView) view
					.findViewById(R.id.listview);
			ImageView mainIV = (ImageView) view
					.findViewById(R.id.gallery_protrait_switcher);
			TextView mainView = (TextView) view
					.findViewById(R.id.gallery_protrait_switcher_text);

			final GalleryItemView galleryItemView = new GalleryItemView();
			galleryItemView.listView = listView;
			galleryItemView.mainIV = mainIV;
			galleryItemView.mainView = mainView;
			GalleryItemViews.put(item.nid, galleryItemView);
			TextView titleView = (TextView) view.findViewById(R.id.article_title);
			TextView subheadView = (TextView) view
					.findViewById(R.id.article_subhead);
			TextView author_timeView = (TextView) view
					.findViewById(R.id.article_author_time);
			final TextView bodyFrontView = (TextView) view
					.findViewById(R.id.content_body_front);
			final TextView bodyAfterView = (TextView) view
					.findViewById(R.id.content_body_after);
			final ImageView bannerIV = (ImageView) view.findViewById(R.id.banner);

			ArticleScrollView articleScrollView = (ArticleScrollView) view
					.findViewById(R.id.article_scrollview);
			// Unlike the article page, only the gesture detector is attached here, with no touch
			// listener on the scroll view.
			articleScrollView.setGestureDetector(gestureDetector);
			StringBuffer author = new StringBuffer();
			String time = DateUtils.getArticleDate(item.created);
			if (StringUtils.isNotBlank(item.author)) {
				author.append("By ").append(item.author).append(" - ")
						.append(time);
			} else {
				author.append(time);
			}
			titleView.setText(item.title);
			subheadView.setText(item.subHead);
			author_timeView.setText(Html.fromHtml(author.toString()));
			
			mainIV.setImageResource(R.drawable.ic_loading_4x3);
			bannerIV.setVisibility(View.GONE);
			bannerIVs.put(item.nid, bannerIV);
			Timer timer = new Timer();
			TimerTask task = new TimerTask() {
				private int i = 1;

				@Override
				public void run() {

					runOnUiThread(new Runnable() {
						@Override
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
			timers.add(timer);
			timer.schedule(task, 1000, 500);

			new AsyncSilentTask(StoriesActivity.this) {

				@Override
				protected void doSuccess(Object result) {
					if (timer != null) {
						timer.cancel();
					}
					ArrayList<Spanned> spanneds = (ArrayList<Spanned>) result;
					bodyFrontView.setText(spanneds.get(0));
					bodyFrontView.setMovementMethod(LinkMovementMethod.getInstance());
					bodyAfterView.setText(spanneds.get(1));
					bodyAfterView.setMovementMethod(LinkMovementMethod.getInstance());

					bannerIV.setVisibility(View.VISIBLE);

				}

				@Override
				protected Object doSilentRequest(Object... params) {
					ImageGetterUtils imageGetter = new ImageGetterUtils();
					ArrayList<Spanned> spanneds = new ArrayList<Spanned>();
					String body = item.body;
					// Replace inline image placeholders with centered img tags
					for (InlineItem inlineItem : item.inlineItemList) {
						StringBuffer sb = new StringBuffer();
						sb.append(START).append(inlineItem.fid).append(END);
						StringBuffer msb = new StringBuffer();
						// Gallery bodies use the inline item's regular path, not the big one.
						msb.append(MSTART).append(inlineItem.path)
								.append(MEND);
						body = body.replaceAll(sb.toString(), msb.toString());

					}
					String[] strings = TextUtils.parserArticleText(body);
					
					Spanned spannedFront = Html.fromHtml(strings[0].trim(), imageGetter, null);
					Spanned spannedAfter = Html.fromHtml(strings[1].trim(), imageGetter, null);
					
					spanneds.add(spannedFront);
					spanneds.add(spannedAfter);
					return spanneds;
				}
			}.execute();

			viewFlipper.addView(view);

			bannerIV.setOnClickListener(this);
		}
	}

	@Override
	protected int getMainLayoutId() {
		return R.layout.article_new;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.share_btn) {
			new ShareListView(this, itemList.get(index), loadingDialog)
					.createAlertDialog().show();
			TallavexService.getInstance().startTallavexAnalysis(TallavexService.SHARE_CLICK, null,
					"Button Click");
		} else if (id == R.id.banner) {
			Intent intent = new Intent(this, ADExpandedActivity.class);
			intent.putExtra("key_ad", adItem);
			intent.putExtra("city_item", cityItem);
			startActivity(intent);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the landscape gallery is handled here; it shows the selected image's description
		// from the current story.
		if (parent == landscapeGallery && landscapeTextView != null) {
			landscapeTextView.setText(itemList.get(index).galleryItem.get(position).description);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// While the landscape gallery is shown, flings are left to it and the page does not
		// change.
		if (landscapeMode) {
			return false;
		}
		float x1 = e1.getX();
		float x2 = e2.getX();
		int newIndex = -1;
		if ("gallery".equals(this.type)) {
			float y1 = e1.getY();
			// Ignore flings that start on the thumbnail strip
			if (y1 >= yCoordinates[0] - 10
					&& y1 <= yCoordinates[1] + 10) {
				return false;
			}
		}
		// For example, a fling from x=400 to x=200 gives 200, above 150, so it shows the next
		// page; one from 100 to 300 gives -200 and goes back. Past the first or last page nothing
		// moves and false is returned.
		if (x1 - x2 > TORIGHT) {
			newIndex = index + 1;
			if (newIndex < pageSize) {
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.left_out));
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.left_in));
				viewFlipper.showNext();
				index = newIndex;
				updateContentUI(newIndex);
				return true;
			}

		} else if (x1 - x2 < TOLEFT) {
			newIndex = index - 1;
			if (newIndex >= 0) {
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
						R.anim.right_out));
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
						R.anim.right_in));
				viewFlipper.showPrevious();
				index = newIndex;
				updateContentUI(newIndex);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches on the activity and on the listening views both go to the same detector, so a
		// fling anywhere can change pages.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// If the intent carries key_flag as true, the activity closes when the user comes back to
		// it.
		if (getIntent().getBooleanExtra("key_flag", false)) {
			finish();
		}
	}

	/**
	 * This is called whenever a page becomes current. It scrolls that page to the top, marks its
	 * dot, records the page view, sets up a gallery's thumbnails and fetches the ad banner for it.
	 */
	private void updateContentUI(int position) {
		View childView = viewFlipper.getChildAt(position);
		ArticleScrollView articleScrollView = (ArticleScrollView) childView
				.findViewById(R.id.article_scrollview);
		articleScrollView.fullScroll(View.FOCUS_UP);

		// Only the dot at position is white and all others are gray; pageSize bounds the loop, so
		// it depends on the dots made by INIT_PAGE_POINT.
		for (int i = 0; i <= pageSize - 1; i++) {
			if (i != position) {
				imageViews[i].setBackgroundResource(R.drawable.gray_point);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.white_point);
			}

		}

		final Item item = itemList.get(position);
		type = item.type;
		
		// The section is the city name when a city is set, otherwise "Latest". The table is also
		// kept on the application and cleared in onDestroy.
		Hashtable<String, String> hashtable = new Hashtable<String, String>();
		if (cityItem != null) {
			hashtable.put(TallavexService.BGO_SECTION, cityItem.city);
			hashtable.put(TallavexService.BGO_CUSTOM1, cityItem.city);
		} else {
			hashtable.put(TallavexService.BGO_SECTION, "Latest");
		}
		hashtable.put(TallavexService.BGO_SUBSECTION, section);
		hashtable.put(TallavexService.BGO_CUSTOM2, type);
		cnngoApplication.hashtable = hashtable;

		TallavexService.getInstance().startTallavexAnalysis(TallavexService.BGO_APP_PAGEVIEW, null,
				item.title, hashtable);

		// A gallery's thumbnail strip is set up on the first visit only; later visits just redraw
		// it so the highlight follows currentPosition.
		if (type.equals("gallery")) {
			GalleryItemView galleryItemView = GalleryItemViews.get(item.nid);
			final HorizontalListView listView = galleryItemView.listView;
			if (listView.getAdapter() != null) {
				((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
			} else {
				final ImageAdapter adapter = new ImageAdapter(item.galleryItem);
				listView.setAdapter(adapter);
				listView
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								final String attrib = item.galleryItem.get(
										position).attrib;

								galleryItemView.mainIV
										.setImageResource(R.drawable.ic_loading_4x3);

								if (StringUtils.isNotBlank(attrib)) {
									galleryItemView.mainView
											.setVisibility(View.VISIBLE);
									galleryItemView.mainView
											.setText(item.galleryItem.get(
													position).attrib);
								} else {
									galleryItemView.mainView
											.setVisibility(View.GONE);
								}
								currentPosition = position;
								
								// Redrawing the strip moves the highlight, since getView compares
								// each position to currentPosition.
								adapter.notifyDataSetChanged();
								setMainImageView(
										item.galleryItem.get(position).bPath,
										galleryItemView.mainIV);
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
				listView.setSelection(0);
				listView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								
							}
						});

				// The first image and caption are shown at once, which needs the gallery to have
				// at least one item.
				String attrib = item.galleryItem.get(0).attrib;
				setMainImageView(item.galleryItem.get(0).bPath,
						galleryItemView.mainIV);

				if (StringUtils.isNotBlank(attrib)) {
					galleryItemView.mainView.setVisibility(View.VISIBLE);
					galleryItemView.mainView.setText(attrib);
				} else {
					galleryItemView.mainView.setVisibility(View.GONE);
				}
				
				currentPosition = 0;
			}
			// The strip's bounds are taken after setup so onFling can skip swipes that start
			// within 10 px of it.
			yCoordinates[0] = listView.getTop();
			yCoordinates[1] = listView.getBottom();
		}

		// The ad is fetched for each page shown: the city's ad for this story type when a city is
		// set, else the home ad. The image then goes into this story's banner.
		new AsyncServerTask(StoriesActivity.this) {

			@Override
			protected void doSuccess(Object result) {
				ImageView bannerIV = bannerIVs.get(item.nid);
				Bitmap bitmap = (Bitmap) result;
				bannerIV.setImageBitmap(bitmap);
				bannerIV.setVisibility(View.VISIBLE);

			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				String url = cityItem != null ? ADservice
						.getSuitableADURL(false, cityItem, type) : ADservice
						.getHomeADURL(false);
				adItem = CnngoService.getInstance().fetchAD(url);
				// The banner uses the ad's second image, so the ad must carry at least two.
				return ImageService.getADImage(adItem.ad_images.get(1).path);

			}

		}.execute();

	}

	/**
	 * This adapter serves the portrait thumbnail strip: it shows each gallery item's small image
	 * and dims all but the one at currentPosition.
	 */
	public class ImageAdapter extends BaseAdapter {

		private ArrayList<GalleryItem> galleryItems;

		public ImageAdapter(ArrayList<GalleryItem> galleryItems) {
			this.galleryItems = galleryItems;
		}

		@Override
		public int getCount() {
			return galleryItems.size();
		}

		@Override
		public GalleryItem getItem(int position) {
			return galleryItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GalleryItem galleryItem = galleryItems.get(position);
			// A fresh row is inflated on each call, so convertView is not reused.
			View view = getLayoutInflater().inflate(R.layout.item, parent,
					false);
			final ImageView imageView = (ImageView) view
					.findViewById(R.id.imageview);
			final String path = galleryItem.sPath;
			// A thumbnail already on the device is shown directly; otherwise the loading image
			// stays until the download finishes, or a fallback background is shown if no bitmap
			// could be decoded.
			if (ImageService.isImageExists(path)) {
				imageView.setImageBitmap(ImageService
						.getShowGalleryItemSmallBitmap(path));
			} else {
				imageView.setImageResource(R.drawable.ic_loading_4x3);
				new AsyncServerTask(StoriesActivity.this) {

					@Override
					protected void doSuccess(Object result) {
						Bitmap bitmap = (Bitmap) result;
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
							ImageService.downloadBitmap(bitmap, path);
						} else {
							
							imageView.setBackgroundResource(R.drawable.loading_hero4x3);
						}

					}

					@Override
					protected Object doSeverRequest(Object... params)
							throws BusinessException {
						byte[] data = CnngoService.getInstance()
								.downloadImage(path);
						return BitmapFactory.decodeByteArray(data, 0,
								data.length);
					}
				}.execute();
			}
			// The overlay view is hidden only on the selected thumbnail, which makes it look
			// highlighted.
			if (currentPosition == position) {
				view.findViewById(R.id.view).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.view).setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

	/**
	 * This shows a gallery image in its large size, from the device if present, otherwise by
	 * download. The loading dialog covers the download and is hidden on success or failure.
	 */
	private void setMainImageView(final String path,
			final ImageView imageView) {
		if (ImageService.isImageExists(path)) {
			imageView.setImageBitmap(ImageService
					.getShowGalleryItemBigBitmap(path));
		} else {
			loadingDialog.show();
			new AsyncServerTask(StoriesActivity.this) {

				@Override
				protected void doSuccess(Object result) {
					Bitmap bitmap = (Bitmap) result;
					if (bitmap!=null) {
						imageView.setImageBitmap(bitmap);
						ImageService.downloadBitmap(bitmap, path);
					}else {
						
						imageView.setBackgroundResource(R.drawable.loading_hero4x3);
					}
					loadingDialog.hide();
				}

				@Override
				protected void doFailed(Object result) {
					loadingDialog.hide();
				}

				@Override
				protected Object doSeverRequest(Object... params)
						throws BusinessException {
					String url = String.valueOf(params[0]);
					byte[] data = CnngoService.getInstance().downloadImage(
							url);
					return BitmapFactory.decodeByteArray(data, 0, data.length);
				}

			}.execute(path);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("CNNGo", "StoriesActivity onConfigurationChanged");
		
		if (type != null && type.equals("gallery")
				&& newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscapeMode = true;
			setContentView(landscapeView);
			// Finding views and attaching listeners is done once; the landscape views are reused
			// on later rotations.
			if (!landscapeFlag) {
				preHeader(false, false, null, null, true);
				landscapeGallery = (BaseGalleryView) findViewById(R.id.gallery_landscape);
				landscapeShareIV = (ImageView) findViewById(R.id.share_btn);
				landscapeGallery.setOnItemClickListener(this);
				landscapeGallery.setOnItemSelectedListener(this);
				landscapeShareIV.setOnClickListener(this);
				landscapeTextView = (TextView) findViewById(R.id.landscape_text);
				headerLL = (RelativeLayout) findViewById(R.id.header);
				headerLL.bringToFront();
				headerLL.setBackgroundResource(R.drawable.focus_bg);
				landscapeGallery.setSelection(currentPosition);
				landscapeTextView.setText(itemList.get(index).title);
				landscapeFlag = true;
			}

			// The adapter is rebuilt on each rotation from the current story's images, so it
			// follows whichever gallery page was shown.
			final ArrayList<GalleryItem> galleryItemList = itemList
					.get(index).galleryItem;
			if (landscapeGallery != null) {
				landscapeGallery.setAdapter(new BaseAdapter() {

					@Override
					public long getItemId(int position) {
						return position;
					}

					@Override
					public ArrayList<GalleryItem> getItem(int position) {
						return galleryItemList;
					}

					@Override
					public int getCount() {
						return galleryItemList.size();
					}

					@Override
					public View getView(final int position, View convertView,
							ViewGroup parent) {
						// Only a newly inflated item is filled; the caption is set when the item
						// at currentPosition is built.
						if (convertView == null) {
							final String path = galleryItemList.get(position).bPath;
							convertView = getLayoutInflater().inflate(
									R.layout.gallery_landscape_item, parent,
									false);
							final ImageView imageView = (ImageView) convertView
									.findViewById(R.id.gallery_landscape_image);
							if (position == currentPosition) {
								landscapeTextView
										.setText(galleryItemList.get(position).description);
							}

							if (path != null) {

								if (ImageService.isImageExists(path)) {
									imageView
											.setImageBitmap(ImageService
													.getShowGalleryItemBigBitmap(path));
								} else {
									imageView
											.setImageResource(R.drawable.ic_loading_3x2);
									new AsyncServerTask(StoriesActivity.this) {

										@Override
										protected void doSuccess(Object result) {
											Bitmap bitmap = (Bitmap) result;
											if (bitmap!=null) {
												imageView
														.setImageBitmap(bitmap);
											}else {
												imageView.setBackgroundResource(R.drawable.loading_hero);
											}

										}

										@Override
										protected Object doSeverRequest(
												Object... params)
												throws BusinessException {
											byte[] data = CnngoService
													.getInstance()
													.downloadImage(path);
											return BitmapFactory
													.decodeByteArray(data, 0,
															data.length);
										}
									}.execute();
								}

							}
						}

						return convertView;
					}
				});

				landscapeGallery.setSelection(currentPosition);

			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			landscapeMode = false;
			setContentView(protraitView);

		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// A tap on a landscape image toggles the header and caption together; before landscape has
		// been set up there is nothing to toggle.
		if (headerLL == null || landscapeTextView == null) {
			return;
		}

		if (!headerLL.isShown() && !landscapeTextView.isShown()) {
			headerLL.setVisibility(View.VISIBLE);
			landscapeTextView.setVisibility(View.VISIBLE);
		} else {
			headerLL.setVisibility(View.GONE);
			landscapeTextView.setVisibility(View.GONE);
		}

	}
	
	@Override
	protected void onDestroy() {
		// This clears the shared analytics table and cancels every page's timer. Cancelling a
		// timer that doSuccess already cancelled has no further effect.
		super.onDestroy();
		cnngoApplication.hashtable = null;
		for (Timer t : timers) {
			t.cancel();
		}
	}


}
