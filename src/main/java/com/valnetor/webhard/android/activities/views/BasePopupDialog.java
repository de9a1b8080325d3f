/*
 * Shows a non-cancelable, title-less popup with a message and one or two buttons, configured by
 * resource ids. The setters only store ids and listeners in fields, and onCreate reads them once
 * when the dialog is first shown, so they must be called before show(). Each button dismisses the
 * dialog and then passes it to its listener, if one was set.
 */
package com.valnetor.webhard.android.activities.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.valnetor.webhard.android.R;
import com.valnetor.webhard.android.activities.listener.DialogClickListener;

public class BasePopupDialog extends Dialog {

	private TextView messageView;
	private Button confirmButton;
	private Button cancelButton;

	/**
	 * Resource ids where 0 means unset, which onCreate turns into no message, the default OK
	 * label, or a hidden cancel button.
	 */
	int messageRes;
	int positiveTextRes;
	int negativeTextRes;
	private DialogClickListener positiveListener;
	private DialogClickListener negativeListener;

	public BasePopupDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_base_popup);
		// With cancelation off, the back key and outside taps don't close the dialog, so only the
		// buttons do.
		setCancelable(false);

		confirmButton = findViewById(R.id.button_Confirm);
		cancelButton = findViewById(R.id.button_Cancel);
		messageView = findViewById(R.id.textView_Message);

		if(messageRes > 0) {
			messageView.setText(messageRes);
		}
		if(positiveTextRes == 0) {
			confirmButton.setText(android.R.string.ok);
		} else {
			confirmButton.setText(positiveTextRes);
		}
		if(negativeTextRes == 0) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setText(negativeTextRes);
		}
		// The divider stays only when both labels were set explicitly; for example, a negative id
		// of 0 leaves just the confirm button and no divider.
		if(positiveTextRes == 0 || negativeTextRes == 0) {
			findViewById(R.id.view_DivideLine).setVisibility(View.GONE);
		}

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if(positiveListener != null) {
					positiveListener.onClick(BasePopupDialog.this);
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if(negativeListener != null) {
					negativeListener.onClick(BasePopupDialog.this);
				}
			}
		});
	}

	public void setMessage(int resId) {
		messageRes = resId;
	}

	public void setPositiveItem(int resId, DialogClickListener listener) {
		positiveTextRes = resId;
		positiveListener = listener;
	}

	public void setNegativeItem(int resId, DialogClickListener listener) {
		negativeTextRes = resId;
		negativeListener = listener;
	}
}
