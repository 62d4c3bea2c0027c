/*
 * Shows articles one page at a time in a swipeable gallery, with a row of dots marking the current
 * page. preRemoteData builds the page list from the home or city item list named by the key_type
 * extra, keeping only articles. It also remembers the page of the article that was tapped and
 * queues article images for download on a small thread pool. Touches on the flipper and scroll
 * view go through one GestureDetector, and only flings are handed on to the gallery to change
 * page.
 */
package com.veltaria.android.cnngo;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.service.ImageService;
import com.veltaria.android.cnngo.utils.DateUtils;
import com.veltaria.android.cnngo.utils.PagePointUtils;
import com.veltaria.android.cnngo.utils.ThreadPoolTask;
import com.veltaria.android.cnngo.view.ArticleHolderView;
import com.veltaria.android.cnngo.view.ArticleScrollView;
import com.veltaria.android.cnngo.view.BaseGalleryView;
import com.veltaria.android.cnngo.view.ShareListView;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

public class ArticleActivity extends BaseGalleryActivity implements
		GestureDetector.OnGestureListener, AdapterView.OnItemSelectedListener, View.OnTouchListener {

	private ViewFlipper viewFlipper;
	private ImageView[] imageViews;
	private int pageSize;
	private int index;
	private ArticleScrollView articleScrollView;
	private View.OnTouchListener gestureListener;
	private int position = 0;
	private BaseGalleryView gallery;

	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gallery = (BaseGalleryView) findViewById(R.id.article_gallery);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		articleScrollView = (ArticleScrollView) findViewById(R.id.article_scrollview);

		// There is one dot per article, and pageSize is the dot count that onItemSelected walks.
		imageViews = new PagePointUtils().getGallerArray(this, latestList.size());
		pageSize = imageViews.length;

		gallery.setAdapter(imageAdapter);
		gallery.setOnItemSelectedListener(this);
		// index is the page of the article that was opened, found in preRemoteData.
		gallery.setSelection(index, true);
		
		preHeader(false, false, null, null, true);
		
		gestureDetector = new GestureDetector(this);
		// Being long-clickable lets the flipper's own touch handling claim the DOWN event, so the
		// following MOVE and UP events still reach onTouch even though onDown returns false.
		viewFlipper.setLongClickable(true);
		viewFlipper.setOnTouchListener(this);
		articleScrollView.setOnTouchListener(this);
		articleScrollView.setGestureDetector(gestureDetector);

		gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d("CNNGo", "ArticleActivity onTouch =========== ");
				return gestureDetector.onTouchEvent(event);
			}
		};
	}

	@Override
	protected View bindListItemView(int position, View convertView,
			ViewGroup parent) {

		Item item = latestList.get(position);

		// The byline is "By <author> - <time>" when an author is set, otherwise "By <time>".
		StringBuffer author = new StringBuffer();
		String time = DateUtils.getArticleDate(item.created);
		if (StringUtils.isNotBlank(item.author)) {

			author.append("By ").append(item.author).append(" - ").append(time);
		} else {
			author.append("By ").append(time);
		}

		// New views have their child views looked up once and stored in an ArticleHolderView tag;
		// recycled views reuse that holder and are only refilled.
		if (convertView == null) {

			ArticleHolderView holder = new ArticleHolderView();

			convertView = getLayoutInflater().inflate(R.layout.article_item,
					parent, false);

			TextView articleTextView = (TextView) convertView
					.findViewById(R.id.article_imageview_text);
			TextView titleView = (TextView) convertView
					.findViewById(R.id.article_title);
			TextView subheadView = (TextView) convertView
					.findViewById(R.id.article_subhead);
			TextView author_timeView = (TextView) convertView
					.findViewById(R.id.article_author_time);
			TextView bodyView = (TextView) convertView
					.findViewById(R.id.content_body_front);
			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.article_imageview);

			if (item.bPath != null) {
				imageView.setImageBitmap(ImageService.getShowBitmap(item, true));

			}

			articleTextView.setText(item.attrib);
			titleView.setText(item.title);
			subheadView.setText(item.subHead);
			author_timeView.setText(author.toString());
			bodyView.setText(Html.fromHtml(item.body));
			// LinkMovementMethod makes links in the HTML body tappable.
			bodyView.setMovementMethod(LinkMovementMethod.getInstance());

			holder.articleTextView = articleTextView;
			holder.titleView = titleView;
			holder.subheadView = subheadView;
			holder.author_timeView = author_timeView;
			holder.bodyView = bodyView;
			holder.imageView = imageView;

			convertView.setTag(holder);

		} else {

			ArticleHolderView holder = (ArticleHolderView) convertView.getTag();

			if (item.bPath != null) {
				holder.imageView.setImageBitmap(ImageService.getShowBitmap(item,
						true));
			}

			holder.articleTextView.setText(item.attrib);
			holder.titleView.setText(item.title);
			holder.subheadView.setText(item.subHead);
			holder.author_timeView.setText(author.toString());
			holder.bodyView.setText(Html.fromHtml(item.body));
			holder.bodyView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		return convertView;
	}

	@Override
	protected int getMainLayoutId() {
		return R.layout.article;
	}

	@Override
	protected void preLocalData() {
	}

	@Override
	protected void preRemoteData() {
		
		// Up to 2 core threads run downloads; the queue is unbounded, so every other download
		// waits for a free thread and none is dropped.
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
				2, 6, 3, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(),
				new ThreadPoolExecutor.DiscardOldestPolicy());

		Intent intent = this.getIntent();

		String type = intent.getStringExtra("key_type");
		Item item = (Item) intent.getSerializableExtra("key_item");
		ArrayList<Item> itemList = null;

		// key_type selects which cached list the pages come from, home or city.
		if (type.equals("home")) {
			itemList = cnngoApplication.homeLatestList;
		} else if (type.equals("city")) {
			itemList = cnngoApplication.cityLatestList;
		}

		latestList = new ArrayList<Item>();

		// This counts only kept articles, so index is a page number, not a position in itemList.
		// For types video, article nid 5 and article nid 9, with nid 9 selected, latestList holds
		// two items and this.index becomes 1.
		int index = 0;
		for (Item mItem : itemList) {
			if (mItem.type.trim().equals("article")) {

				if (item.nid == mItem.nid) {

					this.index = index;
				}
				latestList.add(mItem);
				index++;
				if (mItem.bPath != null) {

					// Each article with an image path gets one download task, queued in page
					// order.
					threadPool.execute(new ThreadPoolTask(mItem.bPath, null,
							true, imageAdapter));
				}
			}
		}
		// shutdown lets queued downloads finish but accepts no new tasks; the pool is local to
		// this call.
		threadPool.shutdown();
	}

	@Override
	public void onClick(View v) {

		// ShareListView is built with two null arguments and shown as an alert dialog.
		if (v.getId() == R.id.share_btn) {

			ShareListView shareListView = new ShareListView(this, null, null);
			shareListView.createAlertDialog().show();
		}

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// The selected dot turns white and all others gray; with 3 pages and position 1, the dots
		// read gray, white, gray.
		this.position = position;
		for (int i = 0; i <= pageSize - 1; i++) {
			if (i != position) {
				imageViews[i].setBackgroundResource(R.drawable.gray_point);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.white_point);
			}

		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		Log.d("CNNGo", "ArticleActivity onFling =========== ");
		// Only flings are passed to the gallery, which turns them into a page change, while
		// onScroll returns true to swallow drags.
		return gallery.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		Log.d("CNNGo", "ArticleActivity onTouchEvent =========== ");
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Both the flipper and the article scroll view route touches here, so they share
		// gestureDetector with the activity's own onTouchEvent.
		return gestureDetector.onTouchEvent(event);
	}
}
