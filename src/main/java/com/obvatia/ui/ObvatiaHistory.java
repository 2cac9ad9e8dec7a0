/*
 * Hosts the call log screens in one window: it runs either the list or the detail activity as a
 * child through the local activity manager and puts that child's decor view into a frame. The list
 * is shown on creation, from showMainView, and when back is pressed on the detail screen. Back on
 * any other child goes to an ObvatiaWelcome parent or closes this group. Children launch contact
 * adding through the listener overload of startActivityForResult, and the stored listener is
 * called when that request returns OK.
 */
package com.obvatia.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.csipsimple.utils.Compatibility;
import com.obvatia.R;
import com.obvatia.utils.FlurryUtils;
import com.obvatia.utils.OnAddContactListener;

public class ObvatiaHistory extends ActivityGroup implements ObvatiaConstants {
	/**
	 * Each constant's name becomes the child id given to the local activity manager, so the group
	 * keeps one child record per screen.
	 */
	public static enum Screens{
		LOGSLIST, 
		LOGDETAIL
	} ;
	
	public static final int REQUEST_CODE_ADD_CONTACT = 1;
	
	private FrameLayout frame;
	/**
	 * Decor view of the child now in the frame; null only before the first showScreen call.
	 */
	private View currentView;
	private OnAddContactListener onAddContactListener;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_history_activity);
		frame = (FrameLayout)findViewById(R.id.content);
		showScreen(Screens.LOGSLIST, new Intent(this, CallLogsList.class));
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    FlurryUtils.startSession(this);
	}
	
	public void showScreen(Screens screen, Intent intent){
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// The old child's view has to leave the frame first, or both screens would be stacked in
		// it.
		if (currentView != null)
			frame.removeView(currentView);
		
		Window window = getLocalActivityManager().startActivity(screen.toString(), intent);
		currentView = window.getDecorView();
	
		frame.addView(currentView);	
	}
	
	@Override
	public void onBackPressed() {
		if (getLocalActivityManager().getCurrentActivity() instanceof CallLogDetails) {
			showScreen(Screens.LOGSLIST, new Intent(this, CallLogsList.class));
		} else {	
			Activity parent = getParent();
			if(parent != null && parent instanceof ObvatiaWelcome) {
				((ObvatiaWelcome)parent).onBackPressed();
			} else {
				this.finish();
			}
		}
	}
	
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        
        // Before API 5 the platform never calls onBackPressed, so a first back press is routed to
        // it here; repeats and other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
        	&& event.getRepeatCount() == 0 
        	&& !Compatibility.isCompatible(Build.VERSION_CODES.ECLAIR)) {
        	
    		/* Compatibility behaviour for back button under SDK 5 */
        	onBackPressed();
        	return true;
        }
        
        if (!handled) {
        	handled = super.onKeyDown(keyCode, event);
        }
	    
	    return handled;
	}

	/**
	 * Stores the listener before launching. onActivityResult calls it only for
	 * REQUEST_CODE_ADD_CONTACT with RESULT_OK, and it stays stored afterwards.
	 */
	public void startActivityForResult(Intent intent, int code, OnAddContactListener listener) {
		onAddContactListener = listener;
		startActivityForResult(intent, code);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		
		case REQUEST_CODE_ADD_CONTACT:
			if(resultCode == RESULT_OK && onAddContactListener != null) {
				onAddContactListener.onAddContact();
			}
			break;
		
		} 
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {    
        super.onConfigurationChanged(newConfig);
    }
	
	public void showMainView() {
		showScreen(Screens.LOGSLIST, new Intent(this, CallLogsList.class));
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    FlurryUtils.stopSession(this);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Activity currentActivity = getLocalActivityManager().getCurrentActivity();
		if(currentActivity instanceof CallLogsList) {
			((CallLogsList)currentActivity).onPrepareOptionsMenu(menu);
		}
		
		// Only the list child's menu preparation is forwarded, and the menu is reported as shown
		// whichever child is current.
		return true;
	}
}
