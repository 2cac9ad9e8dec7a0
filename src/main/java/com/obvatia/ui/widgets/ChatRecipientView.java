/*
 * Compound row that inflates its own layout into itself, then lets callers set a recipient name
 * and reach the row's delete button by looking them up by id. Both constructors call initialize()
 * first, so the ids are there before setRecipientData or getDeleteButton runs.
 */
package com.obvatia.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvatia.R;

public class ChatRecipientView extends LinearLayout {
	private Context mContext;
	private Button deleteConversation;

	public ChatRecipientView(Context context) {
		super(context);
		mContext = context;
		initialize();
	}

	public ChatRecipientView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initialize();
	}

	public void initialize() {

		LayoutInflater vi = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Passing this as the root attaches the inflated views as children of this view, which is
		// why the later findViewById calls on this view find them.
		vi.inflate(R.layout.chat_recipient_widget, this);

	}

	public void setRecipientData(String name)
	{
		TextView sender = (TextView) findViewById(R.id.textView_sender);
		sender.setText(name);
		sender.setSelected(true);
	}
	
	public Button getDeleteButton()
	{
		return (Button) findViewById(R.id.buttonDeleteConversation);
	}
}
