/*
 * Runs the search described by the SearchItem passed from the search screen and lists the returned
 * items with their image, title, type and city. preLocalData reads the request and hides the
 * views, and preRemoteData fetches up to 20 results, then shows a count line and the list.
 * bindListItemView builds each row; it downloads thumbnails on demand and shares them through a
 * path-keyed cache, which onDestroy releases. Tapping a row opens StoriesActivity for that item
 * and sends a search analytics event through TallavexService.
 */
package com.veltaria.android.cnngo;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.bean.SearchItem;
import com.veltaria.android.cnngo.bean.SearchResult;
import com.veltaria.android.cnngo.exceptiion.BusinessException;
import com.veltaria.android.cnngo.service.TallavexService;
import com.veltaria.android.cnngo.service.CnngoService;
import com.veltaria.android.cnngo.service.ImageService;
import com.veltaria.android.cnngo.utils.AsyncServerTask;

import java.util.HashMap;
import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

public class SearchResultActivity extends BaseGalleryActivity implements AdapterView.OnItemClickListener {
    private Resources resources;
    private TextView resultView;
    private ListView listview;

    private SearchItem searchItem;
    private SearchResult searchResult;
    /**
     * Downloaded thumbnails keyed by image path. Rows reuse them instead of downloading again, and
     * onDestroy hands the map to ImageService to release.
     */
    private HashMap<String, Bitmap> bitmaps;

    /**
     * Type names that have their own row colour; see bindListItemView.
     */
    private static final String LIFE = "Life";
    private static final String EAT = "Eat";
    private static final String DRINK = "Drink";
    private static final String SHOP = "Shop";
    private static final String PLAY = "Play";
    private static final String ESCAPE = "Escape";
    private static final String VISIT = "Visit";

    @Override
    protected int getMainLayoutId() {
        return R.layout.search_result;
    }

