package com.obvatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The phone's tabs. Robolectric's shadows of TabHost, TabActivity and ActivityGroup keep tabs in a
 * list of their own and never show their indicators or start their activities; the empty shadows
 * here let the framework's code run, as on a phone. The framework starts a tab's activity through
 * the activity thread, which Robolectric does not run, so LocalActivityManager's part (one child
 * activity per tab, the current one resumed with its parent) is played here with Robolectric's
 * activity controllers.
 */
public class PhoneTabs {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(LocalActivityManager.class)
	public static class Children {
		private static final int CREATED = 2, STARTED = 3, RESUMED = 4;
		@RealObject
		private LocalActivityManager real;
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
		private final Map<String, Integer> states = new LinkedHashMap<>();
		private String current;
		private int state = CREATED;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> c = children.get(id);
			if (c != null && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || !intent.filterEquals(c.getIntent()))) {
				// Another activity, or CLEAR_TOP: the one under that id is destroyed and a new one started.
				move(id, CREATED);
				c.destroy();
				children.remove(id);
				c = null;
			}
			if (c == null) {
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				try {
					c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				ReflectionHelpers.setField(Activity.class, c.get(), "mParent", parent);
				ReflectionHelpers.setField(Activity.class, c.get(), "mEmbeddedID", id);
				shadowOf(c.get()).setParent(parent);
				children.put(id, c);
				states.put(id, 0);
				c.create();
			}
			if (current != null && !current.equals(id) && state == RESUMED) move(current, STARTED);
			current = id;
			move(id, state);
			return c.get().getWindow();
		}

		private void move(String id, int to) {
			ActivityController<? extends Activity> c = children.get(id);
			int from = states.get(id);
			if (from < STARTED && to >= STARTED) {
				if (from == 0) c.start().postCreate(null);
				else c.restart();
			}
			if (from < RESUMED && to == RESUMED) c.resume();
			if (from == RESUMED && to < RESUMED) c.pause();
			if (from >= STARTED && to < STARTED) c.stop();
			states.put(id, Math.max(to, 1));
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> c = children.get(id);
			return c == null ? null : c.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : getActivity(current);
		}

		@Implementation
		protected String getCurrentId() {
			return current;
		}

		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			state = RESUMED;
			if (current != null) move(current, RESUMED);
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			state = STARTED;
			if (current != null) move(current, STARTED);
		}

		@Implementation
		protected void dispatchStop() {
			state = CREATED;
			for (String id : children.keySet()) move(id, CREATED);
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (String id : children.keySet()) {
				move(id, CREATED);
				children.get(id).destroy();
			}
			children.clear();
			states.clear();
			current = null;
		}

		@Implementation
		protected void removeAllActivities() {
			dispatchDestroy(true);
		}
	}
}
