/*
 * Runs an interactive loudspeaker check. After a confirmation dialog it plays a bundled raw sound
 * at the maximum music-stream volume, then asks the user whether they heard it. The constructor
 * saves the music volume and the audio mode. The prepared listener raises the volume, takes
 * transient audio focus and registers a phone-state receiver. The completion listener, or in
 * standalone mode the cancel listener, writes the saved values back, gives up focus and
 * unregisters the receiver. The mediaPlayer and progressDialog fields are shared by all of these
 * callbacks, and the user's answer goes either to OneKeyTestAction or to a tracked standalone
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

import com.lenovo.service.tablet.ActivityStation;
import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.data.Constants;
import com.lenovo.service.tablet.data.Util;

/**
 * Acts as its own audio-focus listener, so the same instance is passed to requestAudioFocus and
 * abandonAudioFocus and the two calls match.
 */
public class SpeakerTester implements HardwareTester, AudioManager.OnAudioFocusChangeListener {
    private Activity activity;

    private static final String TEST_NAME = "喇叭检测";

    private AudioManager audioManager;

    /**
     * Read once in the constructor and never refreshed, so every restore path, including one after
     * a retest, writes back the volume from construction time.
     */
    private int currentVolume;

    /**
     * Audio mode saved at construction time. Playback forces MODE_NORMAL, and the restore paths
     * write this value back.
     */
    private int currentMode;

    /**
     * Replaced on every playback. The phone receiver and the cancel listener stop and release
     * whichever player this holds at that moment.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Set by showResult just before saveRecord sends it. It stays null until the first standalone
     * answer.
     */
    private String testResult;

    private String title;

    private ProgressDialog progressDialog;

    /**
     * When true, start and the answer buttons use oneKeyTestAction, so the setter must have
     * supplied it before start runs.
     */
    private boolean isOneKeyTest;

    private OneKeyTestAction oneKeyTestAction;

