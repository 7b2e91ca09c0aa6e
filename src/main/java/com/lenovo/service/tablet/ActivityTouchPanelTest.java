/*
 * Runs a full-screen touch test that covers the display with a grid of white blocks, each made
 * invisible and dropped from the block map when touched. Once the map is empty, the test passes.
 * In one-key mode it returns the result to the caller and closes; otherwise it shows a success
 * dialog. The back key opens a quit dialog whose options are to keep testing, leave, or report bad
 * spots. Reporting bad spots saves a failed record and offers a service-station page, a retest
 * that rebuilds the grid, or exit.
 */
package com.lenovo.service.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.test.TouchPanelTester;

import java.util.HashMap;

public class ActivityTouchPanelTest extends BaseActivity implements OnTouchListener{
	/**
	 * Keys are block numbers (row times column count plus column). Each entry is removed when its
	 * block is touched, so an empty map means every block has been hit.
	 */
	private HashMap<Integer, ImageButton> touchBtnList = new HashMap<Integer, ImageButton>();
	private LinearLayout layout_touch_panel; //用于触摸屏检测的主布局
	private String alertTitle;
	private int width;
	private int height;
	/**
	 * Counts calls to the block touch listeners since the last initView; the tenth call shows a
	 * toast reminding the user how to quit.
	 */
	private int hitNumber;
	/**
	 * Block size in pixels; initView overrides these defaults for specific display sizes before
	 * building the grid.
	 */
	private int TOUCH_BTN_WIDTH = 40;
	private int TOUCH_BTN_HEIGHT = 42;
	/**
	 * Set from the "onKeyTest" extra. When true, results go back through setResult and the intro
	 * dialog cannot be cancelled.
	 */
	private boolean isOneKeyTest;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before setContentView, so both window calls come
	    // first.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hardware_test_touch_panel);
		layout_touch_panel = (LinearLayout)findViewById(R.id.layout_touch_panel);
		// The grid is built before the extras are read, but the block listeners check isOneKeyTest
		// only when touched, so they see the final value.
		initView();
		setClearParameter(R.id.root_hardware_test_touch_panel, null, null);
		Bundle b = this.getIntent().getExtras();
		if(b!=null){
			isOneKeyTest = b.getBoolean("onKeyTest", false);
			int seq = b.getInt("onKeyTestSeq", 0);
			// The sequence number is zero-based, so seq 2 gives the title "3. 触摸屏检测".
			alertTitle = (seq+1)+". "+"触摸屏检测";
		}
		else{
			isOneKeyTest = false;
			alertTitle = "触摸屏检测";
		}

		start();
		
