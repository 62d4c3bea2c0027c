/*
 * Shows a swipeable series of article pages in a ViewFlipper, one page for each article-type item
 * in a list chosen by the launching intent. preRemoteData builds that list and runs a background
 * task that fetches an optional ad banner, then posts one ADD_VIEW message per article to the
 * main-thread handler, which builds each page through addView. After the task succeeds, an
 * INIT_PAGE_POINT message builds the page-indicator dots and the flipper jumps to the opened
 * article. Each page loads its main image and HTML body asynchronously while a timer cycles
 * loading text. Horizontal flings move between pages and keep index in step with the displayed
 * flipper child.
 */
package com.veltaria.android.cnngo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.veltaria.android.cnngo.bean.ADItem;
import com.veltaria.android.cnngo.bean.CityItem;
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
import com.veltaria.android.cnngo.view.ShareListView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

public class ArticleNewActivity extends BaseActivity implements GestureDetector.OnGestureListener, AdapterView.OnItemSelectedListener, View.OnTouchListener {

	private static final int INIT_PAGE_POINT = 0;
	/**
	 * Fling thresholds in pixels: e1.getX() - e2.getX() below -150 means the finger moved right by
	 * more than 150, which shows the previous page.
	 */
	private static final int TOLEFT = -150;
	/**
	 * A finger that moves left by more than 150 pixels, for example from x=400 to x=200 (a
	 * difference of 200), shows the next page.
	 */
	private static final int TORIGHT = 150;
	private static final int ADD_VIEW =1;
	/**
	 * START + fid + END forms a regex matching an inline placeholder paragraph, whose lazy (?s).*?
	 * parts accept any width and height text, including line breaks.
	 */
	private static final String START = "<p><!-- INLINE:";
	private static final String END = ";w=(?s).*?;h=(?s).*?--></p>";
	/**
	 * MSTART + image path + MEND is the centred img paragraph that replaces each matched
	 * placeholder in the body.
	 */
	private static final String MSTART = "<p align=\"center\"><img src=\"";
	private static final String MEND = "\"/></p>";

	private ViewFlipper viewFlipper;
	private ImageView[] imageViews;
	private GestureDetector gestureDetector;
	/**
	 * Holds only the article items, in the same order as the flipper children, so
	 * itemList.get(index) is the item on the displayed page.
	 */
	private ArrayList<Item> itemList;
	private LinearLayout pagePointLL;
	private int pageSize;
	/**
	 * Position of the displayed page. The task sets it to the opened article's page, and onFling
	 * moves it by one.
	 */
	private int index;
	private CityItem cityItem;
	private ADItem adItem;
	/**
	 * Ad banner bitmap shared by every page. It stays null when the ad or its second image is
	 * missing.
	 */
	private Bitmap bitmap;
	/**
	 * One timer per page, kept so onDestroy can cancel them all.
	 */
	private ArrayList<Timer> timers = new ArrayList<Timer>();