    // Stops the playback when a call comes in
    private BroadcastReceiver phoneReceiver = new BroadcastReceiver() {

        // Acts only when the phone is ringing. Other call-state broadcasts leave playback running.
        @Override
        public void onReceive(Context context, Intent intent) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (tm.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                mediaPlayer.stop();
                mediaPlayer.release();

                dismissProgressDialog();

                // Unregisters through the context handed to the broadcast, which is the activity
                // that registered the receiver in onPrepared.
                context.unregisterReceiver(phoneReceiver);
            }
        }

    };

    /**
     * Reads the volume and mode before anything changes them, so these are the values the restore
     * paths put back.
     */
    public SpeakerTester(Activity activity) {
        this.activity = activity;

        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        currentMode = audioManager.getMode();

        this.title = TEST_NAME;
    }

    @Override
    public void start() {
        // Edits title in place: with current index 2 the title becomes "3. " followed by the test
        // name, and each further call in one-key mode adds another prefix.
        if (isOneKeyTest){
            title = (oneKeyTestAction.getOneKeyTest().getCurrentTestIndex()+1)+". " +title;
        }

        // Refuses to start while another app plays music, returning before any audio settings are
        // touched.
        if (audioManager.isMusicActive()) {
            Util.showAlertDialog(activity, "检测失败", "请先暂停音乐播放！");
            return;
        }

        // The dialog is not cancelable, so only its two buttons can close it.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(
                "将以最大音量播放一段铃声，如果您正在播放音乐，请先关闭音乐，然后点击开始播放检测铃声。检测过程中请勿使用耳机！").setPositiveButton("播放",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Standalone: the back key cancels, which stops the player, restores the audio
                        // settings and unregisters the receiver, while an outside touch does not.
                        // One-key mode cannot be cancelled, so the sequence is not left halfway.
                        progressDialog = ProgressDialog.show(activity, null, "正在播放铃声...", true);
                        if (!isOneKeyTest){
                            progressDialog.setCancelable(true);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();

                                    // Completion no longer fires, so its restore is done here.
                                    audioManager.setMode(currentMode);
                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                                    audioManager.abandonAudioFocus(SpeakerTester.this);

                                    unregisterPhoneReceiver();
                                }
                            });
                        }else{
                            progressDialog.setCancelable(false);
                        }

                        // Playback begins only after the progress dialog exists, so every listener
                        // that dismisses it has a dialog to act on.
                        playSoundWithSpeaker();

                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            // In one-key mode, declining finishes the host activity and ends the whole sequence.
            // Standalone, the dialog simply closes.
            public void onClick(DialogInterface dialog, int which) {
                if (isOneKeyTest)
                    activity.finish();
            }
        })
        .setCancelable(false).show();
    }

    /**
     * Swallows the exception thrown when the receiver was never registered or was already removed.
     * This covers a cancel that comes before onPrepared and the phone receiver having already
     * unregistered itself.
     */
    private void unregisterPhoneReceiver() {
        try {
            activity.unregisterReceiver(phoneReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playSoundWithSpeaker() {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setVolume(100, 100);
            mediaPlayer = MediaPlayer.create(activity, R.raw.water);
            mediaPlayer.setLooping(false);
        } catch (Exception e) {
            Log.e("**speaker player error**", e.getMessage());
        }

        // Everything here runs before mp.start, so the sound begins with normal mode, full volume
        // and focus already set. Either caught exception dismisses the progress dialog and shows a
        // failure alert instead of playing.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                    activity.registerReceiver(phoneReceiver, filter);

                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
                    audioManager.requestAudioFocus(SpeakerTester.this,
                            AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                    mp.start();
                }  catch (IllegalArgumentException e) {
                    dismissProgressDialog();
                    Util.showAlertDialog(activity, "检测失败", "启动失败，请重试！");
                } catch (SecurityException e) {
                    dismissProgressDialog();
                    Util.showAlertDialog(activity, "检测失败", "检测过程中请勿使用蓝牙耳机！");
                }
            }
        });

        // Dismisses the progress dialog first, then releases the player and restores mode, volume
        // and focus before asking for the answer. This way the question appears with the user's
        // own audio settings back in place.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                dismissProgressDialog();

                try {
                    mp.reset();
                    mp.release();

                    audioManager.setMode(currentMode);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                    audioManager.abandonAudioFocus(SpeakerTester.this);

                    unregisterPhoneReceiver();

                    Log.v("**player**", "done");

                    // Shown only when the whole cleanup completed. A SecurityException skips the
                    // question and shows a failure alert instead.
                    showResultChooser();
                } catch (SecurityException e) {
                    dismissProgressDialog();
                    Util.showAlertDialog(activity, "检测失败", "检测过程中请勿使用蓝牙耳机！");
                }
            }
        });
    }

    /**
     * In one-key mode an answer stores the speaker result and starts the next test. Standalone,
     * each answer sends one track event with the phone model and a success or fail suffix, then
     * calls showResult, whose saveRecord sends a second event.
     */
    private void showResultChooser() {
        new AlertDialog.Builder(activity).setTitle(title).setMessage("是否听到播放的铃声？").setPositiveButton(
                "是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (isOneKeyTest){
                            oneKeyTestAction.setTestResult(Constants.HARDWARE_ID_SPEAKER,"正常");
                            oneKeyTestAction.runNextTest(activity);
                        }else{
                            Util.SendTrack(activity, "speaker_test",
                                    Util.GET_PHONE_MODEL() + " success");
                            showResult(true);
                        }
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isOneKeyTest){
                    oneKeyTestAction.setTestResult(Constants.HARDWARE_ID_SPEAKER,"有问题");
                    oneKeyTestAction.runNextTest(activity);
                }else{
                    Util.SendTrack(activity, "speaker_test",
                            Util.GET_PHONE_MODEL() + " fail");
                    showResult(false);
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (isOneKeyTest)
                    activity.finish();
            }
        })
        .setCancelable(false).show();
    }

    /**
     * Starts from the positive message and result and overrides both for a negative answer. The
     * record is sent before either dialog appears. A positive result offers retest or close, and a
     * negative one adds a button that opens ActivityStation.
     */
    private void showResult(boolean result) {
        String message = "您的喇叭没有问题！";
        testResult = "正常";

        if (!result) {
            message = "您的喇叭有问题，请至维修站进一步检测维修！";
            testResult = "有问题";
        }

        saveRecord();

        if (result) {
            new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    }).setNegativeButton("再测一次", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    start();
                }
            }).show();
        } else {
            new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("服务网点",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setClass(activity, ActivityStation.class);
                            activity.startActivity(intent);
                        }
                    }).setNeutralButton("再测一次", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    start();
                }
            }).setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            }).show();
        }
    }

    @Override
    public void saveRecord() {
        Util.SendTrack(activity, "speaker_test", testResult);
    }

    /**
     * Regaining full focus pushes the volume back to maximum. A permanent loss restores the saved
     * volume and gives up focus but leaves the player running. Transient focus losses are ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            audioManager.abandonAudioFocus(this);
        }
    }

    /**
     * Does nothing when the activity is finishing, the dialog was never created or it is already
     * hidden. Any exception from dismiss is only printed.
     */
    private void dismissProgressDialog() {
        try {
            if (!activity.isFinishing() && progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isOneKeyTest() {
        return this.isOneKeyTest;
    }

    @Override
    public void setOneKeyTest(boolean isOneKeyTest) {
        this.isOneKeyTest = isOneKeyTest;
    }

    @Override
    public OneKeyTestAction getOneKeyTestAction() {
        return this.oneKeyTestAction;
    }

    @Override
    public void setOneKeyTestAction(OneKeyTestAction oneKeyTestAction) {
        this.oneKeyTestAction = oneKeyTestAction;
    }
}
