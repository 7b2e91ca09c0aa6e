/*
 * Runs a record-then-playback check of the microphone. start() shows an intro dialog whose confirm
 * button opens a progress dialog and calls recordSound(), which records up to 3000 ms to a fixed
 * file. When the recorder reports reaching that limit, playRecord() plays the file at full music
 * volume, and completion, cancelling or a playback error leads to showResultChooser(), where the
 * user says whether they heard it. A 4000 ms watchdog started with the recorder reports failure
 * through the handler if the recording never completed; in one-key mode results go to the
 * OneKeyTestAction, otherwise showResult() tracks and displays them.
 */
package com.lenovo.service.tablet.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.service.tablet.ActivityStation;
import com.lenovo.service.tablet.data.Constants;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.view.CustomToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/*
 * 麦克风测试类
 */
public class MicTester implements HardwareTester, AudioManager.OnAudioFocusChangeListener {

	private static final String TEST_NAME = "话筒检测";

	private Activity activity;
	private MediaRecorder recorder;
	private MediaPlayer mediaPlayer;
	private ProgressDialog progressDialog;
    private AudioManager audioManager;
    private String path;
    private String testResult;
    private String title;
    /**
     * Reset by start(); set by the first showResultChooser call so later callers in the same run
     * do nothing.
     */
    private boolean isResultShowed;
    private boolean isOneKeyTest;
    /**
     * Set by the watchdog thread after 4000 ms; once true, a late max-duration callback and the
     * playback file load are both skipped.
     */
    private boolean isRecordTimeOver;
    /**
     * Set when the 3000 ms recording completes, so the watchdog message leaves the playback
     * progress dialog alone.
     */
    private boolean isRecordFinished;
    /**
     * Captured once in the constructor, so playback restores the volume and mode from when the
     * tester was created, not from when start() ran.
     */
    private int currentVolume;
    private int audioMode;
    private OneKeyTestAction oneKeyTestAction;

	public MicTester(Activity activity) {
		this.activity = activity;
		audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		audioMode = audioManager.getMode();
		title = TEST_NAME;
	}

