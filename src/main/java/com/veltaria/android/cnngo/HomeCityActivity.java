/*
 * Shows a city's front page: a hero story image, a paged gallery in which each page is a grid of
 * six stories from the city's latest list, a row of section tabs and an ad banner. preLocalData
 * wires up the views and works out whether the shown city is the stored home city. preRemoteData
 * then starts three concurrent server tasks for sections, stories and the ad. Each story list that
 * arrives has its hero removed before initView and bindListItemView lay the rest out page by page.
 * Taps reach the handler as coordinates or section indexes, and the shared fields position, index,
 * currentSectionPosition and isLoading tie these steps together.
 */
package com.veltaria.android.cnngo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltaria.android.cnngo.bean.ADItem;
import com.veltaria.android.cnngo.bean.CityItem;
import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.bean.SectionItem;
import com.veltaria.android.cnngo.exceptiion.BusinessException;
import com.veltaria.android.cnngo.service.ADservice;
import com.veltaria.android.cnngo.service.TallavexService;
import com.veltaria.android.cnngo.service.CnngoService;
import com.veltaria.android.cnngo.service.ImageCache;
import com.veltaria.android.cnngo.service.ImageService;
import com.veltaria.android.cnngo.utils.AsyncServerTask;
import com.veltaria.android.cnngo.utils.PagePointUtils;
import com.veltaria.android.cnngo.utils.SectionViewUtils;
import com.veltaria.android.cnngo.view.HomeGalleryView;
import com.veltaria.android.cnngo.view.HomeHolderView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class HomeCityActivity extends BaseHomeActivity implements
		AdapterView.OnItemSelectedListener {
	/**
	 * Number of stories per gallery page, laid out as two rows of GROUP / 2 columns.
	 */
	private static final int GROUP = 6;
	private static final int HANDLE_IMAGE_CLICK = 0;
	private static final int HANDLE_TEXTVIEW_CLICK = 1;
	private static final int HANDLE_UPDATA_MAIN_IMAGE_CLICK = 2;
	private static final int HANDLE_UPDATE_SMALL_IMAGE_CLICK = 3;
	/**
	 * One-based column numbers, so every index formula subtracts 1 to get a zero-based offset
	 * within the page.
	 */
	private static final int LEFT = 1;
	private static final int CENTER = 2;
	private static final int RIGHT = 3;
	/**
	 * Values of settingFlag: SET_HOME means the right button offers to store this city, and UNSET
	 * means it offers to remove the stored one.
	 */
	private static final int SET_HOME = 0;
	private static final int UNSET = 1;

	private ImageView mainIV;
	private HomeGalleryView gallery;
	private TextView switcherTV;
	private LinearLayout sectionLL;
	/**
	 * Gallery page currently selected, set by onItemSelected and read by handleImageClick and
	 * clearItemFocus.
	 */
	private int position;
	private CityItem cityItem;
	/**
	 * Caption views indexed by their story's position in latestList, filled in as pages are bound,
	 * so pages never bound leave null slots.
	 */
	private TextView[] textViews;
	private TextView[] sectionViews;
	private int screenWidth;
	private ArrayList<SectionItem> sections;
	private ADItem adItem;
	private ImageView bannerIV;
	private Animation fadeinAnimation;
	private Animation fadeoutAnimation;
	private AnimationSet animationSetIn;
	private AnimationSet animationSetOut;
	/**
	 * Index of the last tapped story, used to restore its caption highlight in showDetail and
	 * onRestart; it starts at 0.
	 */
	private int index;
	private int currentSectionPosition;
	private ImageView[] imageViews;
	/**
	 * Last valid index into latestList (count - 1), used by bindListItemView to leave grid cells
	 * empty past the end of the list.
	 */
	private int compareSize;
	private int count = 0;
	private int settingFlag = 0;
	/**
	 * True while loadNextSectionData is fetching, so taps on images and section tabs are ignored
	 * until the fetch finishes.
	 */
	private boolean isLoading=false;

	/**
	 * Messages come from the gallery, the section views and image loading. Bundle keys are the
	 * Constants keys the senders use.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			// Coordinates are relative to the gallery grid and are turned into a story index by
			// handleImageClick.
			case HANDLE_IMAGE_CLICK:
				float x = data.getFloat(Constants.HOME_IMAGE_X);
				float y = data.getFloat(Constants.HOME_IMAGE_Y);
				handleImageClick(x, y);
				break;
			case HANDLE_TEXTVIEW_CLICK:
				// Section switches are dropped while a load is running or before initView has
				// built the page points, because loadNextSectionData clears latestList straight
				// away.
				if (!isLoading && imageViews != null && imageViews.length > 0) {
					currentSectionPosition = data.getInt(Constants.SECTION_VIEW);
					SectionViewUtils.refreshSectionUI(sectionViews,
							currentSectionPosition);
					loadNextSectionData();
				}
				break;
			case HANDLE_UPDATA_MAIN_IMAGE_CLICK:
				// Repaints the hero from the application's home item, possibly before initView has
				// finished.
				if (mainIV != null) {
					mainIV.setImageBitmap(ImageService.getShowBitmap(
							cnngoApplication.homeItem, true));
				}
				break;
			case HANDLE_UPDATE_SMALL_IMAGE_CLICK:
				// clearItemFocus runs after the rebind so that no caption on the current page
				// stays selected.
				if (imageAdapter != null) {
					imageAdapter.notifyDataSetChanged();
					clearItemFocus();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void preLocalData() {
		textViews = new TextView[GROUP * 2];
		// A missing extra means the screen opened without a chosen city, and the stored home city
		// is used instead.
		CityItem city = (CityItem) getIntent().getSerializableExtra("city_item");
		// find views
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		gallery = (HomeGalleryView) findViewById(R.id.gallery);
		switcherTV = (TextView) findViewById(R.id.switcher_text);
		mainIV = (ImageView) findViewById(R.id.home_main_image);
		bannerIV = (ImageView) findViewById(R.id.banner);
		ImageView logoImageView = (ImageView) findViewById(R.id.cnngo_logo);
		logoImageView.setVisibility(View.GONE);
		switcherTV.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				Log.d("CNNGo", "action = " + action);
				// The caption shows pressed state while touched; lifting or cancelling the touch
				// opens the hero story, and returning true consumes every touch event.
				if (action == MotionEvent.ACTION_DOWN) {
					switcherTV.setSelected(true);
				} else if (action == MotionEvent.ACTION_UP
						|| action == MotionEvent.ACTION_CANCEL) {
					switcherTV.setSelected(false);
					showDetail(cnngoApplication.cityItem);
					
				}
				return true;
			}
		});

		gallery.setOnItemSelectedListener(this);
		gallery.setFadingEdgeLength(0);

		// latestList may already be set, in which case the grid is built at once; otherwise the
		// caption and banner stay hidden behind a loading dialog until preRemoteData fills the
		// list.
		if (latestList != null) {
			initView();
		} else {
			switcherTV.setVisibility(View.GONE);
			bannerIV.setVisibility(View.GONE);
			initLoadingDialog();
		}

		// Without an intent city the screen shows the stored home city, so its button starts as
		// "unset"; the three preference keys are read back into a new CityItem.
		if (city == null) {
			cityItem = new CityItem();
			cityItem.city = sharedPreferences.getString("city_name", null);
			cityItem.name = sharedPreferences.getString("city_value", null);
			cityItem.latest = sharedPreferences.getString("city_url", null);
			preHeader(true, true, cityItem.city, getResources().getString(
					R.string.unset), false);
			settingFlag = UNSET;

		} else {
			cityItem = city;

			// An intent city that matches the stored city_name is already home, so it gets
			// "unset"; any other city gets "set home".
			if (cityItem.city.equals(sharedPreferences.getString("city_name",
					null))) {
				settingFlag = UNSET;
				preHeader(true, true, cityItem.city, getResources().getString(
						R.string.unset), false);
			} else {
				settingFlag = SET_HOME;
				preHeader(true, true, cityItem.city, getResources().getString(
						R.string.sethome), false);
			}

		}
		if (city != null) {
			cnngoApplication.city = city.city;
		} else {
			cnngoApplication.city = cityItem.city;
		}

		bannerIV.setOnClickListener(this);
	}

	/**
	 * Requires latestList to be non-null. Builds one page indicator per gallery page and shows the
	 * hero image.
	 */
	public void initView() {

		Item item = cnngoApplication.cityItem;
		count = this.latestList.size();

		compareSize = count - 1;

		// Rounds up to whole pages, e.g. count 12 gives (12 + 5) / 6 = 2 pages and count 13 gives
		// 3, and textViews grows to pages * GROUP so every index bindListItemView computes fits.
		int pages = (count + GROUP - 1) / GROUP;
		if (textViews.length < pages * GROUP) {
			textViews = Arrays.copyOf(textViews, pages * GROUP);
		}
		imageViews = new PagePointUtils().getImageViewArray(this, count);
		// The adapter's page count comes from the number of page points built for count stories.
		imageAdapter.size = imageViews.length;
		gallery.setAdapter(imageAdapter);
		gallery.setHandler(handler);
		mainIV.setImageResource(R.drawable.ic_loading_2x1);
		if (item != null) {
			switcherTV.setText(String.valueOf(item.title));
			// A cached hero image is shown directly; otherwise it is downloaded and decoded off
			// the UI thread and set in doSuccess.
			if (ImageService.isImageExists(item.bPath)) {
				mainIV.setImageBitmap(ImageService.getShowBitmap(item, true));
			} else {
				new AsyncServerTask(this) {

					@Override
					protected void doSuccess(Object result) {
						Bitmap bmp = (Bitmap) result;
						mainIV.setImageBitmap(bmp);
					}

					@Override
					protected Object doSeverRequest(Object... queries)
							throws BusinessException {
						String imageUrl = (String) queries[0];
						byte[] data = CnngoService.getInstance().downloadImage(
								imageUrl);
						return BitmapFactory.decodeByteArray(data, 0,
								data.length);
					}
				}.execute(item.bPath);
			}

		} else {
			mainIV.setImageResource(R.drawable.loading_hero);
		}

		// Reveals the caption and banner hidden in preLocalData and dismisses the loading dialog.
		switcherTV.setVisibility(View.VISIBLE);
		imageViews = new PagePointUtils().getImageViewArray(this, count);
		bannerIV.setVisibility(View.VISIBLE);
		loadingDialog.hide();
	}

	/**
	 * Builds one fade-in set and one fade-out set, each holding a single loaded animation.
	 */
	public void initAllAnimation() {

		animationSetIn = new AnimationSet(true);
		animationSetOut = new AnimationSet(true);
		fadeinAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		fadeoutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		animationSetIn.addAnimation(fadeinAnimation);
		animationSetOut.addAnimation(fadeoutAnimation);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// Stores the page so that taps and focus clearing map to the right stories, then paints
		// the selected page point white and the others gray.
		this.position = position;

		int count = imageViews.length;

		for (int i = 0; i < count; i++) {

			if (i != position) {
				imageViews[i].setBackgroundResource(R.drawable.gray_point);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.white_point);
			}
		}
		// Clears selection on the newly selected page view so that no story caption appears
		// pressed.
		if (view != null) {
			view.setSelected(false);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	protected View bindListItemView(int position, View convertView,
			ViewGroup parent) {

		// each gallery page holds two rows of three items
		int leftIndex = position * GROUP + LEFT - 1;
		int centerIndex = position * GROUP + CENTER - 1;
		int rightIndex = position * GROUP + RIGHT - 1;
		int leftDownIndex = position * GROUP + (GROUP / 2) + LEFT - 1;
		int centerDownIndex = position * GROUP + (GROUP / 2) + CENTER - 1;
		int rightDownIndex = position * GROUP + (GROUP / 2) + RIGHT - 1;

		Item leftItem = null;
		Item centerItem = null;
		Item rightItem = null;
		Item leftDownItem = null;
		Item centerDownItem = null;
		Item rightDownItem = null;

		// Indexes past compareSize or before 0 yield null, which leaves that cell unfilled on the
		// last, partly full page.
		if (latestList != null && latestList.size() > 0) {

			if (leftIndex <= compareSize && leftIndex >= 0) {
				leftItem = latestList.get(leftIndex);
			} else {
				leftItem = null;
			}

			if (centerIndex <= compareSize && centerIndex >= 0) {
				centerItem = latestList.get(centerIndex);
			} else {
				centerItem = null;
			}

			if (rightIndex <= compareSize && rightIndex >= 0) {
				rightItem = latestList.get(rightIndex);
			} else {
				rightItem = null;
			}

			if (leftDownIndex <= compareSize && leftDownIndex >= 0) {
				leftDownItem = latestList.get(leftDownIndex);
			} else {
				leftDownItem = null;
			}

			if (centerDownIndex <= compareSize && centerDownIndex >= 0) {
				centerDownItem = latestList.get(centerDownIndex);
			} else {
				centerDownItem = null;
			}

			if (rightDownIndex <= compareSize && rightDownIndex >= 0) {
				rightDownItem = latestList.get(rightDownIndex);
			} else {
				rightDownItem = null;
			}
		}

		// A fresh view fills only the cells that have a story and records them in a holder; a cell
		// left empty keeps null holder fields.
		if (convertView == null) {

			convertView = getLayoutInflater().inflate(R.layout.gallery_item,
					parent, false);
			HomeHolderView holderView = new HomeHolderView();

			if (leftItem != null) {

				ImageView leftUpIV = (ImageView) convertView
						.findViewById(R.id.left_up_image);
				TextView leftUpTV = (TextView) convertView
						.findViewById(R.id.left_up_text);
				// Passing the handler lets the image loader report late bitmaps, which the handler
				// answers by rebinding the gallery.
				leftUpIV.setImageBitmap(ImageService.getShowBitmap(leftItem,
						false, handler));
				leftUpIV.setVisibility(View.VISIBLE);
				leftUpTV.setText(leftItem.title);

				holderView.left_up_image = leftUpIV;
				holderView.left_up_text = leftUpTV;

				// Stores the caption under its list index so that tap handling can highlight it
				// later.
				textViews[leftIndex] = leftUpTV;

			}
			if (centerItem != null) {

				ImageView centerUpIV = (ImageView) convertView
						.findViewById(R.id.center_up_image);
				TextView centerUpTV = (TextView) convertView
						.findViewById(R.id.center_up_text);
				centerUpIV.setImageBitmap(ImageService.getShowBitmap(centerItem,
						false, handler));
				centerUpTV.setText(centerItem.title);
				centerUpIV.setVisibility(View.VISIBLE);

				holderView.center_up_image = centerUpIV;
				holderView.center_up_text = centerUpTV;

				textViews[centerIndex] = centerUpTV;
			}

			if (rightItem != null) {

				ImageView rightUpIV = (ImageView) convertView
						.findViewById(R.id.right_up_image);
				TextView rightUpTV = (TextView) convertView
						.findViewById(R.id.right_up_text);
				rightUpIV.setImageBitmap(ImageService.getShowBitmap(rightItem,
						false, handler));
				rightUpTV.setText(rightItem.title);

				rightUpIV.setVisibility(View.VISIBLE);
				holderView.right_up_image = rightUpIV;
				holderView.right_up_text = rightUpTV;

				textViews[rightIndex] = rightUpTV;
			}

			if (leftDownItem != null) {

				ImageView leftDownIV = (ImageView) convertView
						.findViewById(R.id.left_down_image);
				TextView leftDownTV = (TextView) convertView
						.findViewById(R.id.left_down_text);
				leftDownIV.setImageBitmap(ImageService.getShowBitmap(
						leftDownItem, false, handler));
				leftDownTV.setText(leftDownItem.title);
				leftDownIV.setVisibility(View.VISIBLE);
				holderView.left_down_image = leftDownIV;
				holderView.left_down_text = leftDownTV;
				textViews[leftDownIndex] = leftDownTV;
			}
			if (centerDownItem != null) {

				ImageView centerDownIV = (ImageView) convertView
						.findViewById(R.id.center_down_image);
				TextView centerDownTV = (TextView) convertView
						.findViewById(R.id.center_down_text);
				centerDownIV.setImageBitmap(ImageService.getShowBitmap(
						centerDownItem, false, handler));
				centerDownTV.setText(centerDownItem.title);

				centerDownIV.setVisibility(View.VISIBLE);

				holderView.center_down_image = centerDownIV;
				holderView.center_down_text = centerDownTV;

				textViews[centerDownIndex] = centerDownTV;
			}
			if (rightDownItem != null) {

				ImageView rightDownIV = (ImageView) convertView
						.findViewById(R.id.right_down_image);
				TextView rightDownTV = (TextView) convertView
						.findViewById(R.id.right_down_text);
				rightDownIV.setImageBitmap(ImageService.getShowBitmap(
						rightDownItem, false, handler));
				rightDownTV.setText(rightDownItem.title);
				rightDownIV.setVisibility(View.VISIBLE);

				holderView.right_down_image = rightDownIV;
				holderView.right_down_text = rightDownTV;

				textViews[rightDownIndex] = rightDownTV;
			}

			convertView.setTag(holderView);

		} else {
			// A recycled view updates only the cells recorded in its holder, so a cell that was
			// empty when the view was first built stays empty even if this page has a story there.
			HomeHolderView holderView = (HomeHolderView) convertView.getTag();
			if (holderView.left_up_image != null
					&& holderView.left_up_text != null && leftItem != null) {
				holderView.left_up_image.setImageBitmap(ImageService
						.getShowBitmap(leftItem, false, handler));

				holderView.left_up_text.setText(leftItem.title);

			}
			if (holderView.center_up_image != null
					&& holderView.center_up_text != null && centerItem != null) {
				holderView.center_up_image.setImageBitmap(ImageService
						.getShowBitmap(centerItem, false, handler));
				holderView.center_up_text.setText(centerItem.title);
			}
			if (holderView.right_up_image != null
					&& holderView.right_up_text != null && rightItem != null) {
				holderView.right_up_image.setImageBitmap(ImageService
						.getShowBitmap(rightItem, false, handler));
				holderView.right_up_text.setText(rightItem.title);
			}
			if (holderView.left_down_image != null
					&& holderView.left_down_text != null && leftDownItem != null) {

				holderView.left_down_image.setImageBitmap(ImageService
						.getShowBitmap(leftDownItem, false, handler));
				holderView.left_down_text.setText(leftDownItem.title);
			}
			if (holderView.center_down_image != null
					&& holderView.center_down_text != null && centerDownItem != null) {
				holderView.center_down_image.setImageBitmap(ImageService
						.getShowBitmap(centerDownItem, false, handler));
				holderView.center_down_text.setText(centerDownItem.title);
			}
			if (holderView.right_down_image != null
					&& holderView.right_down_text != null && rightDownItem != null) {
				holderView.right_down_image.setImageBitmap(ImageService
						.getShowBitmap(rightDownItem, false, handler));
				holderView.right_down_text.setText(rightDownItem.title);
			}

		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_btn:

			// Setting home asks for confirmation, then stores the city's name, value and latest
			// URL under the keys preLocalData reads and switches the button to "unset".
			if (settingFlag == SET_HOME) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.set_home_city)
						.setMessage(
								String.format(
										getResources().getString(
												R.string.set_home_city_msg),
										cityItem.city))
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

										SharedPreferences.Editor editor = sharedPreferences
												.edit();
										editor.putString("city_name",
												cityItem.city).commit();
										editor.putString("city_value",
												cityItem.name).commit();
										editor.putString("city_url",
												cityItem.latest).commit();
										if (rightBtn != null) {
											rightBtn.setText(R.string.unset);
										}
										TallavexService.getInstance().startTallavexAnalysis(TallavexService.CITY_CLICK,null,cityItem.city);
										settingFlag = UNSET;

									}
								}).setNegativeButton(android.R.string.cancel,
								null).create().show();
			} else if (settingFlag == UNSET) {
				rightBtn.setText(R.string.sethome);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				TallavexService.getInstance().startTallavexAnalysis(TallavexService.REMOVECITY_CLICK,null,sharedPreferences.getString("city_name", cityItem.city));
				editor.remove("city_name").commit();
				editor.remove("city_value").commit();
				editor.remove("city_url").commit();

				settingFlag = SET_HOME;

			}

			break;
		case R.id.left_btn:
			// CLEAR_TOP with SINGLE_TOP returns to an existing city list instead of stacking a new
			// one.
			Intent intent = new Intent(this, AllCitiesActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			break;
		case R.id.banner:

			// The ad and city are passed along; adItem is set only once the banner task has
			// fetched it.
			intent = new Intent(this, ADExpandedActivity.class);
			intent.putExtra("key_ad", adItem);
			intent.putExtra("city_item", cityItem);
			startActivity(intent);
			break;
		}

	}

	private void handleImageClick(float x, float y) {
		if(isLoading){
			return;
		}
		Log.d("CNNGo", "x = " + x + " y = " + y);
		// The grid is treated as HEIGHT tall and split at HEIGHT / 2 into rows, with columns at
		// thirds of the width computed with integer division.
		final int HEIGHT = 320;
		int index = -1;
		float xLeft = screenWidth / 3;
		float xCenter = screenWidth / 3 * 2;
		float yDown = HEIGHT / 2;

		// With screenWidth 480 the column bounds are 160 and 320 and the row bound is 160; a tap
		// at (200, 200) on page 1 lands in the centre column, lower row, giving 6 + 2 - 1 + 3 =
		// 10.
		if (x > 0 && x <= xLeft && y > 0 && y <= yDown) {
			index = position * GROUP + LEFT - 1;

		} else if (x > xLeft && x <= xCenter && y > 0 && y <= yDown) {
			index = position * GROUP + CENTER - 1;
		} else if (x > xCenter && x <= screenWidth && y > 0 && y <= yDown) {
			index = position * GROUP + RIGHT - 1;
		} else if (x > 0 && x <= xLeft && y > yDown && y <= HEIGHT) {
			index = position * GROUP + LEFT - 1 + (GROUP / 2);
		} else if (x > xLeft && x <= xCenter && y > yDown && y <= HEIGHT) {
			index = position * GROUP + CENTER - 1 + (GROUP / 2);
		} else if (x > xCenter && x <= screenWidth && y > yDown
				&& y <= HEIGHT) {
			index = position * GROUP + RIGHT - 1 + (GROUP / 2);
		}

		// Taps outside the grid keep index at -1, and taps on empty cells of the last page give an
		// index of count or more; both are ignored.
		if (index >= 0 && index < count) {
			this.index = index;
			// The tapped caption is highlighted before the story opens, and onRestart restores it
			// on return.
			if (textViews[index] != null) {
				textViews[index].setBackgroundResource(R.color.blue);
				textViews[index].setTextColor(getResources().getColor(R.color.white));
			}
			showDetail(latestList.get(index));
		
		}
	}

	private void showDetail(Item item) {
		// A null item only resets the last highlighted caption to its normal focus style.
		if (item == null) {

			if (textViews[index] != null) {
				textViews[index].setBackgroundResource(R.drawable.focus_bg);
				textViews[index].setTextColor(getResources().getColor(R.color.blue));
				imageAdapter.notifyDataSetChanged();
			}

			return;
		}
		item.type.trim();
		// Until the section task has filled sections no story can open, because the intent carries
		// the current section's name.
		if (sections == null) {
			return;
		}

		Intent intent = new Intent(this, StoriesActivity.class);
		intent.putExtra("key_type", "city");
		intent.putExtra("key_item", item);
		intent.putExtra("city_item", cityItem);
		intent.putExtra("key_section", sections.get(currentSectionPosition).section);
		// The current list is published on the application so that the story screen can use the
		// same stories.
		cnngoApplication.cityLatestList=latestList;
		startActivity(intent);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from a story restores the caption styling changed in handleImageClick and
		// rebinds the gallery.
		if (textViews[index] != null) {
			textViews[index].setBackgroundResource(R.drawable.focus_bg);
			textViews[index].setTextColor(getResources().getColor(R.color.blue));
			imageAdapter.notifyDataSetChanged();
		}

	}

	

	private void clearItemFocus() {
		// Deselects the captions of the current page only, e.g. page 1 covers indexes 6 to 11,
		// stopping at the array's end.
		int countPosition = (position + 1) * GROUP;
		for (int i = position * GROUP; i < countPosition && i < textViews.length; i++) {
			if (textViews[i] != null) {
				textViews[i].setSelected(false);
			}
		}

	}

	@Override
	protected void preRemoteData() {
		final CnngoService cnngoService = CnngoService.getInstance();
		// The section list is fetched in the background; on success the tabs are built in the
		// section layout and wired to the handler, which later receives the chosen tab index.
		new AsyncServerTask(this) {

			@Override
			protected void doSuccess(Object result) {
				sectionLL = (LinearLayout) findViewById(R.id.section);
				// get section views
				sectionViews = SectionViewUtils.addSectionView(
						HomeCityActivity.this, sections, sectionLL, handler);
				Hashtable<String, String> ht = new Hashtable<String, String>();
	    		ht.put(TallavexService.BGO_SECTION, cityItem.city);
				TallavexService.getInstance().startTallavexAnalysis(TallavexService.SECTION_FRONT_CLICK,null,"Home",ht);
			}
			protected void doFailed(Object result) {
				super.doFailed(result);
				hideLoadingDialog();
				
			}
			@Override
			protected Object doSeverRequest(Object... queries)
					throws BusinessException {
				String cityLabel = cityItem.city;

				// These four labels name language editions rather than cities, and their sections
				// come from the special list.
				if (cityLabel.equals("简体中文")||// simplified chinese
						cityLabel.equals("繁體中文")||// traditional chinese
						cityLabel.equals("한글")||// korean
						cityLabel.equals("日本語")// japanese
				) {
					sections = cnngoService.getSpecialSectionList(cityItem.name);
				} else {
					sections = cnngoService.getSectionList(cityItem.name);
				}
				return null;
			}
		}.execute();

		// Requests up to 13 stories from the city's latest URL and builds the grid from them.
		new AsyncServerTask(this) {

			@Override
			protected void doSuccess(Object result) {
				ArrayList<Item> itList = (ArrayList<Item>) result;
				// Takes the first article that has a large image path as the hero and drops it
				// from the list, e.g. 13 stories with the hero at index 2 leave 12, which fill 2
				// pages.
				boolean heroFound = false;
				int count = itList.size();
				int removeIndex = -1;
				for (int i = 0; i < count; i++) {
					Item it = itList.get(i);
					if (!heroFound && it.bPath != null
							&& it.type.equals("article")) {
						cnngoApplication.cityItem = it;
						heroFound = true;
						removeIndex = i;
					}
				}
				if (removeIndex >= 0) {
					itList.remove(removeIndex);
				}
				// Both this screen and the application must point at the trimmed list before
				// initView reads its size.
				HomeCityActivity.this.latestList = itList;
				cnngoApplication.cityLatestList=itList;
				initView();
				imageAdapter.notifyDataSetChanged();
				loadingDialog.hide();
			}
			protected void doFailed(Object result) {
				hideLoadingDialog();
				
			}
			@Override
			protected Object doSeverRequest(Object... queries)
					throws BusinessException {
				return cnngoService.fetchLatestData(cityItem.latest, 13);
			}

		}.execute();

		// image loading
		new AsyncServerTask(this) {

			@Override
			protected void doSuccess(Object result) {
				Bitmap bmp = (Bitmap) result;
				bannerIV.setImageBitmap(bmp);
			}

			@Override
			protected Object doSeverRequest(Object... queries)
					throws BusinessException {
				// The ad is fetched only when none is held yet, and the banner shows the image at
				// position 1 of its image list.
				if (adItem == null) {
					String adUrl = ADservice.getSuitableADURL(true, cityItem,
							null);
					adItem = CnngoService.getInstance().fetchAD(adUrl);
				}

				return ImageService.getADImage(adItem.ad_images.get(1).path);
			}

		}.execute();

	}

	/**
	 * Blocks scrolling and further taps, shows the dialog, and empties the story list and image
	 * cache before fetching the chosen section's stories.
	 */
	private void loadNextSectionData() {

		gallery.isScrollable = false;
		isLoading=true;
		final CnngoService cnngoService = CnngoService.getInstance();

		loadingDialog.show();
		sectionLL.setClickable(false);
		mainIV.setClickable(false);
		latestList.clear();
		ImageCache.getInstance().removeAll();
		new AsyncServerTask(this) {

			@Override
			protected void doSuccess(Object result) {
				
				// Scrolling and taps come back first; the hero is then picked and removed exactly
				// as in preRemoteData before the grid is rebuilt.
				gallery.isScrollable = true;
				isLoading=false;
				boolean heroFound = false;
				ArrayList<Item> itList = (ArrayList<Item>) result;
				int removeIndex = -1;
				int count = itList.size();
				for (int i = 0; i < count; i++) {
					Item it = itList.get(i);
					if (!heroFound && it.bPath != null
							&& it.type.equals("article")) {
						cnngoApplication.cityItem = it;
						heroFound = true;
						removeIndex = i;
					}
				}
				if (removeIndex >= 0) {
					itList.remove(removeIndex);
				}
				HomeCityActivity.this.latestList = itList;
				cnngoApplication.cityLatestList=itList;
				initView();
				imageAdapter.notifyDataSetChanged();
				mainIV.setClickable(true);
				loadingDialog.hide();
				Hashtable<String, String> ht = new Hashtable<String, String>();
				ht.put(TallavexService.BGO_SECTION, cityItem.city);
				ht.put(TallavexService.BGO_SUBSECTION, sections.get(currentSectionPosition).section);
				ht.put(TallavexService.BGO_CUSTOM1, cityItem.city);
				TallavexService.getInstance().startTallavexAnalysis(TallavexService.SUBSECTION_FRONT_CLICK,"Home",null,ht);
			}
			protected void doFailed(Object result) {
				// A failed load re-enables scrolling, taps and the hero image and hides the
				// dialog.
				super.doFailed(result);
				isLoading=false;
				gallery.isScrollable = true;
				loadingDialog.hide();
				mainIV.setClickable(true);
				
			}
			@Override
			protected Object doSeverRequest(Object... queries)
					throws BusinessException {
				ArrayList<Item> itList = null;

				String section = sections.get(currentSectionPosition).section;
				String sectionName = sections.get(currentSectionPosition).name;
				// The Latest tab, in English or Chinese, uses the city's base URL; any other tab
				// adds its section name as a section query parameter.
				if (section.equals("Latest")||section.equals("最新")) {
					
					itList = cnngoService.fetchLatestData(cityItem.latest, 13);
				} else {
					String fetchUrl = new StringBuilder(String.valueOf(cityItem.latest)).append(
							"&section=").append(sectionName).toString();
					itList = cnngoService.fetchLatestData(fetchUrl, 13);
				}

				return itList;
			}
		}.execute();

	}

	/**
	 * Passes fling gestures straight to the gallery so that a fling on another view still turns
	 * its pages.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			return HomeCityActivity.this.gallery.onFling(e1, e2, velocityX,
					velocityY);
		}

	}
	/**
	 * Supplies the layout resource id that the screen inflates for this activity.
	 */
	@Override
	protected int getMainLayoutId() {
		return R.layout.main;
	}
	

}
