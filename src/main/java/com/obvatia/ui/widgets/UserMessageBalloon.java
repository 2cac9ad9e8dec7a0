/*
 * Chat bubble view that inflates one of two balloon layouts into itself, chosen by who wrote the
 * message, and fills in its text and date fields. Each constructor fetches the inflater once, and
 * setConversation reuses it, so setConversation must be called only after construction.
 */
package com.obvatia.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvatia.R;

public class UserMessageBalloon extends LinearLayout {

	private Context mContext;

	public enum Author {
		USER, OTHER_PARTY
	};
	
	LayoutInflater inflater;

	public UserMessageBalloon(Context context) {
		super(context);
		mContext = context;

		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public UserMessageBalloon(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Call once per balloon: the chosen layout is added as children of this view, and inflate
	 * returns this view, from which both TextViews are looked up by id. Both layouts must define
	 * textView_message_text and textView_message_date.
	 */
	public void setConversation(Author author, String message, String date) {
		// author must not be null, because a switch on an enum throws NullPointerException for a
		// null value.
		switch (author) {
		case USER:
			View v = inflater.inflate(R.layout.conversation_balloon_user, this);
			((TextView) v.findViewById(R.id.textView_message_text)).setText(message);
			((TextView) v.findViewById(R.id.textView_message_date)).setText(date);
			break;
		case OTHER_PARTY:
			v = inflater.inflate(R.layout.conversation_balloon_other_user, this);
			((TextView) v.findViewById(R.id.textView_message_text)).setText(message);
			((TextView) v.findViewById(R.id.textView_message_date)).setText(date);
			break;
		default:
			break;
		}
	}
}
