/*
 * A TableLayout that builds a clickable grid of emoticon images from the "faces" asset folder: at
 * most 50 images, ten per row. Images are shrunk for screens below a 1.5 density baseline. Each
 * image is tagged "face" plus its 1-based list position, and a click forwards that tag to the
 * registered listener. LoadFace has to be called explicitly to fill the grid.
 */
package com.lenovo.service.tablet.livechat;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FaceView extends TableLayout {

	private OnFaceClickListener  m_OnFaceClick;

	public FaceView(Context context) {
		super(context);
	}

	public FaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnFaceClickListener(OnFaceClickListener listener) {
		m_OnFaceClick = listener;
	}

	public void LoadFace(final float p_screenDensity) {

		OnClickListener oFaceClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener is looked up at click time, so it may be set before or after
				// LoadFace.
				if (m_OnFaceClick != null) {
					String tag = (String) v.getTag();
					m_OnFaceClick.onClick(tag);
				}
			}
		};

		try {
			String sPath = "faces";
			AssetManager assetManager = getContext().getAssets();
			String[] faces = assetManager.list(sPath);
			InputStream oInputStream;
			Context oContext = getContext();
			TableRow tableRow = null;
			// ten faces per row, at most 50 faces
			for (int i = 0; i<faces.length && i<50; i++) {
				oInputStream = assetManager.open("faces/" + faces[i]);
				BufferedInputStream buf = new BufferedInputStream(oInputStream);
				Bitmap bitmap = BitmapFactory.decodeStream(buf);
				buf.close();
				// Sizes are scaled by density/1.5. At density 1.0 a 30x30 image targets 20x20. At
				// 2.0 it targets 40x40, which scaleBitmap leaves unchanged because it only ever
				// shrinks.
				float defaultDensity = 1.5f;
				if (p_screenDensity != defaultDensity) {
					float width = bitmap.getWidth();
					float height = bitmap.getHeight();
					float newWidth = width * p_screenDensity / defaultDensity;
					float newHeight = height * p_screenDensity / defaultDensity;
					bitmap = scaleBitmap(bitmap, (int) newWidth,
							(int) newHeight);
				}
				// A new row starts at positions 0, 10, 20 and so on, so tableRow is always set
				// before the first addView.
				if (i % 10 == 0) {
					tableRow = new TableRow(oContext);
					addView(tableRow);
				}

				ImageView faceView = new ImageView(oContext);

				// The name comes from the list position, not the asset file name: i = 0 gives
				// "face001".
				String sFaceName = String.format("face%03d", (i + 1));
				faceView.setTag(sFaceName);
				faceView.setOnClickListener(oFaceClickListener);
				faceView.setImageBitmap(bitmap);
				tableRow.addView(faceView);
			}
			this.requestLayout();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fits the image inside the given box while keeping its aspect ratio. It returns the same
	 * bitmap when the image already fits.
	 */
	public Bitmap scaleBitmap(Bitmap p_SourceImage, int p_MaxWidth,
			int p_MaxHeight) {
		Bitmap oDestination = p_SourceImage;
		int sourceWidth = p_SourceImage.getWidth();
		int sourceHeight = p_SourceImage.getHeight();
		int destinationWidth = sourceWidth;
		int destinationHeight = sourceHeight;

		if (sourceWidth > p_MaxWidth || sourceHeight > p_MaxHeight) {
			float sourceProportion = sourceWidth * 1.0f / sourceHeight;
			float maxProportion = p_MaxWidth * 1.0f / p_MaxHeight;
			destinationWidth = p_MaxWidth;
			destinationHeight = p_MaxHeight;
			// The wider side is pinned to the box. A 40x20 image in a 30x30 box has proportion 2 >
			// 1, so the width becomes 30 and the height 20*(30/40) = 15.
			if (sourceProportion > maxProportion)
				destinationHeight = Float.valueOf(
						sourceHeight * (destinationWidth / (sourceWidth * 1.0f)))
						.intValue();
			else
				destinationWidth = Float.valueOf(
						sourceWidth * (destinationHeight / (sourceHeight * 1.0f)))
						.intValue();

			oDestination = Bitmap.createScaledBitmap(p_SourceImage,
					destinationWidth, destinationHeight, true);
		}
		return oDestination;
	}

	public interface OnFaceClickListener {
		void onClick(String face);
	}
}
