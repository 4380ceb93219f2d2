/*
 * Checks the two guide screens. Each one is opened with a guide title as an extra, and that title
 * selects its pages. The paged guide is stepped with its next and back buttons, and the
 * single-page guide is checked for its picture and its exit.
 */
package com.vellavex.smartbreastcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductGuideUITest {

	/**
	 * Passes the title string under GUIDETITLE; the screen chooses its content from it.
	 */
	private <T extends Activity> T open(Class<T> screen, int title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra(MainTaskUI.GUIDETITLE, RuntimeEnvironment.getApplication().getString(title));
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	@Test
	public void pagerStepsThroughItsPagesAndExitsOnTheLast() {
		ProductGuideUI guide = open(ProductGuideUI.class, R.string.introduce_5);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
		View next = guide.findViewById(R.id.btn_home);
		View back = guide.findViewById(R.id.btn_back);
		View exit = guide.findViewById(R.id.exitguid);
		// The introduce_5 guide has 3 pages, and the back button is hidden on the first.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.INVISIBLE, back.getVisibility());

		// Two taps of next reach page 2, the last one. There the exit shows and next hides.
		next.performClick();
		next.performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.VISIBLE, exit.getVisibility());
		assertEquals(View.INVISIBLE, next.getVisibility());

		// Stepping back brings next back and removes the exit from the layout (GONE).
		back.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.GONE, exit.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());

		exit.performClick();
		assertTrue(guide.isFinishing());

		ProductGuideUI first = open(ProductGuideUI.class, R.string.introduce_1);
		// The introduce_1 guide has only 2 pages.
		assertEquals(2, ((ViewPager) first.findViewById(R.id.guide_pager)).getAdapter().getCount());
	}

	@Test
	public void singlePageShowsItsPictureAndExitCloses() {
		ProductGuideOneUI guide = open(ProductGuideOneUI.class, R.string.introduce_1);
		// For introduce_1, the single-page guide's background comes from guide_page1.
		assertEquals(R.drawable.guide_page1,
				shadowOf(guide.findViewById(R.id.guide_container).getBackground()).getCreatedFromResId());
		guide.findViewById(R.id.exitguid).performClick();
		assertTrue(guide.isFinishing());
	}
}