    @Override
    protected void preLocalData() {
        resultView = (TextView) findViewById(R.id.result_text);
        listview = (ListView) findViewById(R.id.listview);
        listview.setOnItemClickListener(this);

        // Both views stay hidden until the search returns, and doSuccess reveals them.
        listview.setVisibility(View.GONE);
        resultView.setVisibility(View.GONE);

        resources = getResources();
        // preRemoteData and onItemClick read the filters and keyword from this object, so it must
        // be set before the request starts.
        searchItem = (SearchItem) getIntent().getParcelableExtra("key_search");

        bitmaps = new HashMap<String, Bitmap>();

        initLoadingDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void preRemoteData() {
        new AsyncServerTask(SearchResultActivity.this) {
            @Override
            protected void doSuccess(Object result) {
                loadingDialog.hide();
                resultView.setVisibility(View.VISIBLE);

                // The result line appears in both branches, but the list appears only when rows
                // came back.
                if ((latestList != null) && (latestList.size() > 0)) {
                    listview.setVisibility(View.VISIBLE);
                    listview.setAdapter(imageAdapter);
                    // total is the server's count, which can exceed the 20 rows requested. With 57
                    // matches, the line reports 57 while at most 20 rows show.
                    final int total = searchResult.total;

                    resultView.setText(Html.fromHtml(String.format(resources
                            .getString(R.string.search_result_msg), total, searchItem.keyword)));
                    imageAdapter.notifyDataSetChanged();
                } else { // response empty
                    resultView.setText(Html.fromHtml(String.format(
                            resources.getString(R.string.search_result_msg), 0, searchItem.keyword)));
                }
            }

            @Override
            protected void doFailed(Object result) {
                loadingDialog.hide();
            }

            @Override
            protected Object doSeverRequest(Object... params) throws BusinessException {
                // Null filters here mean no filter was chosen on the search screen; the last
                // argument asks for 20 items.
                searchResult = CnngoService.getInstance().fetchSearchList(searchItem.keyword,
                        searchItem.cityName, searchItem.sectionName, searchItem.typeName,
                        20);

                // The result is stored for the adapter, and nothing is returned because doSuccess
                // reads the fields directly.
                latestList = searchResult.itemList;

                return null;
            }
        }.execute();
    }

    @Override
    protected View bindListItemView(int position, View convertView, ViewGroup parent) {
        final Item item = latestList.get(position);
        final String path = item.sPath;
        final View view = getLayoutInflater().inflate(R.layout.search_result_item, parent, false);

        final ImageView imageView = (ImageView) view.findViewById(R.id.result_image);
        final TextView titleView = (TextView) view.findViewById(R.id.search_title);
        final TextView cityView = (TextView) view.findViewById(R.id.search_city);

        // Gallery items show an extra tag on their row.
        if (item.type.equals("gallery")) {
            view.findViewById(R.id.search_gallery_tag).setVisibility(View.VISIBLE);
        }

        if (StringUtils.isNotBlank(path)) {
            // A cached bitmap is used at once. Otherwise a download starts, and the decoded bitmap
            // is cached under the same path and set on this row's captured image view.
            if (bitmaps.containsKey(path)) {
                imageView.setImageBitmap(bitmaps.get(path));
            } else {
                new AsyncServerTask(SearchResultActivity.this) {
                    @Override
                    protected void doSuccess(Object result) {
                        Bitmap bitmap = (Bitmap) result;

                        bitmaps.put(path, bitmap);

                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    protected Object doSeverRequest(Object... params) throws BusinessException {
                        String url = (String) params[0];

                        byte[] bytes = CnngoService.getInstance().downloadImage(url);

                        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    }
                }.execute(path);
            }
        } else {
            // Items without an image path get a black image area and no download.
            imageView.setBackgroundColor(Color.BLACK);
        }

        titleView.setText(item.title);

        int sectionColor = Color.TRANSPARENT;
        String cityFormat = resources.getString(R.string.search_result_city);
        String typeName = item.taxonomy.typeName;
        // A missing type falls back to LIFE for the colour only; the text below still formats the
        // original value.
        typeName = (typeName == null) ? LIFE : typeName;

        // Types not listed here keep the transparent default colour.
        if (typeName.equals(LIFE)) {
            sectionColor = getResources().getColor(R.color.search_life);
        } else if (typeName.equals(EAT)) {
            sectionColor = getResources().getColor(R.color.search_eat);
        } else if (typeName.equals(DRINK)) {
            sectionColor = getResources().getColor(R.color.search_drink);
        } else if (typeName.equals(SHOP)) {
            sectionColor = getResources().getColor(R.color.search_shop);
        } else if (typeName.equals(PLAY)) {
            sectionColor = getResources().getColor(R.color.search_play);
        } else if (typeName.equals(ESCAPE)) {
            sectionColor = getResources().getColor(R.color.search_escape);
        } else if (typeName.equals(VISIT)) {
            sectionColor = getResources().getColor(R.color.search_visit);
        }

        // The format receives the colour int, then the type name, then the city name.
        cityView.setText(Html.fromHtml(String.format(cityFormat, sectionColor,
                item.taxonomy.typeName, item.taxonomy.cityName)));

        return view;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item item = latestList.get(position);

        if (item != null) {
            // The trimmed type is sent below as the second custom analytics value.
            String type = item.type.trim();

            Intent intent = new Intent(this, StoriesActivity.class);
            intent.putExtra("key_item", item);
            intent.putExtra("key_type", "search");
            // The section defaults to Latest and is overwritten below when the search was limited
            // to a section.
            intent.putExtra("key_section", "Latest");

            if (searchItem.sectionName != null) {
                intent.putExtra("key_section", searchItem.sectionName);
            }

            startActivity(intent);

            Hashtable<String, String> param = new Hashtable<String, String>();

            // The city goes into both the section field and the first custom field, and only when
            // the search was filtered by city.
            if (searchItem.cityName != null) {
                param.put(TallavexService.BGO_SECTION, searchItem.cityName);
                param.put(TallavexService.BGO_CUSTOM1, searchItem.cityName);
            }

            param.put(TallavexService.BGO_CUSTOM2, type);

            // Records the event as an app search labelled with the search term and the opened
            // item's title.
            TallavexService.getInstance().startTallavexAnalysis(TallavexService.BGO_APP_SEARCH,
                    "Search Term", item.title, param);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the thumbnails cached by the rows when the screen is destroyed.
        ImageService.releaseBitmapList(bitmaps);
    }
}
