/*
 * Base for the app's screens. onCreate removes the title bar, sets the content from
 * getMainLayoutId or from layoutView, then calls init, which creates the loading dialog and calls
 * preLocalData and then preRemoteData, both supplied by subclasses. It also provides shared header
 * setup, the navigation menu, and a network-error dialog that finishes the activity when
 * cancelled. Idle-start and idle-end analytics are sent when the app goes to the background and
 * when it comes back.
 */
package com.veltaria.android.cnngo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.veltaria.android.cnngo.ireport.ui.HeadlineActivity;
import com.veltaria.android.cnngo.service.TallavexService;
import com.github.droidfu.activities.BetterDefaultActivity;

import org.apache.commons.lang.StringUtils;

public abstract class BaseActivity extends BetterDefaultActivity implements View.OnClickListener {

    /**
     * Set in init before preLocalData, so subclasses can use it from there on.
     */
    protected CnngoApplication cnngoApplication;

    protected ImageView leftBtn, shareBtn;
    protected Button rightBtn;
    protected TextView titleView;
    protected AlertDialog loadingDialog;
    protected AlertDialog alertDialog;
    protected SharedPreferences sharedPreferences;
    protected String cityName;
    protected String className;
    protected View layoutView;

    /**
     * True between onStop finding the app in the background and the next onResume, so each idle
     * start is followed by one idle end.
     */
    protected boolean cycleFlag;
    /**
     * A subclass can set this false and supply layoutView before super.onCreate to use a prebuilt
     * view instead of a layout id.
     */
    protected boolean layoutViewFlag = true;
    
    /**
     * Every message gets the same handling, whatever its content: a toast plus the error dialog.
     */
    protected Handler baseHandler = new Handler(){
        public void handleMessage(Message msg) {
            //对话框隐藏
            if(loadingDialog != null && loadingDialog.isShowing())
                loadingDialog.hide();
            //显示错误日志
            Toast.makeText(BaseActivity.this, R.string.async_service_task_network_content, Toast.LENGTH_LONG)
                    .show();
            
            showErrorDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        cycleFlag = false;

        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences("com.veltaria.android.cnngo", Activity.MODE_PRIVATE);

        if (layoutViewFlag) {
            setContentView(getMainLayoutId());
        } else {
            setContentView(layoutView);
        }

        // An exception while setting up local or remote data shows the error dialog instead of
        // ending the activity.
        try {
            init();
        } catch (Exception e) {
            showErrorDialog();
        }

        className = this.getClass().getSimpleName();Log.d("CNNGo", "class name = "+className);

    }

    protected void init() {
        cnngoApplication = CnngoApplication.getInstance();

        // Created before preLocalData, so subclasses can call initLoadingDialog from it. It is not
        // cancelable, so the back key cannot dismiss it.
        loadingDialog = new AlertDialog.Builder(this).create();
        loadingDialog.setCancelable(false);

        preLocalData();

        preRemoteData();

    }

    /**
     * 加载数据动画
     */
    protected void initLoadingDialog() {
        loadingDialog.show();
        // Set after show(), so the dialog's own content, set up when it is first shown, does not
        // replace the loading layout.
        loadingDialog.getWindow().setContentView(R.layout.loading);
    }

    /**
     * 初始化头部
     * 
     * @param showLeft
     * @param showTitle
     * @param title
     * @param rightText
     * @param isShare
     */
    protected void preHeader(boolean showLeft, boolean showTitle, String title, String rightText,
            boolean isShare) {

        // Each header element is shown only when asked for. The title also needs non-blank text,
        // and the right button appears whenever rightText is non-blank.
        if (showLeft) {
            leftBtn = (ImageView) findViewById(R.id.left_btn);
            leftBtn.setVisibility(View.VISIBLE);
            leftBtn.setOnClickListener(this);
        }

        if (showTitle && StringUtils.isNotBlank(title)) {
            titleView = (TextView) findViewById(R.id.title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setOnClickListener(this);
            titleView.setText(title);
        }

        if (StringUtils.isNotBlank(rightText)) {
            rightBtn = (Button) findViewById(R.id.right_btn);
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.setOnClickListener(this);
            rightBtn.setText(rightText);
        }

        if (isShare) {
            shareBtn = (ImageView) findViewById(R.id.share_btn);
            shareBtn.setOnClickListener(this);
            shareBtn.setVisibility(View.VISIBLE);
        }
    }

    protected abstract int getMainLayoutId();

    /**
     * 初始化本地数据
     */
    abstract protected void preLocalData();

    /**
     * 初始化服务数据
     */
    abstract protected void preRemoteData();

    /**
     * Does nothing by default. Subclasses override it to handle the header buttons registered in
     * preHeader.
     */
    public void onClick(View v) {
    }

    /**
     * 初始化导航菜单
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.nav_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 菜单第二项动态调整名称
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reread every time the menu opens, so a newly saved city is reflected.
        cityName = sharedPreferences.getString("city_name", null);

        // Assumes the city entry is the second item of nav_menu.
        MenuItem cityItem = menu.getItem(1);

        if (StringUtils.isNotBlank(cityName)) {
            cityItem.setTitle(R.string.my_city);
        } else {
            // "Cities" stored in cityName is the marker onOptionsItemSelected checks to choose the
            // all-cities screen.
            cityName = "Cities";
            cityItem.setTitle(cityName);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * 切换进入不同的activity
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {

            case R.id.menu_latest:
                intent = new Intent(this, HomeActivity.class);
                // Brings an existing HomeActivity to the front and closes the activities above it,
                // instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                break;

            case R.id.menu_city:

                // go to home city or all cities

                intent = new Intent();

                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Relies on onPrepareOptionsMenu having set cityName when the menu was opened.
                if (cityName.equals("Cities")) {
                    intent.setClass(this, AllCitiesActivity.class);
                } else {
                    intent.setClass(this, HomeCityActivity.class);
                }

                startActivity(intent);
                break;
            case R.id.menu_search:
                // Search opens a new screen each time, without the clear-top flags.
                startActivity(new Intent(this, SearchNewActivity.class));
                break;

            case R.id.menu_i:
                intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setClass(this, HeadlineActivity.class);
                startActivity(intent);

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the dialogs here keeps their windows from outliving the activity.
        if(loadingDialog != null)
            loadingDialog.cancel();
        if(alertDialog != null)
            alertDialog.dismiss();
    }

    /*
     * 处理异常状态
     */
    public void showErrorDialog() {

        // Built once and reused. Cancelling it, for example with the back key, finishes the
        // activity.
        if (alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.async_service_task_network_title);
            builder.setMessage(R.string.async_service_task_network_content);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    if (dialog != null)
                        dialog.cancel();
                    finish();
                }
            });

            alertDialog = builder.create();

            alertDialog.show();

        } else if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
        
    }

    /**
     * 从后台返回时，结束空闲统计
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Sends the idle end only after a matching idle start in onStop.
        if (cycleFlag) {
            cycleFlag = !cycleFlag;

            TallavexService.getInstance().startTallavexAnalysis(TallavexService.BGO_APP_IDLE_END,
                    null, null);
        }
    }

    /**
     * 应用进入后台时，开始空闲统计
     */
    @Override
    protected void onStop() {

        super.onStop();

        // Only a stop caused by the whole app going to the background counts as idle. Moving
        // between the app's own screens does not.
        if (isApplicationBroughtToBackground()) {
            cycleFlag = !cycleFlag;

            TallavexService.getInstance().startTallavexAnalysis(TallavexService.BGO_APP_IDLE_START,
                    null, null);
        }
    }

    protected void hideLoadingDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.hide();
    }
}
