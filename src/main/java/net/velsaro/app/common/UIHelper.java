package net.velsaro.app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import net.velsaro.app.widget.TouchImageView;

/**
 * Small UI helpers shared by the screens.
 */
public class UIHelper {

	/**
	 * A click listener that closes the activity, for title-bar back buttons.
	 */
	public static View.OnClickListener finish(final Activity activity) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		};
	}

	/**
	 * Shows msg in a short toast.
	 */
	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows one picture full screen, zoomable by pinching; a tap closes it. imgUrl is an http
	 * address or a local file path.
	 */
	public static void showImageZoomDialog(Context context, String imgUrl) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TouchImageView imageView = new TouchImageView(context);
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		if (imgUrl != null && imgUrl.startsWith("http")) {
			new BitmapManager().loadBitmap(imgUrl, imageView);
		} else if (imgUrl != null) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(imgUrl));
		}
		dialog.setContentView(imageView);
		dialog.show();
	}
}
