/*
 * Renders each ObvatiaPhone in the list as an obvatia_phone_list_item row that shows its type
 * label and number, with backgrounds alternating by position.
 */
package com.obvatia.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvatia.R;
import com.obvatia.entity.ObvatiaPhone;

import java.util.List;

public class PhonesArrayAdapter extends ArrayAdapter<ObvatiaPhone> {
	/**
	 * This is the same list passed to the superclass; getView reads rows from it by position.
	 */
	private List<ObvatiaPhone> phones;

    public PhonesArrayAdapter(Context context, List<ObvatiaPhone> objects) {
		super(context, R.layout.obvatia_phone_list_item, objects);

		phones = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		// Reuses a recycled row when one is given and inflates a new one only when convertView is
		// null.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.obvatia_phone_list_item, null);
		}

		// Rows 0, 2, 4 and so on get the even drawable, and the rest get the odd one.
		if( position%2 == 0 ) {
			v.setBackgroundResource(R.drawable.even_list_item_states);
		}
		else {
			v.setBackgroundResource(R.drawable.odd_list_item_states);
		}

		ObvatiaPhone phone = phones.get(position);

		if (phone != null) {
			TextView phoneType = (TextView) v.findViewById(R.id.phone_type);
			phoneType.setText(PhoneUtils.getPhoneTypeResource(phone.type));

			TextView phoneNumber = (TextView) v.findViewById(R.id.phone_number);
			phoneNumber.setText(phone.number);
		}

		return v;
	}
}
