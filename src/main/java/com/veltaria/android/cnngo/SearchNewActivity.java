/*
 * Lets the user build a search from a keyword plus optional city, section and type filters, then
 * opens SearchResultActivity with them packed in a SearchItem. onClick acts on whichever view was
 * tapped. The city picker fetches the city list through CnngoService and caches it; the section
 * and type pickers use local data. Each picker's dialog listener writes the chosen value into the
 * matching field and label, and the section dialog reads the fixed list built in preRemoteData.
 * When the keyword is TESTMODE, the search button toggles the test ad mode instead of searching.
 */
package com.veltaria.android.cnngo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaria.android.cnngo.bean.CityItem;
import com.veltaria.android.cnngo.bean.SearchItem;
import com.veltaria.android.cnngo.bean.SectionItem;
import com.veltaria.android.cnngo.exceptiion.BusinessException;
import com.veltaria.android.cnngo.service.CnngoService;
import com.veltaria.android.cnngo.utils.AsyncServerTask;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class SearchNewActivity extends BaseActivity {
    private TextView cityView;
    private TextView sectionView;
    private TextView typeView;
    private Button searchBtn;
    private EditText keywordET;

    /**
     * Each filter starts as the ALL constant itself, and the search step treats that exact
     * reference as no filter.
     */
    private String cityName = ALL;
    private String sectionName = ALL;
    private String typeName = ALL;
    private String keyword;

    /**
     * One builder serves the city, section and type pickers. Each picker sets the title and items
     * before calling create, so a new dialog shows only its own entries.
     */
    private AlertDialog.Builder builder;

    /**
     * City entries in dialog order, so a tapped position indexes straight into this list; the city
     * request fills it.
     */
    private ArrayList<CityItem> cityList;
    /**
     * Section entries in dialog order; position 0 is the ALL entry.
     */
    private ArrayList<SectionItem> sectionList;

    private final static String EXPLORATIONS = "Explorations";

    private static final String ALL = "All";

    private static final String TESTMODE = "testmode";

    private static final String SEARCH_CNNGO = "Search CNNGo";

    @Override
    protected int getMainLayoutId() {
        return R.layout.search_new;
    }

    @Override
    protected void preLocalData() {

    }

    @Override
    protected void preRemoteData() {
        // Builds eight fixed sections. Position 0 is the ALL entry, and only its label is assigned
        // here. The other seven get a label, a lower-case name and a latest-content address, so a
        // dialog position maps directly onto this list.
        cityList = new ArrayList<CityItem>();
        sectionList = new ArrayList<SectionItem>();

        for (int i = 0; i < 8; i++) {
            SectionItem sectionItem = new SectionItem();

            if (i == 0) {
                sectionItem.section = ALL;
            } else if (i == 1) {
                sectionItem.section = "Life";
                sectionItem.name = "life";
                sectionItem.latest = "http://www.cnngo.com/rest/content/latest?section=life";
            } else if (i == 2) {
                sectionItem.section = "Eat";
                sectionItem.name = "eat";
                sectionItem.latest = "http://www.cnngo.com/rest/content/latest?section=eat";
            } else if (i == 3) {
                sectionItem.section = "Drink";
                sectionItem.name = "drink";
                sectionItem.latest = "http://www.cnngo.com/rest/content/latest?section=drink";
            } else if (i == 4) {
                sectionItem.section = "Shop";
                sectionItem.name = "shop";
                sectionItem.latest = "http://www.cnngo.com/rest/content/latest?section=shop";
            } else if (i == 5) {
                sectionItem.section = "Play";
                sectionItem.name = "play";
                sectionItem.latest = "http://www.cnngo.com/rest/content/latest?section=play";
            } else if (i == 6) {
                sectionItem.section = "Escape";
                sectionItem.name = "escape";
                sectionItem.latest = "http://www.cnngo.com/rest/content/latest?section=escape";
            } else if (i == 7) {
                sectionItem.section = "Visit";
                sectionItem.name = "visit";
                sectionItem.latest = "http://www.cnngo.com/rest/content/latest?section=visit";
            }

            sectionList.add(sectionItem);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cityView = (TextView) findViewById(R.id.city);
        sectionView = (TextView) findViewById(R.id.section);
        typeView = (TextView) findViewById(R.id.type);
        searchBtn = (Button) findViewById(R.id.search);
        keywordET = (EditText) findViewById(R.id.editText);

        cityView.setOnClickListener(this);
        sectionView.setOnClickListener(this);
        typeView.setOnClickListener(this);
        searchBtn.setOnClickListener(this);

        builder = new AlertDialog.Builder(this);
    }

    @Override
    public void onClick(View view) {
        int click = view.getId();

        if (click == R.id.city) {
            // Search is disabled while the city list loads. Both doSuccess and doFailed enable it
            // again, so a failed request does not leave the button unclickable.
            searchBtn.setClickable(false);

            new AsyncServerTask(SearchNewActivity.this) {
                @SuppressWarnings("unchecked")
                @Override
                protected void doSuccess(Object result) {
                    // The cast matches doSeverRequest, which returns the display names with ALL
                    // first.
                    ArrayList<String> list = (ArrayList<String>) result;

                    final String[] mArray = list.toArray(new String[list.size()]);

                    builder.setTitle(R.string.city);

                    DialogInterface.OnClickListener cityListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int pos) {
                            // pos indexes both mArray and cityList, which line up because both
                            // begin with the ALL entry. For example, with server cities Tokyo and
                            // Seoul the dialog shows All, Tokyo, Seoul, and picking position 2
                            // reads Seoul's item.
                            cityName = cityList.get(pos).name;

                            cityView.setText(cityList.get(pos).city);
                        }
                    };

                    builder.setItems(mArray, cityListener);
                    builder.create().show();

                    searchBtn.setClickable(true);
                }

                @Override
                protected void doFailed(Object result) {
                    searchBtn.setClickable(true);
                }

                @Override
                protected Object doSeverRequest(Object... params) throws BusinessException {
                    // The server list is fetched once and kept on the application object, so later
                    // opens of the picker skip the network call.
                    if (cnngoApplication.cityList == null) {
                        cnngoApplication.cityList = CnngoService.getInstance().getCityList();
                    }

                    ArrayList<String> mList = new ArrayList<String>();

                    // ALL goes first so that position 0 in the dialog means no city filter.
                    mList.add(ALL);

                    final int length = cnngoApplication.cityList.size();

                    for (int i = 0; i < length; i++) {
                        CityItem item = cnngoApplication.cityList.get(i);
                        mList.add(item.city);
                    }

                    // A local ALL item, with only its display name set, mirrors position 0 of
                    // mList.
                    CityItem item = new CityItem();
                    item.city = ALL;

                    cityList.add(item);

                    // Walking mList keeps cityList in display order; each shown name adds the next
                    // server item with that name.
                    int from = 0;
                    for (String showCity : mList.subList(1, mList.size())) {
                        for (int j = from; j < length; j++) {
                            CityItem tmp = cnngoApplication.cityList.get(j);
                            if (showCity.equals(tmp.city)) {
                                cityList.add(tmp);
                                from = j + 1;
                                break;
                            }
                        }
                    }

                    return mList;
                }
            }.execute();
        } else if (click == R.id.section) {
            // The section picker needs no network call, so the button is disabled and enabled
            // again within this same call.
            searchBtn.setClickable(false);

            ArrayList<String> list = new ArrayList<String>();
            for (SectionItem si : sectionList) {
                list.add(si.section);
            }

            final String[] mArray = list.toArray(new String[list.size()]);

            builder.setTitle(R.string.section);

            DialogInterface.OnClickListener sectionListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int pos) {
                    SectionItem item = sectionList.get(pos);

                    // Only the ALL entry has no name assigned in preRemoteData, so choosing it
                    // copies whatever its name field holds.
                    sectionName = item.name;

                    sectionView.setText(item.section);
                }
            };

            builder.setItems(mArray, sectionListener);
            builder.create().show();

            searchBtn.setClickable(true);
        } else if (click == R.id.type) {
            builder.setTitle(R.string.type);

            DialogInterface.OnClickListener typeListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int pos) {
                    // Reads the same array resource that was passed to setItems, so pos maps onto
                    // the label shown. That label becomes typeName.
                    String[] type = getResources().getStringArray(R.array.types);

                    typeView.setText(typeName = type[pos]);
                }
            };

            builder.setItems(R.array.types, typeListener);
            builder.create().show();
        } else if (click == R.id.search) {
            // Trimming means surrounding spaces do not defeat the TESTMODE check or the blank
            // check.
            keyword = keywordET.getText().toString().trim();

            // Typing TESTMODE turns the search button into a test-ad toggle; no search is started.
            if (keyword.equals(TESTMODE)) {
                String message = null;

                // A flag of TESTMODE_INIT means never set and 2 means switched off, so both offer
                // activation; 1 means active.
                if ((cnngoApplication.modeFlag == Constants.TESTMODE_INIT)
                        || (cnngoApplication.modeFlag == 2)) {
                    message = "Are you sure you want to activate test ad tags?";
                } else if (cnngoApplication.modeFlag == 1) {
                    message = "Are you sure you want to deactivate test ad tags?";
                }

                new AlertDialog.Builder(this)
                        .setTitle("Ad Test Mode")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming cycles the flag: TESTMODE_INIT goes to 1, 1
                                        // goes to 2, and 2 goes back to 1. The first confirmation
                                        // activates the mode and later ones alternate; cancel
                                        // leaves the flag unchanged.
                                        if (cnngoApplication.modeFlag == Constants.TESTMODE_INIT) {
                                            cnngoApplication.modeFlag = 1;
                                        } else if (cnngoApplication.modeFlag == 1) {
                                            cnngoApplication.modeFlag = 2;
                                        } else if (cnngoApplication.modeFlag == 2) {
                                            cnngoApplication.modeFlag = 1;
                                        }
                                    }
                                }).setNegativeButton(android.R.string.cancel, null).create().show();
            } else {
                // The SEARCH_CNNGO text is rejected like a blank entry, so submitting it shows the
                // prompt instead of searching.
                if (StringUtils.isBlank(keyword) || keyword.equals(SEARCH_CNNGO)) {
                    Toast.makeText(this, R.string.enter_key_words, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SearchResultActivity.class);
                    SearchItem item = new SearchItem();

                    // The == test holds only while the field still refers to the ALL constant it
                    // started with. In that case no city or section filter is sent and the
                    // SearchItem field becomes null. typeName is passed on unchanged, including
                    // ALL.
                    item.cityName = (cityName == ALL) ? null : cityName;
                    item.sectionName = (sectionName == ALL) ? null : sectionName;
                    item.typeName = typeName;
                    item.keyword = keyword;

                    // SearchResultActivity reads the item back under this same key.
                    intent.putExtra("key_search", item);

                    startActivity(intent);
                }
            }
        }
    }
}
