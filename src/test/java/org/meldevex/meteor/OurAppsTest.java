package org.meldevex.meteor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OurAppsTest {

	@Test
	public void launcherOpensTheListAndARowOpensItsMarketLink() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("org.meldevex.meteor");
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		assertEquals(OurApps.class.getName(), info.activityInfo.name);

		OurApps activity = Robolectric.buildActivity(OurApps.class, launch).setup().get();
		ListView list = activity.findViewById(R.id.ourapps);
		ListAdapter adapter = list.getAdapter();
		assertEquals(13, adapter.getCount());
		// Passing null for the view to reuse makes the adapter build row 12, the last of 13, from
		// scratch.
		View row = adapter.getView(12, null, list);
		assertEquals("Ricochet Ball Lite", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
		assertEquals("Light Waves",
				((TextView) adapter.getView(0, null, list).findViewById(R.id.name)).getText().toString());

		// Position and id are both 12, which selects the Ricochet Ball Lite row.
		list.performItemClick(row, 12, 12);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=net.example.ricochetballlite", started.getDataString());
	}

	@Test
	public void aTapWithNoAppForMarketLinksLeavesTheListOpen() {
		OurApps activity = Robolectric.buildActivity(OurApps.class).setup().get();
		// With checking on, starting an activity that nothing resolves throws
		// ActivityNotFoundException, as on a device with no market app. The test passes only if
		// the click handler copes with that and leaves the activity open.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ListView list = activity.findViewById(R.id.ourapps);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertFalse(activity.isFinishing());
	}
}
