/*
 * Shows a pushed message either as a full-screen layout (title, icon, image gallery with position
 * indicators, expandable description and download button) or as a plain alert dialog, chosen by
 * the showtype extra. onCreate reads the intent extras into fields, broadcasts the app's active
 * state, builds the chosen view and reports a display statistic to the stat service.
 * handleDownloadClick drives the download path: it records a click statistic, checks the network,
 * may show a warning dialog, and ends in a download broadcast that finishes the activity.
 */
package com.lenovo.lsf.push.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.lsf.push.log.LogDispatcher;
import com.lenovo.lsf.push.log.LogLevel;
import com.lenovo.lsf.push.service.PackageIntentHelper;
import com.lenovo.lsf.push.service.SysMessageIntentService;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示推送消息，包括对话框视图和弹窗提示。
 */
public class DisplayActivity extends Activity {
    /**
     * Extra "showtype": "Dialog" or "Alert" selects the view, and any other value, including null,
     * makes onCreate finish at once. It is read again in onWindowFocusChanged to skip the
     * description check for alerts.
     */
    private String showType;
    /**
     * Message id from the intent, suffixed with _d, _e or _c for statistics and used as the
     * downloaded file's name.
     */
    String messageFbid;
    private String title;
    /**
     * Download location, forwarded unchanged in the download broadcast.
     */
    private String url;
    
    /**
     * Gallery adapter, set only on the Dialog path and cleared in onDestroy.
     */
    private ImageListAdapter imageAdapter = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Intent intent = getIntent();
        showType = intent.getStringExtra("showtype");
        title = intent.getStringExtra("title");
        messageFbid = intent.getStringExtra("messagefbid");
        url = intent.getStringExtra("url");

		/* 广播激活状态及图标 */
		Intent orderintent = new Intent();
		// Sent before any view is built and whatever the showType: the active flag defaults to
		// true when the extra is absent, and the icon is added only when present.
		orderintent.setAction("com.lenovo.lsf.intent.ACTIVE_APP");
		orderintent.putExtra("active",
				intent.getBooleanExtra("active", true));
		if (intent.getStringExtra("activeIcon") != null)
			orderintent.putExtra("activeIcon",
					intent.getStringExtra("activeIcon"));
		this.sendBroadcast(orderintent);
		
        logDebug(this, "onCreate >>>> info[showType=" + showType + ", intent=" + intent.toURI());
        // Dialog and Alert both count as displayed (_d). Anything else is reported with _e and the
        // activity closes without showing anything.
        if("Dialog".equals(showType)) {
            showDialogView();
            reportStat(displayStatType, messageFbid + "_d");
        }else if("Alert".equals(showType)) {
            showAlertDialog();
            reportStat(displayStatType, messageFbid + "_d");
        }else{
            reportStat(displayStatType, messageFbid + "_e");
            logDebug(this, "onCreate >> unknow showType, finish my self");
            finish();
        }
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what ResourcesManager holds, including image loads started in showDialogView.
        ResourcesManager.release();
        imageAdapter = null;
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The alert path never sets the dialog layout, so the description views looked up below do
        // not exist there.
        if("Alert".equals(showType)) {
            return;
        }
        
        final View root = findViewById(android.R.id.content);
        String dialogdesc = getIntent().getStringExtra("dialogdesc");
        ImageView more = (ImageView)findViewById(
                DisplayManager.getResourceId(this, getPackageName(), "id", "msg_desc_more"));
        TextView desc = (TextView)findViewById(
                DisplayManager.getResourceId(this, getPackageName(), "id", "msg_desc"));
        desc.setText(dialogdesc);
        