		Util.SendTrack(this, "touch_panel_test", Util.GET_PHONE_MODEL());
	}

	public void start(){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(alertTitle);
		alertBuilder.setMessage("请触击屏幕上的方块，如果方块所在触摸区域有效，则方块会变成绿色。"
				+"\n\n"+"按后退键可退出检测。");
		alertBuilder.setPositiveButton("开始检测", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		// In standalone mode, cancelling the intro dialog with back closes the test. In one-key
		// mode only the start button dismisses it.
		if(!isOneKeyTest){
			alertBuilder.setCancelable(true);
			alertBuilder.setOnCancelListener(new AlertDialog.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ActivityTouchPanelTest.this.finish();
				}
			});
		}
		else{
			alertBuilder.setCancelable(false);
		}
		alertBuilder.show();
	}


	public void initView(){
		WindowManager wm = getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
		// The checks run in order and later matches overwrite earlier ones. For example, a
		// 1080x1920 display ends with 60x60 blocks.
		if(width==540)
			TOUCH_BTN_WIDTH = 45;
		if(height==1184){
			TOUCH_BTN_HEIGHT = 37;
		}
		if(height==854){
			TOUCH_BTN_HEIGHT = 45;
		}
		if(height == 888){
			TOUCH_BTN_HEIGHT = 47;
		}
		if(height == 728){
			TOUCH_BTN_HEIGHT = 43;
		}
		if(height == 976){
			TOUCH_BTN_HEIGHT = 41;
		}
		if(height == 1024){
			TOUCH_BTN_HEIGHT = 38;
		}
		if((height == 1208)&&(width == 720)){
			TOUCH_BTN_HEIGHT = 45;
			TOUCH_BTN_WIDTH = 45;
		}
		if(height == 1216){
			TOUCH_BTN_HEIGHT = 42;
		}
		if((height == 1920)&&(width == 1080)){
			TOUCH_BTN_HEIGHT = 60;
			TOUCH_BTN_WIDTH = 60;
		}
		if(height == 2560){
			TOUCH_BTN_HEIGHT = 80;
			TOUCH_BTN_WIDTH = 80;
		}
		switch (height) {
		case 1128:
			TOUCH_BTN_HEIGHT =42;
			break;
		case 1344:
			TOUCH_BTN_HEIGHT =42;
			break;
		default:
			break;
		}
		Log.e("width height", width+" "+height);
		LinearLayout.LayoutParams btnLP = new LinearLayout.LayoutParams(TOUCH_BTN_WIDTH, TOUCH_BTN_HEIGHT);
		// Counts round up so the grid covers the whole display. For example, height 1280 with
		// 42-pixel blocks gives 30 with remainder 20, so 31 rows, and the last row runs past the
		// screen edge.
		int hNumbers = height/TOUCH_BTN_HEIGHT;
		int wNumbers = width/TOUCH_BTN_WIDTH;
		if((height%TOUCH_BTN_HEIGHT)>0)
			hNumbers++;
		if((width%TOUCH_BTN_WIDTH)>0)
			wNumbers++;
		hitNumber = 0;
		for(int h=0;h<hNumbers;h++){
			LinearLayout ll = new LinearLayout(this);
			ll.setGravity(Gravity.NO_GRAVITY);
			for(int w=0;w<wNumbers;w++){
				ImageButton btn = new ImageButton(this);
				// A final copy of the block number is captured so that each listener removes its
				// own map entry.
				final int number = h*wNumbers+w;
				btn.setBackgroundResource(R.drawable.block_white);
				btn.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						hitNumber++;
						// Removing a key that is already gone leaves the map unchanged, but
						// hitNumber still increments.
						v.setVisibility(View.INVISIBLE);
						touchBtnList.remove(number);
						if(hitNumber==10)
							Toast.makeText(ActivityTouchPanelTest.this, "按后退键可退出检测", Toast.LENGTH_SHORT).show();
						// The last block removed ends the test, with either a pass result for the
						// caller or the success dialog.
						if(touchBtnList.size()==0){
							if(isOneKeyTest){
								setResult(true);
								ActivityTouchPanelTest.this.finish();
							}
							else
								showGoodMsg();
						}	
						// Returning false leaves the event unconsumed.
						return false;
					}
				});
				ll.addView(btn, btnLP);
				touchBtnList.put(number,btn);	
			}
			this.layout_touch_panel.addView(ll);
		}			
	}
	

	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		boolean flag = true;
		// Only before Eclair is back routed to onBackPressed by hand; newer platforms do this
		// inside super.onKeyDown.
		if(event.getRepeatCount() == 0){  
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR){  
				if (KeyEvent.KEYCODE_BACK == keyCode) { 
					flag = false;
					onBackPressed();  
				}  else flag = super.onKeyDown(keyCode, event);
			}  else flag = super.onKeyDown(keyCode, event);
		}else flag = super.onKeyDown(keyCode, event);
		return flag;
	}  

	@Override 
	public void onBackPressed() { 
		// Super is not called, so back never closes the activity directly. It does nothing once
		// all blocks are gone; otherwise it asks whether to quit.
		if(touchBtnList.size()>0)
			showQuitAlert();
	}

	/**
	 * Result code 1 means pass and 2 means fail; the same flag is also put in the "testResult"
	 * extra.
	 */
	private void setResult(boolean ok){
		Intent it = new Intent();
		it.putExtra("testResult", ok);
		if(ok)
			setResult(1, it);
		else
			setResult(2, it);
	}
	private void showGoodMsg(){
		// Skips the dialog if the activity is already closing.
		if(!this.isFinishing()){
			AlertDialog.Builder ad = new AlertDialog.Builder(ActivityTouchPanelTest.this)
			.setTitle(alertTitle)
			.setMessage("您的触摸屏没有问题！")
			.setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityTouchPanelTest.this.finish();
				}
			})
			.setOnCancelListener(new AlertDialog.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					ActivityTouchPanelTest.this.finish();
				}
			});
			ad.show();
		}
	}
	private void showQuitAlert(){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this); 
		alertBuilder.setTitle("退出确认");
		alertBuilder.setMessage("是否退出触摸屏检测？");
		alertBuilder.setPositiveButton("继续检测", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alertBuilder.setNegativeButton("退出检测",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Leaving early in one-key mode reports a pass to the caller.
				if(isOneKeyTest){	
					setResult(true);
					ActivityTouchPanelTest.this.finish();
				}
				else
					ActivityTouchPanelTest.this.finish();
			}
		});
		alertBuilder.setNeutralButton("触屏有坏点", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// In one-key mode a bad-spot report returns a fail result; in standalone mode it
				// saves a record and shows the repair dialog.
				if(isOneKeyTest){
					setResult(false);
					ActivityTouchPanelTest.this.finish();
				}
				else
					showBadResult();
			}
		});
		alertBuilder.show();
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Maps the touch point to a block and paints it green on down and move events; other
		// actions are ignored.
		int x = (int)(event.getX());
		int y = (int)(event.getY());
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			ImageButton touchedBtn = touchBtnList.get(getTouchBtnNumber(x,y));
			touchedBtn.setBackgroundResource(R.drawable.block_green);
		}
		else if(event.getAction()==MotionEvent.ACTION_MOVE){
			ImageButton touchedBtn = touchBtnList.get(getTouchBtnNumber(x,y));
			touchedBtn.setBackgroundResource(R.drawable.block_green);
		}
		return false;
	}
	
	private int getTouchBtnNumber(int x,int y){
		// Row is y divided by block height and column is x divided by block width. For example,
		// with 40x42 blocks on an 800-wide display, x=85 and y=100 give row 2, column 2, index
		// 2*20+2=42.
		int i = y/TOUCH_BTN_HEIGHT;
		int j = x/TOUCH_BTN_WIDTH;
		return i*(width/TOUCH_BTN_WIDTH)+j;
	}
	
	private void showBadResult(){
		// The failed result is saved before the dialog appears, so it is recorded whichever button
		// is chosen.
		TouchPanelTester tester = new TouchPanelTester(this);
		tester.setTestResult("有问题");
		tester.saveRecord();
		String dialogMsg = "您的触摸屏有问题，请至维修站进一步检测维修！";
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityTouchPanelTest.this)
		.setTitle("触摸屏检测")
		.setMessage(dialogMsg);
		dialogBuilder.setPositiveButton("服务网点", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Closes this test and opens the service-station screen.
				ActivityTouchPanelTest.this.finish();
				Intent intent = new Intent();
				intent.setClass(ActivityTouchPanelTest.this,ActivityStation.class);
				startActivity(intent);
			}
		});
		dialogBuilder.setNeutralButton("再测一次", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears old rows and map entries before rebuilding, so block numbers restart from
				// zero; initView also resets hitNumber.
				layout_touch_panel.removeAllViews();
				touchBtnList.clear();
				initView();
			}
		});
		dialogBuilder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ActivityTouchPanelTest.this.finish();
			}
		})
		.setOnCancelListener(new AlertDialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ActivityTouchPanelTest.this.finish();
			}
		});
		dialogBuilder.show();

	}

}
