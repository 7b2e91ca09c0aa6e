/*
 * Shows a confirmation dialog for the display check and, when confirmed, launches ActivityLCDTest
 * for a result coded with Constants.HARDWARE_ID_LCD. The tester only records a result string
 * handed back through setTestResult and sends it with saveRecord(); judging the screen happens in
 * the launched activity.
 */
package com.lenovo.service.tablet.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lenovo.service.tablet.ActivityLCDTest;
import com.lenovo.service.tablet.data.Constants;
import com.lenovo.service.tablet.data.Util;

public class LCDTester implements HardwareTester {

    private Activity       activity;
    public static final String TEST_NAME = "显示屏检测";
    private String          title;
    private String testResult;
    
    private boolean isOneKeyTest;
	private OneKeyTestAction oneKeyTestAction;

    /**
     * The only way testResult gets a value; until it is called, saveRecord sends null.
     */
    public void setTestResult(String tr) {
        this.testResult = tr;
    }

    public LCDTester(Activity activity) {
        this.activity = activity;
        this.title = TEST_NAME;
    }
    
    @Override
    public void saveRecord() {
    	Util.SendTrack(activity, "lcd_test", testResult);
    }

    @Override
    public void start() {
		if (isOneKeyTest) {
			// Prepends the one-based position in the one-key run, e.g. index 2 gives "3. " before
			// the title; since title is overwritten, each further call prepends again.
			title = (getOneKeyTestAction().getOneKeyTest().getCurrentTestIndex() + 1) + ". " + title;
		}

        new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage("请注意观察显示屏是否显示正常！")
        .setPositiveButton("开始检测", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(activity, ActivityLCDTest.class);
                // startActivityForResult returns to the host activity's onActivityResult with this
                // request code, not to this tester.
                activity.startActivityForResult(intent, Constants.HARDWARE_ID_LCD);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        }).show();
    }
    
    @Override
	public boolean isOneKeyTest() {
		return isOneKeyTest;
	}

    @Override
	public void setOneKeyTest(boolean isOneKeyTest) {
		this.isOneKeyTest = isOneKeyTest;
	}
    
    @Override
	public OneKeyTestAction getOneKeyTestAction() {
		return oneKeyTestAction;
	}

    @Override
	public void setOneKeyTestAction(OneKeyTestAction oneKeyTestAction) {
		this.oneKeyTestAction = oneKeyTestAction;
	}

}
