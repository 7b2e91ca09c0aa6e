/*
 * An activity where the user rates a finished chat with one to five stars and optional text.
 * Submitting sends the rating in an AsyncTask through ActionSendComment. A dialog then reports the
 * outcome, and the activity finishes once the user confirms it. The result code is 1000 either
 * way. Only success adds the extra "commentted" = 1.
 */
package com.lenovo.service.tablet.livechat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;

import com.lenovo.service.tablet.R;
import com.lenovo.service.tablet.livechat.biz.ActionSendComment;

public class Comment extends Activity {

	protected int m_ChatId;
	protected TextView ratingResult;
	protected RatingBar m_RatingBar;
	protected EditText m_MessageBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_comment);

		Intent intent = getIntent();
		Uri chatUri = intent.getData();
		String chatid = chatUri.getLastPathSegment();
		// The data URI must end in a numeric segment. A URI ending in "/42" gives 42; a
		// non-numeric segment makes Integer.valueOf throw.
		m_ChatId = Integer.valueOf(chatid);

		Button button = (Button) findViewById(R.comment.submit);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CommentTask task = new CommentTask();
				// Each click starts a new task. The passed id is ignored, because doInBackground
				// reads m_ChatId directly.
				task.execute(m_ChatId);
			}
		});

		ImageButton btnClose = (ImageButton) findViewById(R.id.chat_comment_btn_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Comment.this.finish();
			}
		});

		m_RatingBar = (RatingBar) findViewById(R.comment.rating);
		m_MessageBox = (EditText) findViewById(R.comment.textbox);
		m_MessageBox.setText("");

		ratingResult = (TextView) findViewById(R.comment.tv_comment_rating_result);

		m_RatingBar.setKeyProgressIncrement(1);// 设置按键调整时的步长
		m_RatingBar.setMax(5);// 设置星级最大为5颗星
		m_RatingBar.setNumStars(5);// 设置显示5颗星
		m_RatingBar.setRating(4);// 设置默认选中星级是4颗星
		m_RatingBar.setStepSize(1);// 设置每次RatingBar星级改变的步长

		m_RatingBar
				.setOnRatingBarChangeListener(new OnRatingBarChangeListener() {
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						Log.e("chat rating", rating + "");
						// The step size of 1 keeps ratings whole, which is why the exact equality
						// tests match. The "<= 1" branch also covers a rating of 0.
						if (rating <= 1) {
							ratingResult.setText("恶劣");
						} else if (rating == 2) {
							ratingResult.setText("较差");
						} else if (rating == 3) {
							ratingResult.setText("一般");
						} else if (rating == 4) {
							ratingResult.setText("满意");
						} else if (rating == 5) {
							ratingResult.setText("非常满意");
						}

					}
				});
	}

	protected class CommentTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			ActionSendComment action = new ActionSendComment();
			action.setChatId(Comment.this.m_ChatId);
			// The cast truncates, but with whole-star steps the value is already whole, for
			// example 4.0 gives 4.
			action.setLevel((int) m_RatingBar.getRating());
			action.setMessage(m_MessageBox.getText().toString());
			return action.doAction();
		}

		@Override
		protected void onPostExecute(Integer result) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Comment.this);

			// Unboxes the result; only 1 counts as success.
			if (result == 1) {

				Intent oIntent = new Intent();
				oIntent.putExtra("commentted", 1);

				// The caller tells success from failure by this intent and its extra, since
				// failure passes a null intent with the same code.
				setResult(1000, oIntent);
				builder.setMessage("评价已经提交，谢谢您的配合。");
			}
			else {
				builder.setMessage("评价因故未能提交，谢谢您的参与。");
				setResult(1000, null);

			}

			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The activity closes only when the dialog is confirmed, so the result set
					// above is what the caller receives.
					finish();
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}

	}
}
