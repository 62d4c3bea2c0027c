/*
 * Drives the home screen: a paged gallery of story tiles, six to a page, a hero image with its
 * title, a banner ad and a row of section tabs. preRemoteData loads the section list, the
 * latest-story list and the banner on background tasks. initView then sizes the page dots and
 * title arrays and shows the hero. Taps on tiles and tabs, and image-ready signals, arrive as
 * messages on handler, which turns them into tile lookups, section reloads or view refreshes.
 * isLoading, index, position and sectionPosition are shared across these paths, and a tile tap or
 * the hero title opens the story screen.
 */
package com.veltaria.android.cnngo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.veltaria.android.cnngo.bean.ADItem;
import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.exceptiion.BusinessException;
import com.veltaria.android.cnngo.service.ADservice;
import com.veltaria.android.cnngo.service.TallavexService;
import com.veltaria.android.cnngo.service.CnngoService;
import com.veltaria.android.cnngo.service.HomeService;
import com.veltaria.android.cnngo.service.ImageCache;
import com.veltaria.android.cnngo.service.ImageService;
import com.veltaria.android.cnngo.utils.AsyncServerTask;
import com.veltaria.android.cnngo.utils.PagePointUtils;
import com.veltaria.android.cnngo.utils.SectionViewUtils;
import com.veltaria.android.cnngo.view.HomeGalleryView;
import com.veltaria.android.cnngo.view.HomeHolderView;

import java.util.ArrayList;
import java.util.Hashtable;

