/*
 * Splash screen that checks for storage, loads startup data into the shared application object,
 * shows a splash ad, and opens the home activity after about three seconds. Five background
 * threads run with no ordering between them, and nothing here waits for them to finish. Four of
 * them each fill one field of the application object, and the fifth fetches the ad bitmap and
 * posts SHOW_AD. A separate ticker thread posts the elapsed seconds to the handler, and tick 3
 * starts the home activity. When a network error comes back through the global uncaught-exception
 * handler, the handler raises the flag that stops the ticker and shows the error dialog;
 * cancelling that dialog finishes the activity.
 */
package com.veltaria.android.cnngo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.veltaria.android.cnngo.bean.Item;
import com.veltaria.android.cnngo.bean.SplashADItem;
import com.veltaria.android.cnngo.exceptiion.CustomException;
import com.veltaria.android.cnngo.service.ADservice;
import com.veltaria.android.cnngo.service.TallavexService;
import com.veltaria.android.cnngo.service.CnngoService;
import com.veltaria.android.cnngo.service.ImageService;
import com.veltaria.android.cnngo.service.InmobiService;
import com.veltaria.android.cnngo.utils.FileUtils;

import java.util.ArrayList;

public class WelcomeActivity extends Activity {
    
    /**
     * Volatile because the main thread writes it and the ticker thread reads it. It is checked
     * only at the top of the loop, so a flag raised during a sleep still lets that tick's message
     * through; if that tick is 3, the home activity still opens.
     */
    private volatile boolean threadFlag = false;
    private boolean dialogFlag = false;
    /**
     * The single error dialog for this activity; null until showErrorDialog first builds it.
     */
    private AlertDialog alertDialog;
    /**
     * Written by the ad-loading thread and read on the main thread by the handler; stays null
     * until the ad image has been fetched.
     */
    private Bitmap bitmap = null;

    /**
     * Shares the value 1 with the first ticker message.
     */
    private final static int SHOW_AD = 1;
    
    /**
     * Built while the activity is being constructed on the main thread, so it binds to the main
     * looper and handleMessage runs on the UI thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // These codes come from CustomException when a background thread dies.
            if(msg.what == Constants.EXCEPTION_UNKNOWNHOSTEXCEPTION
                    || msg.what == Constants.EXCEPTION_CONNECTTIMEOUTEXCEPTION) {
                setThreadFlag(true);
                showErrorDialog(R.string.async_service_task_network_title, R.string.welcome_init_exception);
            }
            // The first tick also has what == 1, so it shows the ad too if the bitmap has already
            // arrived.
            if(msg.what == SHOW_AD && bitmap != null) {
                findViewById(R.id.splash_text).setVisibility(View.VISIBLE);
                ImageView iv = (ImageView) findViewById(R.id.splash_ad);
                iv.setImageBitmap(bitmap);
            }
            // 3 is the ticker's last value, so the home screen opens about three seconds after
            // onCreate unless the flag stopped the ticker earlier.
            if (msg.what == 3) {
                Intent intent = new Intent(WelcomeActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        }
        
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // Without storage nothing is loaded and the ticker never starts, so the only way out is
        // cancelling the dialog.
        if (!FileUtils.getInstance().isSDCardExist()) {
            if(alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
            showErrorDialog(R.string.error, R.string.sdcard_msg);
        } else {
            //加载数据
            initData();
            initTallavex();
            //每秒发送一次计数消息，第3秒后进入首页
            new Thread(new Runnable() {
                
                @Override
                public void run() {
                    // The elapsed seconds are sent as msg.what, so ticks arrive as 1, 2, 3.
                    int seconds=0;
                    try {
                        while (!threadFlag) {
                            seconds++;
                            Thread.sleep(1000L);
                            // Raising the flag before sending lets message 3 go out, then the loop
                            // ends.
                            if (seconds == 3) {
                                threadFlag = true;
                            } 
                            Message msg = new Message();
                            msg.what = seconds;
                            handler.sendMessage(msg);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt ends the ticker without opening the home screen.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Starts analytics with the application context, so the activity is not held, and records a
     * session start.
     */
    private void initTallavex() {
        TallavexService service = TallavexService.getInstance();
        service.initTallavexAnalysis(this.getApplicationContext());
        service.startTallavexAnalysis(TallavexService.BGO_APP_SESSION_START);
    }

