/*
 * Lists the app's contacts from DBAdapter and opens a chat conversation with the tapped contact
 * inside the ObvatiaChatBase parent screen. ContactsAdapter shows display_name in the name view
 * and stores each row's number and contact id in a ContactListItemView tag. onListItemClick reads
 * the number from that tag to build the conversation intent, so a row must have been bound before
 * its click is handled.
 */
package com.obvatia.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.obvatia.R;
import com.obvatia.db.DBAdapter;
import com.obvatia.entity.ContactListItemView;

/**
 * Choose contacts which user wants to call or chat.
 */
public class ChooseContacts extends ListActivity {
	
	private DBAdapter dbAdapter;
	private Cursor contacts;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.choose_contacts);
		dbAdapter = DBAdapter.getInstance(this);
			
		// The activity manages the cursor, so it follows the activity's lifecycle and is closed
		// with it.
		contacts = dbAdapter.getObvatiaContactsList();
		startManagingCursor(contacts);
		
		ContactsAdapter contactsAdapter = new ContactsAdapter(this, R.layout.contacts_list_item, contacts,
				new String[]{"display_name"}, new int[]{R.id.name});
		setListAdapter(contactsAdapter);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// The tag was filled in bindView, so its number belongs to the clicked row.
		ContactListItemView contactTagView = (ContactListItemView) v.getTag();
		
		Intent intent = ObvatiaChatBase.createIntent(this, contactTagView.number);
		((ObvatiaChatBase) getParent()).showScreen(ObvatiaChatBase.Screens.CONVERSATION, intent);	
	}
	
	@Override
	public void onBackPressed() {
		
		// Back goes to the ObvatiaChatBase parent; with any other parent it does nothing, since
		// super is not called.
		if (getParent() != null && getParent() instanceof ObvatiaChatBase) {
			((ObvatiaChatBase) getParent()).onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {				
		super.onConfigurationChanged(newConfig);
	}

	
	/**Adapter for the Obvatia contacts list.*/
	private class ContactsAdapter extends SimpleCursorAdapter {
		
		/**
		 * Loaded once per adapter and shared by every row.
		 */
		Drawable drawableObvatiaUser = getResources().getDrawable(R.drawable.ic_obvatia_contact_call);
		
		/** Constructor */
    	public ContactsAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
    		super(context, layout, c, from, to);
    	}

    	@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
    		//put contact's info to corresponding subviews of list item to be displayed properly.       		
			ContactListItemView contactTagView = (ContactListItemView) view.getTag();		
			// Column 2 holds the contact id and column 1 the number that onListItemClick later
			// uses.
			contactTagView.contactId = cursor.getInt(2);
			contactTagView.number = cursor.getString(1);	
			
			if(cursor.getPosition()%2==0){
				view.setBackgroundResource(R.drawable.even_list_item_states);
			}else{
				view.setBackgroundResource(R.drawable.odd_list_item_states);
			}
			
			// Every bound row shows the status view with the same icon, so recycled views never
			// keep a hidden or different status.
			view.findViewById(R.id.status).setVisibility(View.VISIBLE);
			ImageView status = (ImageView) view.findViewById(R.id.status);
			status.setImageDrawable(drawableObvatiaUser);

			// super.bindView runs last and writes display_name into R.id.name through the from/to
			// mapping.
			super.bindView(view, context, cursor);
		}		

		@Override
	    public View newView(Context context, Cursor cursor, ViewGroup parent) {
	        View view = super.newView(context, cursor, parent);	        
	        
	        // The tag starts empty; bindView fills it for each row it shows.
	        ContactListItemView contactTagView = new ContactListItemView();	        
	        view.setTag(contactTagView);
	        
	        return view;
	    }			
	}//ContactsAdapter
}
