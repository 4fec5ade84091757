/*
 * Builds an AlertDialog step by step: the Builder creates the dialog at once and each setter
 * changes that same dialog, so build only hands it back, and calling build twice gives one
 * instance.
 */
package cn.m4399.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;

/**
 * A dialog with a title, a message, one button and a window size.
 */
public class BaseDialog extends AlertDialog {

	BaseDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final BaseDialog mDialog;

		public Builder(Context context) {
			mDialog = new BaseDialog(context);
		}

		public Builder setTitle(CharSequence title) {
			mDialog.setTitle(title);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			mDialog.setMessage(message);
			return this;
		}

		public Builder setSize(Pair<Integer, Integer> size) {
			// Both values are unboxed, so a null in the pair throws; they are the window's width
			// and height, in pixels or layout constants.
			mDialog.getWindow().setLayout(size.first, size.second);
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			mDialog.setButton(BUTTON_POSITIVE, text, listener);
			return this;
		}

		public BaseDialog build() {
			return mDialog;
		}
	}
}