public class HomeActivity extends BaseHomeActivity implements AdapterView.OnItemSelectedListener,
        View.OnClickListener, ViewSwitcher.ViewFactory, View.OnTouchListener {

    /**
     * Column numbers within a row, counted from 1; each tile index subtracts 1, so the left column
     * maps to offset 0.
     */
    private static final int CENTER = 2;
    private static final int LEFT = 1;
    private static final int RIGHT = 3;
    /**
     * Tiles per gallery page: two rows of GROUP / 2 = 3, so page p covers list indices 6p to 6p +
     * 5.
     */
    private static final int GROUP = 6;

    /** HomeActivity 中的 Handler 过来的消息 **/
    private static final int HANDLE_IMAGE_CLICK = 0;

    private static final int HANDLE_TEXTVIEW_CLICK = 1;

    private static final int HANDLE_UPDATA_MAIN_IMAGE_CLICK = 2;

    private static final int HANDLE_UPDATE_SMALL_IMAGE_CLICK = 3;

    /**
     * Number of latest-list items, reset by initView; a tap mapped outside 0 to count - 1 is
     * ignored.
     */
    private int count = 0;

    private HomeGalleryView gallery;

    private ImageView[] imageViews;

    private ImageView bannerIV;

    private ImageView mainIV;

    private LinearLayout sectionLL;

    /**
     * Gallery page last reported by onItemSelected; handleImageClick uses it as the page when it
     * maps a tap to a list index.
     */
    private int position;

    private TextView mainView;

    private TextView[] textViews;

    private TextView[] sectionViews;

    /**
     * List index of the last tapped tile, whose title highlight showDetail(null) and onRestart put
     * back to the focus style. It starts at 0, so before any tap onRestart works on slot 0.
     */
    private int index;

    private int screenWidth;

    /**
     * Index into sections of the chosen tab, set from the tab message and used for the reload URL,
     * the story intent and analytics.
     */
    private int sectionPosition;

    /**
     * Banner ad, fetched in preRemoteData only while still null and replaced in onRestart for mode
     * flags 1 and 2; passed to the expanded ad screen on banner tap.
     */
    private ADItem adItem;

    private ProgressBroadcastReceiver br = new ProgressBroadcastReceiver();

    /**
     * True while a section reload runs; tile taps and tab messages are dropped until the reload
     * succeeds or fails.
     */
    private boolean isLoading = false;

    /**
     * Highest valid list index, count - 1; bindListItemView treats any tile index above it as an
     * empty slot.
     */
    private int compareSize;

    private AnimationSet animationSetIn;

    private AnimationSet animationSetOut;

    private Animation fadeinAnimation;

    private Animation fadeoutAnimation;

    /**
     * Created with the activity on the main thread, so each case runs there and may touch views.
     * The gallery, the image service and the section tabs are given this handler, and each case
     * reads its inputs from the message's Bundle.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int what = msg.what;
            Bundle data = msg.getData();
            switch (what) {

                // Tap coordinates come under the HOME_IMAGE_X and HOME_IMAGE_Y keys and are mapped
                // to a tile.
                case HANDLE_IMAGE_CLICK:
                    float x = data.getFloat(Constants.HOME_IMAGE_X);
                    float y = data.getFloat(Constants.HOME_IMAGE_Y);
                    handleImageClick(x, y);
                    break;

                case HANDLE_TEXTVIEW_CLICK:

                    // Ignored while a reload runs or before initView has built the page-dot array.
                    if (!isLoading && imageViews != null && imageViews.length > 0) {
                        sectionPosition = data.getInt(Constants.SECTION_VIEW);
                        SectionViewUtils.refreshSectionUI(sectionViews, sectionPosition);
                        loadNextSectionData();
                    }

                    break;

                case HANDLE_UPDATA_MAIN_IMAGE_CLICK:

                    // Redraws the hero from homeItem with the same true flag that initView uses
                    // for the hero.
                    if (mainIV != null) {
                        mainIV.setImageBitmap(ImageService.getShowBitmap(
                                cnngoApplication.homeItem, true));
                    }
                    break;

                case HANDLE_UPDATE_SMALL_IMAGE_CLICK:

                    // Makes the gallery rebind its tiles, so bindListItemView calls getShowBitmap
                    // again for each one.
                    if (imageAdapter != null) {
                        imageAdapter.notifyDataSetChanged();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void preLocalData() {
        // One slot per list index; initView grows the array when the list is longer. Slots are
        // filled in bindListItemView and read on tap and on restart.
        textViews = new TextView[GROUP * 2];
        // Full display width in pixels; handleImageClick splits it into three tap columns.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        gallery = (HomeGalleryView) findViewById(R.id.gallery);
        mainView = (TextView) findViewById(R.id.switcher_text);
        mainIV = (ImageView) findViewById(R.id.home_main_image);

        bannerIV = (ImageView) findViewById(R.id.banner);
        sectionLL = (LinearLayout) findViewById(R.id.section);

        // The hero title reacts to raw touches, see onTouch.
        mainView.setOnTouchListener(this);
        gallery.setOnItemSelectedListener(this);

        gallery.setFadingEdgeLength(0);
        // The banner stays hidden until initView shows it.
        bannerIV.setVisibility(View.GONE);
        bannerIV.setOnClickListener(this);

        initLoadingDialog();
        // Reports a front-page view of the Latest section to the analytics service.
        Hashtable<String, String> tallavexSection = new Hashtable<String, String>();
        tallavexSection.put(TallavexService.BGO_SECTION, "Latest");
        TallavexService.getInstance().startTallavexAnalysis(TallavexService.SECTION_FRONT_CLICK,
                "Home", null, tallavexSection);

    }

    /**
     * Gives the hero title pressed feedback: selected on press, cleared on release or cancel, and
     * both release and cancel open the hero story. Returning true consumes every touch event, so
     * this view's own click handling never runs.
     */
    public boolean onTouch(View v, MotionEvent m) {

        int id = v.getId();
        int action = m.getAction();
        Log.d("CNNGo", "action = " + action);
        if (id == R.id.switcher_text) {
            if (action == MotionEvent.ACTION_DOWN) {
                mainView.setSelected(true);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {

                mainView.setSelected(false);
                showDetail(cnngoApplication.homeItem);
            }
        }

        return true;
    }

    /**
     * init Gallery View
     */
    public void initView() {
        // Sets count, compareSize and the textViews size that bindListItemView and
        // handleImageClick rely on, then attaches the adapter and loads the hero.
        Item item = cnngoApplication.homeItem;
        count = cnngoApplication.homeLatestList.size();
        // The array grows but never shrinks; a new array drops the title views recorded so far,
        // and bindListItemView records them again as pages are bound.
        if (textViews.length < count) {
            textViews = new TextView[count];
        }
        // With 10 items compareSize is 9.
        compareSize = count - 1;
        PagePointUtils pagePointUtils = new PagePointUtils();

        // The dot array's length becomes the adapter size, and onItemSelected indexes the dots by
        // gallery position.
        imageViews = pagePointUtils.getImageViewArray(this, count);
        imageAdapter.size = imageViews.length;
        gallery.setAdapter(imageAdapter);
        gallery.setHandler(handler);
        // Placeholder shown until a hero bitmap is set below.
        mainIV.setImageResource(R.drawable.ic_loading_2x1);
        // A hero image already on disk is shown at once; otherwise it is downloaded and decoded on
        // a background task and set when that task succeeds.
        if (ImageService.isImageExists(item.bPath)) {
            mainIV.setImageBitmap(ImageService.getShowBitmap(item, true));
        } else {
            new AsyncServerTask(this) {

                protected void doSuccess(Object object) {
                    Bitmap bm = (Bitmap) object;
                    // decodeByteArray returns null for bytes it cannot decode; then the
                    // placeholder stays and the hero background is set behind it.
                    if (bm != null) {
                        mainIV.setImageBitmap(bm);
                    } else {
                        mainIV.setBackgroundResource(R.drawable.loading_hero);
                    }

                }

                protected Object doSeverRequest(Object... params) throws BusinessException {
                    String imagePath = (String) params[0];
                    byte[] imgData = CnngoService.getInstance().downloadImage(imagePath);
                    return BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                }
            }.execute(item.bPath);
        }

        mainView.setText(String.valueOf(item.title));
        // The banner is shown and the loading dialog closed only here, once the list is in place.
        bannerIV.setVisibility(View.VISIBLE);
        loadingDialog.hide();
    }

    /**
     * init All Animation
     */
    public void initAllAnimation() {
        // Builds one fade-in and one fade-out set, each holding one animation from the anim
        // resources.
        animationSetIn = new AnimationSet(true);
        animationSetOut = new AnimationSet(true);
        fadeinAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        fadeoutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        animationSetIn.addAnimation(fadeinAnimation);
        animationSetOut.addAnimation(fadeoutAnimation);
    }

    /**
     * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected (android.widget.AdapterView,
     *      android.view.View, int, long)
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Keeps the page for tap mapping and marks only the dot at that page white, the rest gray.
        this.position = position;
        int length = imageViews.length;
        for (int i = 0; i < length; i++) {
            if (i != position) {
                imageViews[i].setBackgroundResource(R.drawable.gray_point);
            } else {
                imageViews[i].setBackgroundResource(R.drawable.white_point);
            }
        }
    }

    /**
     * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected (android.widget.AdapterView)
     */
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * @see android.widget.ViewSwitcher.ViewFactory#makeView()
     */
    public View makeView() {
        // Each child is an ImageView on a black background, stretched with FIT_XY and sized to
        // wrap its content in a FrameLayout.
        ImageView i = new ImageView(this);
        i.setBackgroundColor(0xFF000000);
        i.setScaleType(ImageView.ScaleType.FIT_XY);
        i.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return i;
    }

    @Override
    protected View bindListItemView(int position, View convertView, ViewGroup parent) {

        HomeHolderView holderView = null;

        int leftUp = 0;
        int centerUp = 0;
        int rightUp = 0;
        int leftDown = 0;
        int centerDown = 0;
        int rightDown = 0;

        // Top row is page * 6 + column - 1, bottom row adds 3. Example: page 2 gives top 12, 13,
        // 14 and bottom 15, 16, 17.
        leftUp = position * GROUP + LEFT - 1;
        centerUp = position * GROUP + CENTER - 1;
        rightUp = position * GROUP + RIGHT - 1;
        leftDown = position * GROUP + LEFT - 1 + GROUP / 2;
        centerDown = position * GROUP + CENTER - 1 + GROUP / 2;
        rightDown = position * GROUP + RIGHT - 1 + GROUP / 2;

        Item leftUpItem = null;
        Item centerUpItem = null;
        Item rightUpItem = null;
        Item leftDownItem = null;
        Item centerDownItem = null;
        Item rightDownItem = null;
        // An index below 0 or past compareSize leaves its item null; with 10 items, page 1 fills
        // indices 6 to 9 and leaves 10 and 11 empty.
        if (latestList != null && latestList.size() > 0) {
            leftUpItem = ((leftUp > compareSize) || (leftUp < 0)) ? null : latestList.get(leftUp);
            centerUpItem = ((centerUp > compareSize) || (centerUp < 0)) ? null : latestList
                    .get(centerUp);
            rightUpItem = ((rightUp > compareSize) || (rightUp < 0)) ? null : latestList
                    .get(rightUp);
            leftDownItem = ((leftDown > compareSize) || (leftDown < 0)) ? null : latestList
                    .get(leftDown);
            centerDownItem = ((centerDown > compareSize) || (centerDown < 0)) ? null : latestList
                    .get(centerDown);
            rightDownItem = ((rightDown > compareSize) || (rightDown < 0)) ? null : latestList
                    .get(rightDown);

        }

        // A new page view fills only the tiles that have items, keeps their views in a
        // HomeHolderView tag and records each title view under its list index.
        if (convertView == null) {

            convertView = this.getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
            holderView = new HomeHolderView();

            if (leftUpItem != null) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.left_up_image);
                TextView textView = (TextView) convertView.findViewById(R.id.left_up_text);
                imageView.setImageBitmap(ImageService.getShowBitmap(leftUpItem, false, handler));
                imageView.setVisibility(View.VISIBLE);
                textView.setText(leftUpItem.title);
                holderView.left_up_image = imageView;
                holderView.left_up_text = textView;
                // Recorded so handleImageClick, showDetail and onRestart can restyle this title by
                // list index.
                textViews[leftUp] = textView;
            }
            if (centerUpItem != null) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.center_up_image);
                TextView textView = (TextView) convertView.findViewById(R.id.center_up_text);
                imageView.setImageBitmap(ImageService.getShowBitmap(centerUpItem, false, handler));
                textView.setText(centerUpItem.title);
                imageView.setVisibility(View.VISIBLE);
                holderView.center_up_image = imageView;
                holderView.center_up_text = textView;
                textViews[centerUp] = textView;
            }
            if (rightUpItem != null) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.right_up_image);
                TextView textView = (TextView) convertView.findViewById(R.id.right_up_text);
                imageView.setImageBitmap(ImageService.getShowBitmap(rightUpItem, false, handler));
                textView.setText(rightUpItem.title);
                imageView.setVisibility(View.VISIBLE);
                holderView.right_up_image = imageView;
                holderView.right_up_text = textView;
                textViews[rightUp] = textView;
            }
            if (leftDownItem != null) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.left_down_image);
                TextView textView = (TextView) convertView.findViewById(R.id.left_down_text);
                imageView.setImageBitmap(ImageService.getShowBitmap(leftDownItem, false, handler));
                textView.setText(leftDownItem.title);
                imageView.setVisibility(View.VISIBLE);
                holderView.left_down_image = imageView;
                holderView.left_down_text = textView;
                textViews[leftDown] = textView;
            }
            if (centerDownItem != null) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.center_down_image);
                TextView textView = (TextView) convertView.findViewById(R.id.center_down_text);
                imageView.setImageBitmap(ImageService.getShowBitmap(centerDownItem, false, handler));
                textView.setText(centerDownItem.title);
                imageView.setVisibility(View.VISIBLE);
                holderView.center_down_image = imageView;
                holderView.center_down_text = textView;
                textViews[centerDown] = textView;
            }
            if (rightDownItem != null) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.right_down_image);
                TextView textView = (TextView) convertView.findViewById(R.id.right_down_text);
                imageView.setImageBitmap(ImageService.getShowBitmap(rightDownItem, false, handler));
                textView.setText(rightDownItem.title);
                imageView.setVisibility(View.VISIBLE);
                holderView.right_down_image = imageView;
                holderView.right_down_text = textView;
                textViews[rightDown] = textView;
            }
            convertView.setTag(holderView);
        } else {
            // On reuse, every slot is rebound to this page's item, and slots past the list end
            // are cleared.
            holderView = (HomeHolderView) convertView.getTag();
            bindReusedTile(convertView, R.id.left_up_image, R.id.left_up_text, leftUpItem, leftUp);
            bindReusedTile(convertView, R.id.center_up_image, R.id.center_up_text, centerUpItem,
                    centerUp);
            bindReusedTile(convertView, R.id.right_up_image, R.id.right_up_text, rightUpItem,
                    rightUp);
            bindReusedTile(convertView, R.id.left_down_image, R.id.left_down_text, leftDownItem,
                    leftDown);
            bindReusedTile(convertView, R.id.center_down_image, R.id.center_down_text,
                    centerDownItem, centerDown);
            bindReusedTile(convertView, R.id.right_down_image, R.id.right_down_text,
                    rightDownItem, rightDown);
        }

        return convertView;
    }

    /**
     * Rebinds one tile of a reused page view by looking its views up by id. With an item it loads
     * the thumbnail, shows the image, sets the title and records the title view; without one it
     * clears image and title so the page shown before leaves nothing behind.
     */
    private void bindReusedTile(View convertView, int imageId, int textId, Item item,
            int itemIndex) {
        ImageView imageView = (ImageView) convertView.findViewById(imageId);
        TextView textView = (TextView) convertView.findViewById(textId);
        if (item != null) {
            imageView.setImageBitmap(ImageService.getShowBitmap(item, false, handler));
            imageView.setVisibility(View.VISIBLE);
            textView.setText(item.title);
            textViews[itemIndex] = textView;
        } else {
            imageView.setImageDrawable(null);
            textView.setText("");
        }
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.main;
    }

    /**
     * Forwards fling gestures to the gallery so that a fling detected here pages it.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return gallery.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Maps a tap on the gallery to a tile. The width splits into three columns and a 320-pixel
     * height into two rows of 160. Example: with screenWidth 480, xLeft is 160 and xCenter is 320,
     * so x = 200, y = 250 on page 1 gives index 6 + 2 - 1 + 3 = 10.
     */
    private void handleImageClick(float x, float y) {
        // Taps are ignored during a section reload.
        if ((!isLoading)) {
            Log.d("CNNGo", "x = " + x + " y = " + y);
            float height = 320.0F;
            int xLeft;
            int xCenter;
            float yDown;
            int index = -1;
            // Integer column edges: with screenWidth 481, screenWidth / 3 truncates to 160 before
            // doubling, so xLeft is 160 and xCenter 320.
            xLeft = screenWidth / 3;
            xCenter = screenWidth / 3 * 2;
            yDown = height / 2;

            // Each zone includes its right and bottom edges, so x equal to xLeft falls in the left
            // column and y equal to 160 in the top row; x or y at 0 or below, or y above 320,
            // matches no zone.
            if ((x > 0) && (x <= xLeft) && (y > 0) && (y <= yDown)) {
                index = position * GROUP + LEFT - 1;
            } else if ((x > xLeft) && (x <= xCenter) && (y > 0) && (y <= yDown)) {
                index = position * GROUP + CENTER - 1;
            } else if ((x > xCenter) && (x <= screenWidth) && (y > 0) && (y <= yDown)) {
                index = position * GROUP + RIGHT - 1;
            } else if ((x > 0) && (x <= xLeft) && (y > yDown) && (y <= height)) {
                index = position * GROUP + LEFT - 1 + GROUP / 2;
            } else if ((x > xLeft) && (x <= xCenter) && (y > yDown) && (y <= height)) {
                index = position * GROUP + CENTER - 1 + GROUP / 2;
            } else if ((x > xCenter) && (x <= screenWidth) && (y > yDown) && (y <= height)) {
                index = position * GROUP + RIGHT - 1 + GROUP / 2;
            }
            // A tap that matches no zone leaves index at -1 and opens nothing.
            if (index >= 0 && index < count) {
                // Stored so showDetail(null) and onRestart can later reset this title's highlight.
                this.index = index;
                // Marks the tapped title blue with white text when its view has been bound.
                if (textViews[index] != null) {
                    textViews[index].setBackgroundResource(R.color.blue);
                    textViews[index].setTextColor(getResources().getColor(R.color.white));
                }
                // latestList is indexed directly, so it must hold count items.
                showDetail(latestList.get(index));
            }
        }

    }

    /**
     * A null item resets the highlight of the last tapped title and rebinds the tiles. A non-null
     * item opens the story screen only once sections has loaded, since the section name goes into
     * the intent; until then the tap does nothing.
     */
    private void showDetail(Item item) {
        if (item == null) {
            if (textViews[index] != null) {
                textViews[index].setBackgroundResource(R.drawable.focus_bg);
                textViews[index].setTextColor(getResources().getColor(R.color.blue));
                imageAdapter.notifyDataSetChanged();
            }
        } else if (sections != null) {

            item.type.trim();

            Intent intent = new Intent(this, StoriesActivity.class);
            intent.putExtra("key_item", item);
            intent.putExtra("key_type", "home");
            // Section name of the currently selected tab.
            intent.putExtra("key_section", sections.get(sectionPosition).section);
            startActivity(intent);
        }

    }

    /**
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View view) {
        // Opens the expanded ad screen with the current ad item.
        if (view.getId() == R.id.banner) {

            Intent adView = new Intent(this, ADExpandedActivity.class);
            adView.putExtra("key_ad", adItem);
            startActivity(adView);
        }
    }

    @Override
    protected void preRemoteData() {

        // Listens for the image-download notice so tiles are rebound as images arrive;
        // unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Constants.ACTION_NOTIFY_DOWN_IMAGE);
        registerReceiver(br, filter);

        /** add section view **/

        sections = cnngoApplication.homeSectionList;
        // Builds the section tabs, fetching the list first when the application has none.
        updateSectionUI();

        // With no cached list, HomeService loads it on a background task that returns null;
        // doSuccess reads the list back from cnngoApplication before calling initView.
        if (cnngoApplication.homeLatestList == null) {
            new AsyncServerTask(this) {

                protected void doSuccess(Object object) {

                    latestList = cnngoApplication.homeLatestList;
                    initView();
                }

                protected void doFailed(Object object) {
                    super.doFailed(object);
                    hideLoadingDialog();
                }

                protected Object doSeverRequest(Object... arg0) throws BusinessException {
                    HomeService service = new HomeService();
                    service.loadHomeLatestData(HomeActivity.this);
                    return null;
                }
            }.execute();
        } else {
            // A cached list is shown straight away.
            latestList = cnngoApplication.homeLatestList;
            initView();
        }

        // Banner task, started right after the list load; its image is the second entry of
        // ad_images, index 1.
        new AsyncServerTask(this) {

            @Override
            protected void doSuccess(Object object) {
                Bitmap bitmap = (Bitmap) object;
                bannerIV.setImageBitmap(bitmap);
            }

            @Override
            protected void doFailed(Object object) {
                super.doFailed(object);
                hideLoadingDialog();
            }

            @Override
            protected Object doSeverRequest(Object... arg0) throws BusinessException {
                CnngoService.getInstance().context = HomeActivity.this;
                // The ad item is fetched only while null; once set, this task only reloads its
                // image.
                if (null == adItem) {
                    adItem = CnngoService.getInstance().fetchAD(ADservice.getHomeADURL(false));
                }
                return ImageService.getADImage(adItem.ad_images.get(1).path);
            }

        }.execute();

    }

    /**
     * Tabs from a fresh fetch are built when the task succeeds; tabs from the cached list are
     * built through sectionLL.post, which runs later on the main thread. Either way sectionViews
     * is set only after the build has run.
     */
    private void updateSectionUI() {
        if (null == sections) {
            new AsyncServerTask(this) {

                @Override
                protected void doSuccess(Object object) {
                    sectionViews = SectionViewUtils.addSectionView(HomeActivity.this, sections,
                            sectionLL, handler);
                }

                protected Object doSeverRequest(Object... arg0) throws BusinessException {
                    // The fetched list is cached in the application so a later call finds it.
                    sections = CnngoService.getInstance().getSectionList();
                    cnngoApplication.homeSectionList = sections;
                    return null;
                }
            }.execute();

        } else {
            sectionLL.post(new Runnable() {

                @Override
                public void run() {
                    sectionViews = SectionViewUtils.addSectionView(HomeActivity.this, sections,
                            sectionLL, handler);
                }
            });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from another screen, the last tapped title gets its focus style back.
        if (textViews[index] != null) {
            textViews[index].setBackgroundResource(R.drawable.focus_bg);
            textViews[index].setTextColor(getResources().getColor(R.color.blue));
            imageAdapter.notifyDataSetChanged();
        }

        // modeFlag TESTMODE_INIT keeps the current banner. 1 and 2 fetch the banner again, with the
        // test or the homepage ad tags.
        if (cnngoApplication.modeFlag != Constants.TESTMODE_INIT) {
            // Placeholder while the banner reloads.
            bannerIV.setImageResource(R.drawable.loading_ad_android);
            new AsyncServerTask(HomeActivity.this) {

                @Override
                protected void doSuccess(Object object) {
                    Bitmap bitmap = (Bitmap) object;
                    bannerIV.setImageBitmap(bitmap);
                }

                @Override
                protected Object doSeverRequest(Object... arg0) throws BusinessException {
                    CnngoService.getInstance().context = HomeActivity.this;
                    if (cnngoApplication.modeFlag == 1) {
                        adItem = CnngoService.getInstance().fetchAD(
                                ADservice.getHomeADURL(true));
                    } else if (cnngoApplication.modeFlag == 2) {
                        adItem = CnngoService.getInstance().fetchAD(
                                ADservice.getHomeADURL(false));
                    }
                    // For any mode flag other than 1 or 2, adItem is kept and only its second
                    // image is loaded again.
                    return ImageService.getADImage(adItem.ad_images.get(1).path);
                }
            }.execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All cleanup steps share one try, so an exception in any step skips those after it and is
        // swallowed.
        try {
            unregisterReceiver(br);
            TallavexService.getInstance().endTallavexAnalysis();
            cnngoApplication.releaseAllVariable();
        } catch (Exception e) {
        }
    }

    /**
     * Receives the image-download broadcast and rebinds the tiles once a list exists.
     */
    private class ProgressBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("CNNGo", "HomeActivity onReceive BroadcastReceiver");
            if (latestList != null) {
                imageAdapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * Switches the gallery to the tab at sectionPosition. Scrolling, tile taps and hero clicks are
     * turned off and the dialog shown before the old data is dropped; doSuccess and doFailed each
     * turn them back on. The dialog closes in initView on success or in doFailed.
     */
    private void loadNextSectionData() {
        gallery.isScrollable = false;
        isLoading = true;
        loadingDialog.show();
        sectionLL.setClickable(false);
        mainIV.setClickable(false);
        // Old items and cached images are dropped before the fetch, so a failed fetch leaves the
        // list empty.
        latestList.clear();
        ImageCache.getInstance().removeAll();
        new AsyncServerTask(this) {

            @Override
            protected void doSuccess(Object object) {
                gallery.isScrollable = true;
                isLoading = false;

                // The first item with a big image path and type "article" becomes the hero.
                // heroFound stops later matches from replacing it.
                boolean heroFound = false;
                // Example: for types video, article, article, each with a bPath, item 1 becomes
                // the hero and is removed, leaving two tiles. If none qualifies, homeItem keeps
                // the earlier hero and the whole list is shown.
                int index = -1;
                ArrayList<Item> latestNextList = (ArrayList<Item>) object;
                int length = latestNextList.size();
                Item item = null;
                for (int i = 0; i < length; i++) {
                    item = latestNextList.get(i);
                    if (!heroFound && item.bPath != null && item.type.equals("article")) {
                        cnngoApplication.homeItem = item;
                        heroFound = true;
                        index = i;
                    }
                }
                if (index >= 0) {
                    latestNextList.remove(index);
                    Log.d("CNNGo", "HomeActivity remove the big picture , its index = " + index);
                }
                // Stored both here and in the application; initView reads count from the
                // application copy.
                latestList = latestNextList;
                cnngoApplication.homeLatestList = latestNextList;
                // initView rebuilds dots and arrays for the new size, reloads the hero and closes
                // the dialog.
                initView();
                imageAdapter.notifyDataSetChanged();
                mainIV.setClickable(true);

                // Reports the view with the chosen tab's section as the subsection.
                Hashtable<String, String> tallavexSection = new Hashtable<String, String>();
                tallavexSection.put(TallavexService.BGO_SECTION, "Latest");
                tallavexSection.put(TallavexService.BGO_SUBSECTION,
                        sections.get(sectionPosition).section);

                TallavexService.getInstance().startTallavexAnalysis(
                        TallavexService.SUBSECTION_FRONT_CLICK, null, "Home", tallavexSection);

            }

            @Override
            protected void doFailed(Object object) {
                // Turns back on what the start of the reload turned off; the list stays cleared.
                super.doFailed(object);
                isLoading = false;
                gallery.isScrollable = true;
                loadingDialog.hide();
                mainIV.setClickable(true);
            }

            @Override
            protected Object doSeverRequest(Object... arg0) throws BusinessException {
                StringBuffer buffer = new StringBuffer();
                // Tab 0's latest URL gets a trailing question mark; other tabs' URLs are used as
                // they are, and the fetch passes 13 as its second argument.
                if (sectionPosition == 0) {
                    buffer.append(sections.get(sectionPosition).latest).append("?");
                } else {
                    buffer.append(sections.get(sectionPosition).latest);
                }
                CnngoService cnngoService = CnngoService.getInstance();
                return cnngoService.fetchLatestData(buffer.toString(), 13);
            }

        }.execute();
    }
}