	@Override
	public void start() {
		isRecordTimeOver = false;
		
		// Prepends the one-based run position, e.g. index 0 gives "1. " plus the name; title is
		// overwritten, so a repeated start() prepends again.
		if (isOneKeyTest) {
			title = (getOneKeyTestAction().getOneKeyTest().getCurrentTestIndex() + 1) + ". " + title;
		}
		
		isResultShowed = false;
		
		// A playing music stream would mix with the playback the user must judge, so the test
		// stops here.
		if (audioManager.isMusicActive()) {
			Util.showAlertDialog(activity, "提示", "请先暂停音乐播放！");
			return;
		}
		
		if (activity.isFinishing()) return;

		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(
						"请先确定您的喇叭是正常的。如果您正在播放音乐，请先关闭音乐。点击'开始录音'后，将开始3秒钟的录音。检测过程中请勿使用耳机！")
				.setPositiveButton("开始录音",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Indeterminate progress shown while recording; only outside
								// one-key mode can the user cancel it.
								progressDialog = ProgressDialog.show(activity, null, "正在录音，请说话...", true);
								if (!isOneKeyTest) {
									progressDialog.setCancelable(true);
									progressDialog.setCanceledOnTouchOutside(false);
									progressDialog
									.setOnCancelListener(new DialogInterface.OnCancelListener() {
										
										@Override
										public void onCancel(DialogInterface dialog) {
											// Cancelling stops the recorder before the 3000 ms
											// limit, so no max-duration callback and no playback
											// follow, and the watchdog later finds the dialog
											// gone.
											if (recorder != null) {
												recorder.stop();
												recorder.release();
											}
										}
									});
								} else {
									progressDialog.setCancelable(false);
								}
								
								// recordSound catches failures of prepare and start itself; this
								// catches RuntimeExceptions from the recorder setup calls before
								// that try, such as a denied recording permission.
								try {
									recordSound();
								} catch (RuntimeException e) {
									if (progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									Toast.makeText(activity, "无法检测，请确认话筒录音权限 是否被禁用", Toast.LENGTH_SHORT).show();
								}
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// In one-key mode, declining ends the whole activity rather than just this
						// test.
						if (isOneKeyTest) {
						    activity.finish();
						}
					}
				})
				.setCancelable(false).show();
	}

	/**
	 * Builds a 3GP/AMR-NB recorder on the microphone writing to a fixed file, then starts it and
	 * the watchdog; the rest of the test is driven by the recorder's info callback.
	 */
	private void recordSound() {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		path = "/data/data/com.lenovo.service.tablet/mic.3gp";
        Log.e("mic test path", path);
		recorder.setOutputFile(path);
		recorder.setMaxDuration(3000);
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				// Ignores the callback if the watchdog already declared the recording failed.
				if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && !isRecordTimeOver) {
					dismissProgressDialog();
					// The recorder is reset and released before playback opens the same file.
					mr.reset();
					mr.release();
					isRecordFinished = true;
					progressDialog = ProgressDialog.show(activity, null, "正在播放录音...", true);
					if (!isOneKeyTest) {
						progressDialog.setCancelable(true);
						progressDialog
								.setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										// Only a player still playing is torn down here; either
										// way the user is asked for a verdict.
										if (mediaPlayer != null
												&& mediaPlayer.isPlaying()) {
											mediaPlayer.reset();
											mediaPlayer.release();
											unregisterPhoneReceiver();
											// Completion no longer fires, so the volume, mode and
											// focus it restores are put back here.
											audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
											audioManager.abandonAudioFocus(MicTester.this);
											audioManager.setMode(audioMode);
										}
										
										showResultChooser();
									}
								});
					} else {
						progressDialog.setCancelable(false);
					}
					playRecord(path);
				}
			}
		});
		// The watchdog task is launched only after the recorder starts successfully.
		try {
			recorder.prepare();
			recorder.start();
			new RecordTimerTask().execute();
		} catch (IllegalStateException e2) {
			e2.printStackTrace();
			recorder.reset();
			recorder.release();
			dismissProgressDialog();
			CustomToast.makeText(activity.getApplicationContext(),
					"录音机启动失败，请重试!", Toast.LENGTH_SHORT).show();
			Log.e("**mic test**", e2.getLocalizedMessage());
		} catch (IOException e2) {
			e2.printStackTrace();
			recorder.reset();
			recorder.release();
			dismissProgressDialog();
			CustomToast.makeText(activity.getApplicationContext(),
					"录音机启动失败，请重试!", Toast.LENGTH_SHORT).show();
			Log.e("**mic test**", e2.getLocalizedMessage());
		} catch (RuntimeException e2) {
			e2.printStackTrace();
			Log.e("**mic test**", e2.getLocalizedMessage());
			recorder.reset();
			recorder.release();
			dismissProgressDialog();
			CustomToast.makeText(activity.getApplicationContext(),
					"录音机正在后台运行，请先关闭录音机", Toast.LENGTH_SHORT).show();
		} catch (Exception e2) {
			e2.printStackTrace();
			CustomToast.makeText(activity.getApplicationContext(),
					"录音机启动失败，请重试!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Installs the prepared and completion listeners, then loads the file by descriptor and starts
	 * playback synchronously.
	 */
	private void playRecord(String path) {
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							// Registers the ringing watcher, forces normal audio mode, raises
							// music to its maximum and takes transient focus before starting
							// playback.
							try {
								IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
								activity.registerReceiver(phoneReceiver, filter);
								audioManager.setMode(AudioManager.MODE_NORMAL);
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager
										.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
								audioManager.requestAudioFocus(MicTester.this, AudioManager.STREAM_MUSIC,
										AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
								mp.start();
							} catch (IllegalArgumentException e) {
								dismissProgressDialog();
								Util.showAlertDialog(activity, "提示", "启动失败，请重试！");
							} catch (SecurityException e) {
								dismissProgressDialog();
								Util.showAlertDialog(activity, "提示", "检测过程中请勿使用蓝牙耳机！");
							} catch (Exception e) {
								Log.e("mic test", e.getMessage());
								dismissProgressDialog();
								Util.showAlertDialog(activity, "提示", "启动失败，请重试！");
							}
						}

					});

			// Undoes what onPrepared changed, restoring the constructor-time volume and mode, then
			// asks for the verdict.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer mp) {
							dismissProgressDialog();
							try {
								mp.reset();
								mp.release();
								unregisterPhoneReceiver();
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
								audioManager.abandonAudioFocus(MicTester.this);
								audioManager.setMode(audioMode);
								Log.v("**player**", "done");
							
								showResultChooser();
								
							} catch (SecurityException e) {
								dismissProgressDialog();
								Util.showAlertDialog(activity, "提示", "检测过程中请勿使用蓝牙耳机！");
							}
						}

					});
			// If the watchdog has already fired, nothing is loaded and completion never runs.
			if (!isRecordTimeOver) {
				File file = new File(path);
				FileInputStream fis = new FileInputStream(file);
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
		} catch (Exception e1) {
			// Nothing plays, so completion never closes the dialog: the user answers at once.
			dismissProgressDialog();
			showResultChooser();
			Log.e("**mic test**", e1.getLocalizedMessage());
		}
	}
	
	private void showResultChooser () {
		// Completion, the cancel listener and a failed playback can reach here. The flag makes sure
		// only one chooser appears per run.
		if (!isResultShowed) {
			isResultShowed = true;
			
			if (activity.isFinishing()) return;
			
			new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage("是否听到播放的录音？")
			.setPositiveButton("是",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							
							// One-key mode hands the verdict to the action and moves to the next
							// test instead of tracking and showing it here.
							if (isOneKeyTest) {
							    getOneKeyTestAction().setTestResult(Constants.HARDWARE_ID_MIC, HardwareTester.TEST_OK);
							    getOneKeyTestAction().runNextTest(activity);
							} else {
							    Util.SendTrack(activity, "mic_test",
									    Util.GET_PHONE_MODEL() + " success");
							    showResult(true);
							}
						}
					})
			.setNegativeButton("否",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							if (isOneKeyTest) {
								getOneKeyTestAction().setTestResult(Constants.HARDWARE_ID_MIC, HardwareTester.TEST_NOT_OK);
                                getOneKeyTestAction().runNextTest(activity);
							} else {
								Util.SendTrack(activity, "mic_test",
									        Util.GET_PHONE_MODEL() + " fail");
							    showResult(false);
							}
						}
					}).setCancelable(false).show();
		}
	}

	/**
	 * Sets testResult to TEST_OK or TEST_NOT_OK, sends it via saveRecord, then shows a success or
	 * failure dialog; both offer a retry that calls start() again.
	 */
	private void showResult(boolean isOK) {
		String result = "您的话筒没有问题！";
		testResult = HardwareTester.TEST_OK;
		if (!isOK) {
			result = "您的话筒有问题，请至维修站进一步检测维修！";
			testResult = HardwareTester.TEST_NOT_OK;
		}

		saveRecord();

		if (!activity.isFinishing()) {
			if (isOK) {
			    new AlertDialog.Builder(activity).setTitle(title).setMessage(result)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
					}
				}).setNegativeButton("再测一次", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// start() resets isResultShowed and isRecordTimeOver, so the retry behaves
						// like a first run.
						start();
					}
				}).show();
			} else {
				new AlertDialog.Builder(activity).setTitle(title).setMessage(result)
				.setPositiveButton("服务网点", new DialogInterface.OnClickListener() {
					
				    @Override
					public void onClick(DialogInterface dialog, int which) {
				    	Intent intent = new Intent();
				    	intent.setClass(activity, ActivityStation.class);
				    	activity.startActivity(intent);
					}
				}).setNeutralButton("再测一次", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						start();
					}
				}).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
					}
				}).show();
			}
		}
		
		// 删除录音文件
		new File(path).delete();
	}

	@Override
	public void saveRecord() {
		Util.SendTrack(activity, "mic_test", testResult);
	}

	/**
	 * Regaining full focus raises music back to maximum; a permanent loss restores the saved
	 * volume and gives focus up.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {
		    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
			         audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
			         0);      
	    } else if (AudioManager.AUDIOFOCUS_LOSS == focusChange) {
	    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);      
	    	audioManager.abandonAudioFocus(this);
	    }
	}
	
	/**
	 * doInBackground only spawns another thread that sleeps 4000 ms, 1000 ms past the recording
	 * limit, then marks the time over and posts message 0.
	 */
	private class RecordTimerTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			new Thread() {
			    public void run() {
			    	try {
			    		sleep(4000);
			    	    isRecordTimeOver = true;
			    	    sendMsg(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
			    }
			}.start();
			
			return null;
		}
		
	}
	
	/**
	 * If a call starts ringing during playback, stops and releases the player, closes the dialog
	 * and unregisters itself; completion then does not run, so no verdict is asked.
	 */
	private BroadcastReceiver phoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
           TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
           if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
               mediaPlayer.stop();
               mediaPlayer.release();
               dismissProgressDialog();
               context.unregisterReceiver(phoneReceiver);
           }
        }
    };
    
    /**
     * Shared by all paths; skips a finishing activity or an absent or hidden dialog, and swallows
     * any dismissal error.
     */
    private void dismissProgressDialog () {
    	try {
    		if (!activity.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
	/**
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
	 * e.g. after the ringing handler removed itself, so errors are swallowed.
	 */
	private void unregisterPhoneReceiver() {
		try {
			activity.unregisterReceiver(phoneReceiver);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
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
	
	/**
	 * The default constructor binds this handler to the looper of the thread that creates the
	 * MicTester, which is how the watchdog thread's message reaches it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					// The dialog still showing with no finished recording means the recorder never
					// reported its 3000 ms limit; only one-key mode records TEST_FAIL and
					// continues.
					if (progressDialog != null && progressDialog.isShowing() && !isRecordFinished) {
						progressDialog.dismiss();
						
						if (isOneKeyTest) {
							Toast.makeText(activity, "录音调用失败，请稍候重新测试", Toast.LENGTH_SHORT).show();
							
							getOneKeyTestAction().setTestResult(Constants.HARDWARE_ID_MIC, HardwareTester.TEST_FAIL);
	                        getOneKeyTestAction().runNextTest(activity);
						}
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Posts a bare message whose what is the flag; 0 is the only code the handler acts on.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}
	
}
