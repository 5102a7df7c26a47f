/*
 * Checks how AspectRatioImageView sizes itself around a 2:1 drawable. measure builds the view from
 * an attribute list, puts it in a 1000x800 FrameLayout with id root shown in an activity, gives it
 * 10 px left and right padding and measures it. assertSize compares one WxH string, so a failure
 * shows both sides.
 */
package com.cyrevik.ahmed_alhajiri;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	// A view with a 200x100 drawable and the given attributes, in a window, measured in width x height.
	private static AspectRatioImageView measure(int width, int widthMode, int height, int heightMode,
			String... attributes) {
		final Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		// attributes alternate a resource id as a decimal string and its value; an odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < attributes.length; i += 2) {
			builder.addAttribute(Integer.parseInt(attributes[i]), attributes[i + 1]);
		}
		final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), builder.build());
		final ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		final FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
		// The id lets referenceView name this layout as the view's ancestor.
		root.setId(R.id.root);
		root.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
		root.addView(view);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(root, root.getLayoutParams());
		// The 20 px of horizontal padding comes off before the ratio applies and is added back
		// after.
		view.setPadding(10, 0, 10, 0);
		view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
		return view;
	}

	private static void assertSize(int width, int height, AspectRatioImageView view) {
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void measuresToTheDrawablesAspectRatioAlongTheFlaggedAxes() {
		// With both flags: 380 / 200 scales by 1.9 and 300 / 100 by 3, so 1.9 gives 380x190, plus
		// padding 400x190.
		final String flag = String.valueOf(R.attr.aspectFlag);
		// Width: 300 - 20 padding gives a height of 140.
		assertSize(300, 140, measure(300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST, flag, "width"));
		// Height: 50 gives a width of 100 plus 20 padding.
		assertSize(120, 50, measure(1000, MeasureSpec.AT_MOST, 50, MeasureSpec.EXACTLY, flag, "height"));
		// Both: the smaller scale of 400 - 20 and 300 wins.
		assertSize(400, 190, measure(400, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, flag, "width|height"));
		// The ancestor caps the width at 1000 * 0.5 - 20; ratios of 1 or no reference skip the cap.
		final String reference = String.valueOf(R.attr.referenceView);
		// Capped: 1000 * 0.5 - 20 = 480 content width, scale 2.4, height 240, width 480 + 20 =
		// 500.
		final String widthRatio = String.valueOf(R.attr.widthRatio);
		assertSize(500, 240, measure(2000, MeasureSpec.AT_MOST, 2000, MeasureSpec.AT_MOST,
				flag, "width|height", reference, "@id/root", widthRatio, "0.5"));
		// Uncapped: 2000 - 20 = 1980 gives scale 9.9 and height 990, which fits the 2000 limit.
		assertSize(2000, 990, measure(2000, MeasureSpec.AT_MOST, 2000, MeasureSpec.AT_MOST,
				flag, "width|height", reference, "@id/root"));
		assertSize(2000, 990, measure(2000, MeasureSpec.AT_MOST, 2000, MeasureSpec.AT_MOST,
				flag, "width|height", widthRatio, "0.5"));
		// A reference that is no ancestor: the search ends at the window without a cap.
		assertSize(2000, 990, measure(2000, MeasureSpec.AT_MOST, 2000, MeasureSpec.AT_MOST,
				flag, "width|height", reference, "@id/header", widthRatio, "0.5"));
	}
}