    /**
     * The exception handler is installed and the shared variables are reset before any worker
     * starts, so a worker's failure is routed to this handler and its results are not wiped
     * afterwards.
     */
    private void initData() {
        InmobiService.InMobiAndroidTrack(this);
        //网络错误异常捕捉
        CustomException customException=new CustomException(handler);
        customException.activity=this;
        customException.catchUnkownException();
        
        final CnngoApplication cnngoApplication = CnngoApplication.getInstance();
        cnngoApplication.initAllVariable();
        //加载首页的section data
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                // Gives the worker thread a Looper; loop() is never called, so it never delivers
                // messages.
                Looper.prepare();
                cnngoApplication.homeSectionList = CnngoService.getInstance().getSectionList();
            }
        }).start();
        
        //加载首页中最新的文章，返回的是LIST的数据，用来初始化
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                Looper.prepare();
                // Reads at most count entries, fewer if the service returns fewer items.
                int count = 13;
                boolean findBig = false;
                int removeIndex = -1;
                ArrayList<Item> itemList = CnngoService.getInstance().fetchFreshLatest(count);
                // Only the first entry with a big picture and type "article" is taken. For
                // example, if entry 0 has only sPath and entry 1 has bPath, entry 1 becomes
                // homeItem and the rest stay in the list. Entries past index 12 are not scanned
                // but are still added below.
                for(int i=0; i<count && i<itemList.size(); i++) {
                    Item item = itemList.get(i);
                    //首页只使用大图（bPath != nil）的<第一条>新闻(type == article)
                    if(findBig == false && item.bPath != null && item.type.equals("article")) {
                        cnngoApplication.homeItem =  item;
                        findBig = true;
                        removeIndex = i;
                    }
                }
                // Removed after the scan, so the indexes do not shift while it runs.
                if(removeIndex >= 0)
                    itemList.remove(removeIndex);
                // Reuses the existing list object and clears it, so a second launch does not
                // duplicate items.
                if(cnngoApplication.homeLatestList == null) 
                    cnngoApplication.homeLatestList = new ArrayList<Item>();
                else
                    cnngoApplication.homeLatestList.clear();
                cnngoApplication.homeLatestList.addAll(itemList);
            }

        }).start();
        
        //加载选择城市的 数据 --bgn
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                Looper.prepare();
                cnngoApplication.cityList = CnngoService.getInstance().getCityList();
            }
        }).start();
        
        //加载选择城市的 数据 --end
        
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                Looper.prepare();
                // The message is sent only after bitmap is assigned, so the handler sees the
                // loaded image.
                SplashADItem item = CnngoService.getInstance().fetchSplashAD(
                        ADservice.getSplashADUrl());
                bitmap=ImageService.getADImage(item.path);
                Message msg = new Message();
                msg.what=SHOW_AD;
                handler.sendMessage(msg);
            }
        }).start();
    }
    
    private void setThreadFlag(boolean flag) {
        threadFlag = flag;
    }
    
    /**
     * Builds the dialog on the first call. Later calls only re-show a hidden dialog and ignore the
     * new title and message.
     */
    public void showErrorDialog(int errorTitle, int errorMessage) {
        if(alertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(errorTitle);
            builder.setMessage(errorMessage);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    WelcomeActivity.this.finish();
                    return;
                }
            });
            alertDialog = builder.create();
            alertDialog.show();
            // Replaces the builder's listener; cancelling closes the dialog and finishes the
            // activity.
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(alertDialog != null) {
                        alertDialog.cancel();  
                        WelcomeActivity.this.finish();
                    }
                }
            });
        }
        else if(alertDialog != null && !alertDialog.isShowing()) {
            alertDialog.show();
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        dialogFlag = !dialogFlag;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissed so its window is not left attached to the destroyed activity.
        if(alertDialog != null)
            alertDialog.dismiss();
    }
    
}
