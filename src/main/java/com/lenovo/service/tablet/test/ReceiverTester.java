/*
 * Runs an earpiece check. start() checks airplane mode and active music playback, then asks the
 * user to hold the device to their ear. playSoundWithReceiver() switches the audio mode to
 * in-call, raises the voice-call volume to its maximum and plays a bundled raw sound.
 * showResultChooser() then asks whether the sound was heard. The audio mode and voice-call volume
 * captured in the constructor are restored when the user cancels, when playback completes and on
 * most error paths. In one-key mode, setOneKeyTest and setOneKeyTestAction must be called before
 * start(), because the result goes to the OneKeyTestAction instead of the tracking call and the
 * result dialog.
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
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lenovo.service.tablet.ActivityStation;
import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.Constants;
import com.lenovo.service.tablet.data.Util;

/**
 * 听筒检测
 */
public class ReceiverTester implements HardwareTester, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Base dialog title; in one-key mode start() prefixes it with the test's position in the
	 * sequence.
	 */
	private static final String TEST_NAME = "听筒检测";

	private Activity activity;

	private AudioManager audioManager;

	private MediaPlayer mediaPlayer;

	private ProgressDialog progressDialog;

	/**
	 * When true, the answer is handed to oneKeyTestAction and the next test runs, and cancelling
	 * finishes the activity.
	 */
	private boolean isOneKeyTest;

	private OneKeyTestAction oneKeyTestAction;

	private String title;

	/**
	 * Audio mode in effect when the tester was built, put back after playback or cancellation.
	 */
	private int audioMode;

	/**
	 * Set by showResult just before saveRecord sends it as the tracking label.
	 */
	private String testResult;

	/**
	 * Voice-call volume at construction, restored after playback; maxVolume is the level used
	 * while the sound plays.
	 */
	private int currentVolume;
	private int maxVolume;
	/**
	 * Registered in onPrepared. Only the ringing state is handled: it closes the progress dialog,
	 * unregisters itself and stops and releases the player. If stopping fails, a toast asks the
	 * user to end the call before testing again.
	 */
	private BroadcastReceiver phoneReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			TelephonyManager telephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			switch (telephony.getCallState()) {
			case TelephonyManager.CALL_STATE_RINGING:
				dismissProgressDialog();
				context.unregisterReceiver(phoneReceiver);
				try {
					mediaPlayer.stop();
					mediaPlayer.release();
				} catch (Exception e) {
					Toast.makeText(activity, "来电打断，请结束来电后再进行检测",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * Snapshots volume and mode here, before start() can change them, so later restores return to
	 * the pre-test state.
	 */
	public ReceiverTester(Activity ctx) {
		this.activity = ctx;
		this.audioManager = (AudioManager) ctx
				.getSystemService(Context.AUDIO_SERVICE);
		this.currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		audioMode = audioManager.getMode();
		this.title = TEST_NAME;
	}

	/**
	 * Skips the dismiss when the activity is finishing or the dialog is absent or hidden, and only
	 * prints any exception, so error paths that call it still go on to show their alert.
	 */
	private void dismissProgressDialog() {
		try {
			if (!activity.isFinishing()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	public void start() {
		// The current test index starts at zero, so index 2 gives the title "3. " followed by the
		// test name.
		if (isOneKeyTest) {
			title = (getOneKeyTestAction().getOneKeyTest().getCurrentTestIndex() + 1)
					+ ". " + this.title;
		}

		// Airplane mode is checked before active music, and the prompt appears only when neither
		// condition holds; otherwise a hint dialog is shown and nothing is played.
		if (Util.IsAirModeOn(activity)) {
			Util.showAlertDialog(activity, "提示", "请先退出飞行模式或离线模式！");

		} else if (audioManager.isMusicActive()) {
			Util.showAlertDialog(activity, "提示", "请先暂停音乐播放！");
		} else {
			Log.e("receiver test", "mode in call");
			new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(
							"将播放一段铃声，声音会比较小，请将您的设备贴着耳朵注意铃听，点击开始播放。检测过程中请勿使用耳机！")
					.setPositiveButton("播放",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									// Avoids creating dialogs and a player on an activity that is
									// already closing.
									if (!activity.isFinishing()) {
										playSoundWithReceiver();
									}
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancelling before playback puts back the saved mode; if that
									// throws SecurityException, the user is warned not to use a
									// Bluetooth headset.
									try {
										audioManager.setMode(audioMode);
									} catch (SecurityException e2) {
										dismissProgressDialog();
										Util.showAlertDialog(activity, "提示",
												"检测过程中请勿使用蓝牙耳机！");
									}
									if (isOneKeyTest) {
										activity.finish();
									}
								}
							}).setCancelable(false).show();
		}
	}

	/**
	 * The progress dialog is shown first so the back key can cancel playback. The mode switch
	 * comes before the player is built, and the sound starts from the prepared callback.
	 */
	private void playSoundWithReceiver() {
		Log.e("receiver test", "play sound");
		try {
			progressDialog = ProgressDialog.show(activity, null, "正在播放铃声...",
					true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// A back-key cancel undoes everything playback set up: it frees the player, drops the
			// phone-state receiver and restores volume, mode and audio focus. An
			// IllegalStateException along the way is only printed.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						mediaPlayer.stop();
						mediaPlayer.release();
						activity.unregisterReceiver(phoneReceiver);
						audioManager.setStreamVolume(
								AudioManager.STREAM_VOICE_CALL, currentVolume,
								0);
						audioManager.setMode(audioMode);
						audioManager.abandonAudioFocus(ReceiverTester.this);
						if (isOneKeyTest) {
							activity.finish();
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
				}
			});
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setVolume(100, 100);
			mediaPlayer = MediaPlayer.create(activity, R.raw.water2);
			mediaPlayer.setLooping(false);
			mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer player) {
							try {
								IntentFilter filter = new IntentFilter(
										TelephonyManager.ACTION_PHONE_STATE_CHANGED);
								// The phone-state receiver is registered only once the player is
								// ready. Cancel, completion and the ringing branch unregister it.
								activity.registerReceiver(phoneReceiver, filter);
								// Volume is raised only after the receiver is registered, and the
								// focus request is transient, so other audio is expected to resume
								// afterwards.
								audioManager.setStreamVolume(
										AudioManager.STREAM_VOICE_CALL,
										maxVolume, 0);
								audioManager
										.requestAudioFocus(
												ReceiverTester.this,
												AudioManager.STREAM_VOICE_CALL,
												AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
								player.start();
							} catch (IllegalArgumentException e1) {
								dismissProgressDialog();
								Util.showAlertDialog(activity, "提示", "启动失败，请重试！");
							} catch (SecurityException e3) {
								dismissProgressDialog();
								Util.showAlertDialog(activity, "提示",
										"检测过程中请勿使用蓝牙耳机！");
							}
						}
					});

			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							// Completion closes the progress dialog and opens the result chooser
							// first. It then releases the player, unregisters the phone-state
							// receiver and restores volume, mode and audio focus.
							dismissProgressDialog();
							showResultChooser();
							player.reset();
							player.release();
							activity.unregisterReceiver(phoneReceiver);
							audioManager.setStreamVolume(
									AudioManager.STREAM_VOICE_CALL, currentVolume, 0);
							audioManager.setMode(audioMode);
							audioManager.abandonAudioFocus(ReceiverTester.this);
							Log.v("**player**", "done");
						}
					});
		} catch (SecurityException e2) {
			dismissProgressDialog();
			audioManager.setMode(audioMode);
			Util.showAlertDialog(activity, "提示", "检测过程中请勿使用蓝牙耳机！");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Both buttons record the answer. In one-key mode it is stored under the earpiece hardware id
	 * and the sequence advances; otherwise the phone model plus "success" or "fail" is tracked and
	 * showResult follows.
	 */
	private void showResultChooser() {
		if (!activity.isFinishing()) {
			new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage("是否听到播放的铃声？")
					.setPositiveButton("是",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									if (isOneKeyTest) {
										getOneKeyTestAction().setTestResult(
												Constants.HARDWARE_ID_RECEIVER, "正常");
										getOneKeyTestAction()
												.runNextTest(activity);
									} else {
										Util.SendTrack(
												activity,
												"receiver_test",
												Util.GET_PHONE_MODEL()
														+ " success");
										showResult(true);
									}
								}
							})
					.setNegativeButton("否",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									if (isOneKeyTest) {
										getOneKeyTestAction().setTestResult(
												Constants.HARDWARE_ID_RECEIVER,
												"有问题");
										getOneKeyTestAction()
												.runNextTest(activity);
									} else {
										Util.SendTrack(
												activity,
												"receiver_test",
												Util.GET_PHONE_MODEL() + " fail");
										showResult(false);
									}
								}
							}).setCancelable(false).show();
		}
	}

	/**
	 * The pass message and value are the defaults and are replaced on failure. saveRecord runs
	 * before any dialog appears, so the result is tracked whichever button is pressed.
	 */
	private void showResult(boolean result) {
		String message = "您的听筒没有问题！";
		testResult = "正常";

		if (!result) {
			message = "您的听筒有问题，请至维修站进一步检测维修！";
			testResult = "有问题";
		}

		saveRecord();
		if (result) {
			new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							})
					.setNegativeButton("再测一次",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									start();
								}
							}).show();
		} else {
			// The failure dialog offers three buttons: open the service-station screen, test
			// again, or close.
			new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton("服务网点",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent i = new Intent();
									i.setClass(activity,
											ActivityStation.class);
									activity.startActivity(i);
								}
							})
					.setNeutralButton("再测一次",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									start();
								}
							})
					.setNegativeButton("关闭",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}
	}

	@Override
	public void saveRecord() {
		Util.SendTrack(activity, "receiver_test",
				testResult);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			audioManager
					.setStreamVolume(AudioManager.STREAM_MUSIC,
							audioManager
									.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
							0);
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					currentVolume, 0);
			audioManager.abandonAudioFocus(this);
		}
	}

	public boolean isOneKeyTest() {
		return isOneKeyTest;
	}

	public void setOneKeyTest(boolean isOneKeyTest) {
		this.isOneKeyTest = isOneKeyTest;
	}

	public OneKeyTestAction getOneKeyTestAction() {
		return oneKeyTestAction;
	}

	public void setOneKeyTestAction(OneKeyTestAction oneKeyTestAction) {
		this.oneKeyTestAction = oneKeyTestAction;
	}
}
