package com.dortaren;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a TabHost that Robolectric leaves out: the current tab's activity is built
 * from its spec's intent, once per tab, as the platform's LocalActivityManager would.
 */
@Implements(TabHost.class)
public class HostTabHostShadow extends ShadowTabHost {
	private final HashMap<String, Activity> started = new HashMap<String, Activity>();
	private int added = 0;

	@Implementation
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		added++;
		if (getCurrentTabSpec() == spec) {
			startCurrent();
		}
	}

	@Implementation
	protected void setCurrentTab(int index) {
		super.setCurrentTab(index);
		startCurrent();
	}

	@Implementation
	protected void setCurrentTabByTag(String tag) {
		super.setCurrentTabByTag(tag);
		startCurrent();
	}

	/** The activity of the tab with this tag, or null while it was never current. */
	public Activity tabActivity(String tag) {
		return started.get(tag);
	}

	private void startCurrent() {
		if (added == 0) {
			return;
		}
		TabHost.TabSpec spec = getCurrentTabSpec();
		if (spec != null && !started.containsKey(spec.getTag())) {
			Intent intent = shadowOf(spec).getContentAsIntent();
			started.put(spec.getTag(), null);
			try {
				Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				started.put(spec.getTag(), Robolectric.buildActivity(cls, intent).setup().get());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
