/*
 * Non-cancelable, title-less update prompt built from a fixed layout, with a positive and a
 * negative button. setMajorState must be called before the dialog is first shown, because onCreate
 * reads the flag once. A major update hides the negative button and swaps in the major-update
 * message, which leaves the positive button as the only way to close the dialog. Each button
 * dismisses the dialog before passing it to its listener, if any.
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

public class UpdatePopupDialog extends Dialog {

	/**
	 * Kept so that onCreate can look up the major-update string.
	 */
	private Context context;
	private Button positiveButton;
	private Button negativeButton;
	private TextView messageView;
	private DialogClickListener positiveListener;
	private DialogClickListener negativeListener;
	private Boolean majorUpdate = false;

	public UpdatePopupDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_update_popup);
		setCancelable(false);

		negativeButton = findViewById(R.id.button_Negative);
		positiveButton = findViewById(R.id.button_Positive);
		messageView = findViewById(R.id.view_DivideLine);

		if(majorUpdate) {
			negativeButton.setVisibility(View.GONE);
			messageView.setText(context.getString(R.string.popup_message_update_major));
		}

		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first means that a listener which shows another dialog or finishes
				// the activity runs after this dialog is gone.
				dismiss();
				if(positiveListener != null) {
					positiveListener.onClick(UpdatePopupDialog.this);
				}
			}
		});

		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if(negativeListener != null) {
					negativeListener.onClick(UpdatePopupDialog.this);
				}
			}
		});
	}

	public void setMajorState(Boolean isMajor) {
		majorUpdate = isMajor;
	}

	public void setPositiveListener(DialogClickListener listener) {
		positiveListener = listener;
	}

	public void setNegativeListener(DialogClickListener listener) {
		negativeListener = listener;
	}
}