	/**
	 * Runs on the main thread, so the background task builds pages through messages instead of
	 * touching views itself. Messages are handled in the order they were sent, so pages are added
	 * in list order.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			int what = msg.what;

			if(what == INIT_PAGE_POINT) {
				// One dot per article, so pageSize equals the number of pages.
				imageViews = new PagePointUtils().getGallerArray(ArticleNewActivity.this, itemList.size());
                pageSize = imageViews.length;
                pagePointLL.setVisibility(View.VISIBLE);
                updatePagePointUI(index);
			} else if (what == ADD_VIEW) {

				Item item = (Item) msg.getData().getSerializable("key_item");

				addView(item);

			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// BaseActivity.onCreate calls init, which runs preLocalData and then preRemoteData.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timers stops loading-text ticks from running after the activity is gone.
		for (Timer t : timers) {
			t.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void preLocalData() {

		viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);

		pagePointLL = (LinearLayout) findViewById(R.id.page_ll);

		// Uses this activity as the gesture listener, so flings reach onFling.
		gestureDetector = new GestureDetector(this);
		viewFlipper.setLongClickable(true);
		viewFlipper.setOnTouchListener(this);

		// Shows only the share button in the header.
		preHeader(false, false, null, null, true);

    	// The loading dialog stays up until the task's doSuccess or doFailed hides it.
    	initLoadingDialog();

	}

	@Override
	protected void preRemoteData() {

		Intent intent = getIntent();
		// "home" starts with the application's home item when it is an article, followed by the
		// home latest list. "city" does the same with the city lists. "search" uses just the
		// passed item.
		String type = intent.getStringExtra("key_type");
		Item item = (Item) intent.getSerializableExtra("key_item");
	    // When present, the ad is picked for this city, and the city is passed on to
	    // ADExpandedActivity.
	    cityItem =  (CityItem) intent.getSerializableExtra("city_item");

		ArrayList<Item> list = null;

		if (type.equals("home")) {
			list = new ArrayList<Item>();

			if (cnngoApplication.homeItem.type.equals("article")) {
				list.add(cnngoApplication.homeItem);
			}

			list.addAll(cnngoApplication.homeLatestList);
		} else if (type.equals("city")) {
			list = new ArrayList<Item>();

			if (cnngoApplication.cityItem.type.equals("article")) {
				list.add(cnngoApplication.cityItem);
			}

			list.addAll(cnngoApplication.cityLatestList);
		} else if (type.equals("search")) {
			list = new ArrayList<Item>();
			list.add(item);
		}


		new AsyncServerTask(this) {

			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException {

				// adItem is a field, so an ad that is already loaded is not fetched again.
				if (adItem == null) {
					String url = null;

					if (cityItem == null) {
						url = ADservice.getHomeADURL(false);
					} else {
						url = ADservice.getSuitableADURL(false, cityItem, null);
					}

					try {
						adItem =  CnngoService.getInstance().fetchAD(url);
					} catch (Exception e) {
						// The banner is optional, so pages are still built without an ad.
					}
				}

				// Uses the second ad image when the ad carries at least two. It is decoded
				// before any ADD_VIEW is sent, so every page sees the banner bitmap.
				if (adItem != null && adItem.ad_images != null && adItem.ad_images.size() > 1) {
					byte[] adByte = CnngoService.getInstance().downloadImage(adItem.ad_images.get(1).path);

					if (adByte != null) {
						bitmap = BitmapFactory.decodeByteArray(adByte, 0, adByte.length);
					}
				}

				@SuppressWarnings("unchecked")
				ArrayList<Item> list = (ArrayList<Item>) params[0];
				// Counts pages rather than list positions, so index matches a flipper child. For
				// example, with [video, article A, article B matching nid], A gets 0 and B gets 1,
				// so index becomes 1.
				int i = 0;

				itemList = new ArrayList<Item>();

				for (Item mItem: list) {
					// Only items whose trimmed type is "article" become pages. Other items are
					// skipped without sending a message.
					if (mItem.type.trim().equals("article")) {

						if (item.nid == mItem.nid) {
							index = i;
						}

						itemList.add(mItem);

						// Each page is built on the main thread through the handler rather than
						// here.
						Message msg = new Message();

						msg.what = ADD_VIEW;

						Bundle bundle = new Bundle();
						bundle.putSerializable("key_item", mItem);
						msg.setData(bundle);

				        handler.sendMessage(msg);

						i++;
					}

				}

				return null;
			}

			@Override
			protected void doSuccess(Object result) {

				// Queued after every ADD_VIEW message, so the dots are built after the pages are
				// added.
				Message msg = new Message();
				msg.what = INIT_PAGE_POINT;
				handler.sendMessage(msg);

				// Shows the article that was opened instead of the first page.
				viewFlipper.setDisplayedChild(index);

				viewFlipper.setVisibility(View.VISIBLE);

				loadingDialog.hide();


				// Reports a page view for the first article shown. Later pages are reported from
				// onFling.
				TallavexService.getInstance().startTallavexAnalysis(TallavexService.BGO_APP_PAGEVIEW, null , itemList.get(index).title);
			}


			@Override
			protected void doFailed(Object result) {
				// On failure the flipper is shown with whatever pages were added, and no dots are
				// built.
				viewFlipper.setVisibility(View.VISIBLE);
				loadingDialog.hide();
			}
		}.execute(list);

	}

	/**
	 * Inflates one article page, fills its header text, starts the main image and body loads, and
	 * appends the page to the flipper.
	 */
	protected void addView(Item item) {

		View view = getLayoutInflater().inflate(R.layout.article_item, null);

		StringBuffer author = new StringBuffer();

		String time = DateUtils.getArticleDate(item.created);

		// With an author the line reads "By X - <time>". Otherwise it is just the formatted
		// creation time.
		if (StringUtils.isNotBlank(item.author)) {
			author.append("By ").append(item.author).append(" - ").append(time);
		} else {
			author.append(time);
		}
		

		final RelativeLayout mainImageRL = (RelativeLayout) view.findViewById(R.id.article_main_rl);
		final TextView articleTextView = (TextView) view.findViewById(R.id.article_imageview_text);
		final TextView titleView = (TextView) view.findViewById(R.id.article_title);
		final TextView subheadView = (TextView) view.findViewById(R.id.article_subhead);
		final TextView author_timeView = (TextView) view.findViewById(R.id.article_author_time);
		final TextView bodyFrontView = (TextView) view.findViewById(R.id.content_body_front);
		final TextView bodyAfterView = (TextView) view.findViewById(R.id.content_body_after);
		final ImageView bannerIV = (ImageView) view.findViewById(R.id.banner);
		final ImageView imageView = (ImageView) view.findViewById(R.id.article_imageview);
		final ArticleScrollView articleScrollView = (ArticleScrollView) view.findViewById(R.id.article_scrollview);
        // The scroll view passes its touches to this activity and the shared detector, so flings
        // still change pages over scrolling content.
        articleScrollView.setOnTouchListener(this);
        articleScrollView.setGestureDetector(gestureDetector);
		// The banner stays hidden until the body has loaded (see doSuccess below).
		bannerIV.setVisibility(View.GONE);

		// With a big image path, a loading drawable shows until the download finishes. Without
		// one, the whole main-image area is hidden.
		if (item.bPath != null) {

		    imageView.setImageResource(R.drawable.ic_loading);

			new AsyncServerTask(this) {
				protected Object doSeverRequest(Object... params) throws BusinessException {

					return ImageService.downloadImage(String.valueOf(params[0]), true);
				}

				@Override
				protected void doSuccess(Object result) {

				    Bitmap bitmap = (Bitmap) result;

					imageView.setImageBitmap(bitmap);
				}

			}.execute(item.bPath);

		}  else {
			mainImageRL.setVisibility(View.GONE);
		}



		articleTextView.setText(item.attrib);
		titleView.setText(item.title);
		subheadView.setText(item.subHead);
		author_timeView.setText(Html.fromHtml(author.toString()));

		// Starts after 1 s and ticks every 500 ms, cycling loading_one, loading_two and
		// loading_three. At 3, i is reset to 0 and then incremented to 1, so the cycle repeats.
		final Timer timer = new Timer();
		timers.add(timer);

		TimerTask task = new TimerTask() {
			private int i = 1;

			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the text change is posted to the UI
				// thread.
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

		timer.schedule(task, 1000, 500);

		new AsyncSilentTask(this) {
			@Override
			protected void doSuccess(Object result) {

				// Stops further ticks before the real body replaces the loading text.
				if (timer != null) {
					timer.cancel();
				}

				ArrayList<Spanned> spanneds = (ArrayList<Spanned>) result;

				bodyFrontView.setText(spanneds.get(0));
				// Setting a movement method makes links clickable. It is also the marker the timer
				// tick checks to leave the body alone.
				bodyFrontView.setMovementMethod(LinkMovementMethod.getInstance());

				bodyAfterView.setText(spanneds.get(1));
				bodyAfterView.setMovementMethod(LinkMovementMethod.getInstance());

				// The banner appears only once the body text is in place.
				bannerIV.setVisibility(View.VISIBLE);
			}

			// Replaces each inline placeholder with an img paragraph, splits the body in two with
			// TextUtils.parserArticleText, and turns each part into a Spanned whose images come
			// from ImageGetterUtils.
			protected Object doSilentRequest(Object... params) {

				ImageGetterUtils imageGetter = new ImageGetterUtils();
				ArrayList<Spanned> spanneds = new ArrayList<Spanned>();

				String body = item.body;

	            
	            StringBuffer sb;
	            StringBuffer msb;
	            
	            for(InlineItem inlineItem : item.inlineItemList){
	                sb=new StringBuffer();
	                sb.append(START).append(inlineItem.fid).append(END);
	                
	                msb = new StringBuffer();
	                // Prefers the inline item's big path when it has one, otherwise uses its
	                // normal path.
	                msb.append(MSTART).append(inlineItem.isBigPathNotNull() ? inlineItem.bigPath : inlineItem.path).append(MEND);
	                
	                // replaceAll treats the built string as a regex and replaces every occurrence
	                // for this fid.
	                body = body.replaceAll(sb.toString(),msb.toString());
	            }


				String[] strings = TextUtils.parserArticleText(body);

				// The first part goes to the front body view and the second to the after body
				// view.
				Spanned spannedFront = Html.fromHtml(strings[0].trim(), imageGetter, null);
				Spanned spannedAfter = Html.fromHtml(strings[1].trim(), imageGetter, null);

				spanneds.add(spannedFront);
				spanneds.add(spannedAfter);

				return spanneds;
			}
		}.execute();

		// When no ad bitmap was decoded, the banner view stays empty, though it is still made
		// visible once the body loads.
		if (bitmap != null) {
			bannerIV.setImageBitmap(bitmap);
		}

		// Pages are appended in itemList order, so child position and list position match.
		viewFlipper.addView(view);

		// Banner clicks go to onClick, which opens the expanded ad.
		bannerIV.setOnClickListener(this);
	}

	@Override
	protected int getMainLayoutId() {
		return R.layout.article_new;
	}

	
	/**
	 * Share uses the item on the displayed page. A banner click opens ADExpandedActivity with the
	 * loaded ad and the city.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_btn:


			new ShareListView(this, itemList.get(index), loadingDialog)
			.createAlertDialog().show();

			break;
		case R.id.banner:

	    	Intent intent = new Intent(this, ADExpandedActivity.class);
	    	intent.putExtra("key_ad", adItem);
	    	intent.putExtra("city_item", cityItem);
	    	startActivity(intent);
			break;

		default:
			break;
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Moves one page in the fling's direction. It returns false at either end of the list, or when
	 * the horizontal travel is within 150 pixels.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		if (e1.getX() - e2.getX() > TORIGHT) {

			int newIndex = index + 1;
 
			if (newIndex < pageSize) {
				viewFlipper.setOutAnimation(this, R.anim.left_out);
				viewFlipper.setInAnimation(this, R.anim.left_in);
				viewFlipper.showNext();
				index = newIndex;
				updatePagePointUI(newIndex);

				TallavexService.getInstance().startTallavexAnalysis(TallavexService.BGO_APP_PAGEVIEW, null , itemList.get(index).title);

				return true;
			}
		} else if (e1.getX() - e2.getX() < TOLEFT) {

			int newIndex = index - 1;

			if (newIndex >= 0) {
				viewFlipper.setOutAnimation(this, R.anim.right_out);
				viewFlipper.setInAnimation(this, R.anim.right_in);
				viewFlipper.showPrevious();
				index = newIndex;
				updatePagePointUI(newIndex);

				TallavexService.getInstance().startTallavexAnalysis(TallavexService.BGO_APP_PAGEVIEW, null , itemList.get(index).title);

				return true;
			}
		}
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Scrolls the target page back to the top and lights its point. Needs the page points built
	 * and page position present.
	 */
	private void updatePagePointUI(int position) {

		// Resets the scroll position, so a page that is revisited starts at its top.
		ArticleScrollView articleScrollView = (ArticleScrollView) viewFlipper.getChildAt(position).findViewById(R.id.article_scrollview);
		articleScrollView.fullScroll(View.FOCUS_UP);

		// The selected page's dot is white and every other dot is gray.
		for(int i = 0; i <= pageSize-1; i++) {
			if(i != position){
				imageViews[i].setBackgroundResource(R.drawable.gray_point);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.white_point);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches on the activity itself also go to the gesture detector.
		return gestureDetector.onTouchEvent(event);
	}


	public boolean onTouch(View v, MotionEvent event) {
		// Used for the flipper and each page's scroll view. It returns the detector's result as
		// the consumed flag.
		return gestureDetector.onTouchEvent(event);
	}


}
