package com.obvatia;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Interpolator;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Where Robolectric fakes a part of the phone that the app runs on, these let the phone's own code
 * run (named in robolectric.properties).
 */
public class PhoneShadows {

	/**
	 * An app with a low targetSdkVersion may use implicit service intents (C2DM's REGISTER), where
	 * Robolectric refuses them whatever the target.
	 */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ImplicitServices extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent intent) {
		}

		/** A bind reaches its service once that runs; until then the phone holds it (Phone.settle). */
		@Override
		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
			return Phone.holdBind(intent, conn, flags) || super.bindService(intent, conn, flags);
		}

		@Override
		@Implementation
		protected void unbindService(ServiceConnection conn) {
			Phone.unbind(conn);
			super.unbindService(conn);
		}
	}

	/**
	 * Legacy graphics leave the Interpolator's native part empty, so a scroll bar's fade never ends
	 * and asks for frame after frame at one clock time: here its key frames run on the phone's clock.
	 */
	@Implements(Interpolator.class)
	public static class KeyFrames {
		private final TreeMap<Integer, float[]> frames = new TreeMap<>(); // msec -> values

		@Implementation
		protected void setKeyFrame(int index, int msec, float[] values, float[] blend) {
			frames.put(msec, values.clone());
		}

		@Implementation
		protected Interpolator.Result timeToValues(int msec, float[] values) {
			if (frames.isEmpty()) return Interpolator.Result.NORMAL;
			Map.Entry<Integer, float[]> from = frames.floorEntry(msec), to = frames.higherEntry(msec);
			Interpolator.Result r = from == null ? Interpolator.Result.FREEZE_START : to == null ? Interpolator.Result.FREEZE_END : Interpolator.Result.NORMAL;
			if (from == null) from = to;
			float[] a = from.getValue(), b = to == null ? a : to.getValue();
			float t = a == b ? 0 : (msec - from.getKey()) / (float) (to.getKey() - from.getKey());
			for (int i = 0; i < values.length; i++) values[i] = a[i] + t * (b[i] - a[i]);
			return r;
		}
	}

	/** Real tabs: the TabHost, its specs, TabActivity and ActivityGroup run the phone's code. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	/**
	 * The activities embedded in a tab or an activity group, run by Robolectric's controllers in
	 * place of the phone's ActivityThread, with their parent set.
	 */
	@Implements(LocalActivityManager.class)
	public static class EmbeddedActivities {
		private Activity parent;
		private final Map<String, ActivityController<? extends Activity>> children = new LinkedHashMap<>();
		private String current;
		private boolean resumed;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			this.parent = parent;
		}

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> c = children.get(id);
			if (current != null && !current.equals(id) && resumed) children.get(current).pause();
			if (c != null && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || !c.getIntent().filterEquals(intent))) {
				if (id.equals(current) && resumed) c.pause();
				c.stop().destroy();
				c = null;
			}
			if (c == null) {
				try {
					c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				ReflectionHelpers.setField(Activity.class, c.get(), "mParent", parent);
				ReflectionHelpers.setField(Activity.class, c.get(), "mEmbeddedID", id);
				org.robolectric.Shadows.shadowOf(c.get()).setParent(parent); // Robolectric's getParent() reads its own field
				children.put(id, c);
				c.create().start().postCreate(null);
				if (resumed) c.resume();
			} else if (!id.equals(current) && resumed) {
				c.resume();
			}
			current = id;
			return c.get().getWindow();
		}

		@Implementation
		protected Window destroyActivity(String id, boolean finish) {
			ActivityController<? extends Activity> c = children.remove(id);
			if (c == null) return null;
			if (id.equals(current)) current = null;
			c.pause().stop().destroy();
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : children.get(current).get();
		}

		@Implementation
		protected String getCurrentId() {
			return current;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return children.containsKey(id) ? children.get(id).get() : null;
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
			resumed = true;
			if (current != null) children.get(current).resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (resumed && current != null) children.get(current).pause();
			resumed = false;
		}

		@Implementation
		protected void dispatchStop() {
			for (ActivityController<? extends Activity> c : children.values()) c.stop();
		}

		@Implementation
		protected void removeAllActivities() {
			dispatchDestroy(true);
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> c : children.values()) c.destroy();
			children.clear();
			current = null;
		}
	}
}