        /* 文字宽度超过四倍控件宽度时显示展开按钮 */
        float maxWidth = desc.getWidth() * 4.0f;
        logDebug(this, "w,h=" + desc.getWidth() + "," + desc.getHeight() + ", root w,h=" + root.getWidth() + "," + root.getHeight());
        Paint pt= new Paint();  
        pt.setTextSize(19);  
        // A missing description measures as 0 and never shows the button.
        float nLen = dialogdesc == null ? 0 : pt.measureText(dialogdesc);
        if(nLen > maxWidth){  
            more.setVisibility(View.VISIBLE);
            more.setOnClickListener(new ExpandToggleListener(this, desc, more));
        }else{
            desc.setText(dialogdesc);
            more.setVisibility(View.GONE);
        }
    }

    private void showDialogView() {
        setContentView(DisplayManager.getResourceId(this, getPackageName(), "layout", "push_msg_dialog"));
        Intent intent = getIntent();
        String dialogImages = null;
        String dialogIconUrl = intent.getStringExtra("dialogiconurl");
        String dialogTextBtn = intent.getStringExtra("dialogbutton");
        dialogImages = intent.getStringExtra("dialogimages");
        ArrayList<Object> imgList = new ArrayList<Object>();
        // A comma-separated value gives one entry per part, a value without commas is a single
        // entry, and a missing extra leaves the list empty. For "a,b,c" the list is [a, b, c].
        // String.split drops trailing empty parts, so "a,b," gives two entries.
        if(dialogImages!=null&&dialogImages.indexOf(",")!=-1){
            String[] str=dialogImages.split(",");  
            if(str!=null){  
                for(String s : str){
                    Log.i("dialogImage url", s);
                    imgList.add(s);
                }
            }
        }else if(dialogImages!=null){
            imgList.add(dialogImages);
        }

        logDebug(this, "setupDialogView >>>> info[title=" + title + ", desc="
                + ", icon=" + dialogIconUrl 
                + ", imgs=" + imgList 
                + "textBtn = " + dialogTextBtn);
        
        findViewById(DisplayManager.getResourceId(this, getPackageName(), "id", "msg_back"))
            .setOnClickListener(new CloseClickListener(this));
        
        ((TextView)findViewById(
                DisplayManager.getResourceId(this, getPackageName(), "id", "msg_title")))
                .setText(title);
        
        ImageView messageIcon = (ImageView)findViewById(
                DisplayManager.getResourceId(this, getPackageName(), "id", "msg_icon"));
        // A placeholder drawable is shown until the remote icon loads through the callback. With
        // no icon URL the view is left untouched.
        if(!TextUtils.isEmpty(dialogIconUrl)) {
            messageIcon.setImageResource(
                    DisplayManager.getResourceId(this, getPackageName(), "drawable", "push_sys_notify"));
            ResourcesManager.loadImage(dialogIconUrl, 
                    new ImageViewDrawableCallback(this, messageIcon));
        }
        
        imageAdapter = new ImageListAdapter(this, imgList);
        Gallery imgsGallery = (Gallery)findViewById(
                DisplayManager.getResourceId(this, getPackageName(), "id", "msg_imgs"));
        imgsGallery.setAdapter(imageAdapter);
        imgsGallery.setOnItemSelectedListener(new ItemSelectionListener(this));
        
        ViewGroup indicator = (ViewGroup)findViewById(
                DisplayManager.getResourceId(this, getPackageName(), "id", "msg_imgs_indicator"));
        // One indicator per image. createIndicator marks index 0 selected, which matches
        // selectIndicator treating an untagged container as position 0.
        if(imgList!=null&&!imgList.isEmpty()){
            int imgCount = imgList.size();
            for(int i = 0; i < imgCount; i++) {
                indicator.addView(createIndicator(i));
            }
        }
        // With three or more images the gallery opens on the second one without animation. For
        // three images, index 1 is selected and its indicator lit.
        if(imgList.size() > 2) {
            imgsGallery.setSelection(1, false);
            selectIndicator(1);
        }
        
        findViewById(DisplayManager.getResourceId(this, getPackageName(), "id", "msg_download"))
            .setOnClickListener(new CancelNotificationClickListener(this));
    }
    
    private View createIndicator(int index) {
        ImageView txtIndicator = new ImageView(DisplayActivity.this);
        LinearLayout.LayoutParams indicatorLayoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Every indicator after the first gets a 20-pixel left margin, and only the first starts
        // selected.
        if(index > 0) {
            indicatorLayoutParam.leftMargin = 20;
        }else{
            txtIndicator.setSelected(true);
        }
        txtIndicator.setLayoutParams(indicatorLayoutParam);  
        txtIndicator.setImageResource(
                DisplayManager.getResourceId(this, getPackageName(), "drawable", "push_indicator_selector")); 
        return txtIndicator;
    }
    
    /**
     * The container's tag stores the lit position. The method deselects that child (child 0 when
     * there is no tag yet) before lighting the new one and storing its position, so exactly one
     * indicator stays selected.
     */
    final void selectIndicator(int position){
        ViewGroup indicator = 
                (ViewGroup)findViewById(
                        DisplayManager.getResourceId(this, getPackageName(), "id", "msg_imgs_indicator"));
        Integer currentPos = (Integer)indicator.getTag();
        indicator.getChildAt(currentPos == null ? 0 : currentPos).setSelected(false);
        
        indicator.getChildAt(position).setSelected(true); 
        indicator.setTag(position);
    }
    
    private void showAlertDialog() {
        // Makes the activity window transparent, so only the alert is visible over what lies
        // behind it.
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        
        Intent intent = getIntent();
        String alertTitle = intent.getStringExtra("title");
        String negativeButton = intent.getStringExtra("alertnegativebutton");
        String positiveButton = intent.getStringExtra("alertpositivebutton");
        String alertIconUrl = intent.getStringExtra("alerticonurl");
        String alertDesc = intent.getStringExtra("alertdesc");
        
        logDebug(this, "onCreate >>>> info[title=" + alertTitle + ", b1=" + negativeButton 
                + ", b2=" + positiveButton + ", iconurl=" + alertIconUrl + ", desc=" + alertDesc);
        // The negative button closes both the dialog and the activity. The positive button and a
        // back-key cancel go to their own listeners.
        AlertDialog alertDialog = 
                new AlertDialog.Builder(this)
                .setTitle(alertTitle)
                .setIcon(android.R.drawable.ic_dialog_info) 
                .setMessage(alertDesc)
                
                .setNegativeButton(negativeButton, new DismissAndFinishListener(this))  
                .setPositiveButton(positiveButton, new CancelNotificationDialogListener(this))
                
                .setOnCancelListener(new DialogCancelListener(this)) 
                .create();
        alertDialog.show();
    }
    
    /**
     * The click (_c) is reported first, so it counts even if a warning dialog is later cancelled.
     * Wi-Fi downloads immediately, mobile data asks for confirmation with dialog 0, and any other
     * type, including none, shows dialog 1.
     */
    final void handleDownloadClick() {
        reportStat(clickStatType, messageFbid + "_c");
        String netType = DisplayTrigger.getNetworkType(this);
        logDebug(this, "downloadApp >>>> network type=" + netType);
        if("wifi".equals(netType)) {
            sendDownloadBroadcast();
        }else if("mobile".equals(netType)){
            showDialog(0);
        }else{
            showDialog(1);
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Ids match handleDownloadClick. Dialog 0 warns about mobile data and offers download,
        // cancel or network setup. Dialog 1 reports no network, and its OK opens network settings.
        // Activity creates each id's dialog once and reuses it.
        switch(id){
        case 0:
            dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(DisplayManager.getResourceId(this, getPackageName(), "string", "warring_network_mobile"))
                .setPositiveButton(android.R.string.ok, new StartDownloadClickListener(this))
                .setNegativeButton(android.R.string.cancel, new DismissDialogListener(this))
                .setNeutralButton(
                        DisplayManager.getResourceId(this, getPackageName(), "string", "text_setupnetwork"), 
                        new WifiSettingsClickListener(this))
                .create();
            break;
        case 1:
            dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(DisplayManager.getResourceId(this, getPackageName(), "string", "warring_no_network"))
                .setPositiveButton(android.R.string.ok, new WifiSettingsClickListener(this))
                .setNegativeButton(android.R.string.cancel, new DismissDialogListener(this))
                .create();
            break;
        default:
            dialog = null;
            break;
        }
        
        return dialog;
    }
    
    final void sendDownloadBroadcast() {
        Intent intent = new Intent("com.lenovo.les.device.intent.action.ACTION_START_DOWNLOAD");
        // Targets the broadcast through PackageIntentHelper before the extras are added.
        PackageIntentHelper.withPackageName(this, intent);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("fbid", messageFbid);
        ResourcesManager rm=ResourcesManager.getInstance(this);
        // The file is named from the message id: fbid 123 becomes 123.apk under the LSF_PUSH
        // location built by ResourcesManager.
        intent.putExtra("filepath", rm.buildFilePath("LSF_PUSH", messageFbid+".apk"));
        sendBroadcast(intent);
        
        // The activity closes as soon as the download request is sent.
        finish();
    }
    
    final void openWifiSettings() {
        startActivity(new Intent("android.settings.WIFI_SETTINGS"));
    }
    
    private void reportStat(String statType, String fbid) {
        // Each statistic is a separate service start carrying the type and the suffixed id, such
        // as "display" with "123_d".
        Intent intent0 = SysMessageIntentService.buildIntent(this, 
                "com.lenovo.leos.push.intent.SYS_NOTIFICATION_STAT");
        Intent intent = PackageIntentHelper.withPackageName(this, intent0);
        intent.putExtra("statType", statType);
        intent.putExtra("messageFBID", fbid);
        startService(intent);
    }
    
    /**
     * Stat types paired with the suffixes _d and _e for display and _c for click.
     */
    private final String displayStatType = "display";
    private final String clickStatType = "click";
    
    /**
     * Shared debug logger under the DisplayActivity tag. It is static, so it works with any
     * Context.
     */
    static void logDebug(Context context, String log) {
        LogDispatcher.log(context, LogLevel.DEBUG, "DisplayActivity", log);
    }
}
