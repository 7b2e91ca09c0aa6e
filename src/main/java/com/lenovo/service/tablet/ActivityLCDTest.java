/*
 * Cycles the whole screen through red, green and blue so the user can judge the display, then asks
 * whether it looked right. A Runnable posted on one Handler fires every second and sends a message
 * to a second Handler, which advances the colour. Reaching COLOR_NONE ends the cycle and opens the
 * result question. In a one-key run, the answer goes back to the caller as result code 1 or 2 and
 * the activity finishes. Otherwise LCDTester saves the result, and a summary dialog offers a
 * retest or exit.
 */
package com.lenovo.service.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.lenovo.service.tablet.test.LCDTester;

public class ActivityLCDTest extends BaseActivity{

	/**
	 * Stop marker for the colour cycle; it differs from RED, GREEN and BLUE, so the runnable stops
	 * reposting once the handler reaches it.
	 */
	private static final int COLOR_NONE = 0x00000000;// 无颜色
	/**
	 * Delay in milliseconds between colour steps.
	 */
	private static final int BG_CHANGER_DURATION = 1000;
	private int currentColor;//记录当前颜色值
	private Handler bgChangeTimerHandler;
	private LinearLayout layoutBg;
	private boolean isOneKeyTest;
	private String alertTitle;
	private String testResult;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		//没有标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//全屏设置
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hardware_test_lcd);
		layoutBg = (LinearLayout) findViewById(R.id.lcd_bg);
		//设置清除配置和transparent_status
		setClearParameter(R.id.root_hardware_test_lcd, null,null);

		//判断是否是一键检测，并设置相应的标题
		Bundle extras = this.getIntent().getExtras();
		if(extras != null)
		{
			// The 0-based onKeyTestSeq becomes a 1-based title prefix: sequence 2 gives "3.
			// 显示屏检测".
			isOneKeyTest = extras.getBoolean("onKeyTest",false);
			int i = extras.getInt("onKeyTestSeq",0);
			i ++;
			alertTitle= i + ". 显示屏检测" ;
		}
		else
		{
			isOneKeyTest = false;
			alertTitle = "显示屏检测";
		}
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(alertTitle);
		alertBuilder.setMessage("请注意观察显示屏是否显示正常！");
		alertBuilder.setPositiveButton("开始检测", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				test();
			}
		});
		// Only a standalone check lets the start dialog be cancelled. Cancelling skips the colour
		// cycle and goes straight to the result question; a one-key run must go through the cycle.
		if (!isOneKeyTest) {
			alertBuilder.setCancelable(true);
			alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					getTestResult();
				}
			});
		} else
			alertBuilder.setCancelable(false);
		alertBuilder.show();
		
	}
	/**
	 * 返回检测结果
	 * @param isOK true 代表 ”正常“ ，false 代表”有问题“
	 */
	private void setResult(boolean isOK)
	{
		Intent it = new Intent();
		it.putExtra("testResult", isOK);
		// Codes 1 and 2 match what ActivityHardwareTestOneKey.onActivityResult records as "正常" and
		// "有问题".
		if(isOK)
			this.setResult(1,it);
		else
			this.setResult(2,it);		
	}
	/**
	 * 真正执行检测过程
	 */
	private void test() {
		// Restarting from red lets "再测一次" rerun the whole cycle, since the previous chain already
		// stopped at COLOR_NONE.
		currentColor = Color.RED;
		layoutBg.setBackgroundColor(currentColor);
		bgChangeTimerHandler = new Handler();// 创建一个handler对象
		bgChangeTimerHandler.postDelayed(changeBgColorRunnable, BG_CHANGER_DURATION);// 设置定时器动作
	}
	
	// 处理软件返回按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getRepeatCount() == 0) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					onBackPressed();
					return false;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Back is swallowed, so the user can leave only through the dialog buttons.
	 */
	@Override
	public void onBackPressed() {
		//不允许返回
	}	
	/**
	 * 修改显示屏颜色的定时器动作
	 */
	private Runnable changeBgColorRunnable = new Runnable() {
		public void run() {
			// Trace: red shows at 0 ms. The tick at 1000 ms turns the screen green, 2000 ms turns
			// it blue, and 3000 ms sets COLOR_NONE and opens the question dialog. The tick posted
			// for 4000 ms then sees COLOR_NONE and ends the chain. The extra tick happens because
			// each repost is queued before the handler processes the message.
			if (currentColor != COLOR_NONE) {
				sendMessage(currentColor, "");// 发送消息到handler
				bgChangeTimerHandler.postDelayed(changeBgColorRunnable, BG_CHANGER_DURATION);
			}
		}

	};
	/**
	 * 修改显示屏屏幕显示颜色
	 */
	private Handler bgChangeControlHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// The step is chosen from the currentColor field, not from the message contents.
			if (currentColor == Color.RED) {
				currentColor = Color.GREEN;
				layoutBg.setBackgroundColor(currentColor);
			} else if (currentColor == Color.GREEN) {
				currentColor = Color.BLUE;
				layoutBg.setBackgroundColor(currentColor);
			} else if (currentColor == Color.BLUE) {
				currentColor = COLOR_NONE;
				// Skipped if the activity is already closing, so no dialog opens on a finishing
				// window.
				if(!isFinishing())
					getTestResult();//测试完毕      
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * 发送信息至handler
	 * @param what 消息类型
	 * @param msg  信息
	 */
	private void sendMessage(int what, String msg) {
		// what carries the colour at send time; obj carries the passed string.
		Message m = Message.obtain();
		m.what = what;
		m.obj = msg;
		bgChangeControlHandler.sendMessage(m);
	}
	/***
	 * 获得检测结果，处理弹窗
	 */
	private void getTestResult() {

		new AlertDialog.Builder(this).setTitle(alertTitle).setMessage("显示屏是否显示正常?")
				.setPositiveButton("正常", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// One-key runs hand the answer back and finish; standalone runs show the
						// summary dialog instead.
						if (isOneKeyTest) {
							setResult(true);
							finish();
						} else {//不是一键检测，出结果报告
							showResult(true);
						}
					}
				}).setNegativeButton("不正常", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						if (isOneKeyTest) {
							setResult(false);
							finish();
						} else {//不是一键检测，出结果报告
							showResult(false);
						}
					}
				}).setCancelable(false).show();
	}
	/***
	 * 单项检测结束后的结果弹窗
	 * @param success 是否成功
	 */
	private void showResult(boolean success) {
		LCDTester tester = new LCDTester(this);
		String msg = "您的显示屏没有问题！";
		String result = "正常";
		if (!success) {
			msg = "您的显示屏有问题，请至维修站进一步检测维修！";
			result = "有问题";
		}
		// Every standalone answer, including one given after a retest, is saved through LCDTester.
		tester.setTestResult(result);
		tester.saveRecord();

		if (success)
			new AlertDialog.Builder(this).setTitle("显示屏检测")
					.setMessage(msg)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();//退出单项测试结果页
						}
					}).setNegativeButton("再测一次", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							test();//重新测试
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();//退出单项测试
						}
					}).show();
		else//如果失败，提供服务网点
			new AlertDialog.Builder(this).setTitle("显示屏检测")
					.setMessage(msg)
					.setPositiveButton("服务网点", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// finish() only schedules the close, so the station activity is still
							// started from this context.
							finish();//退出单项测试结果页
							Intent it = new Intent();
							it.setClass(ActivityLCDTest.this, ActivityStation.class);
							startActivity(it);
						}
					}).setNegativeButton("再测一次", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							test();//重新测试
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							finish();//退出单项测试
						}
					}).show();
	}

}
