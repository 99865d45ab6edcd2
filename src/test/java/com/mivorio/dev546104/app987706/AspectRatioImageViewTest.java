/*
 * Checks AspectRatioImageView's measuring under Robolectric. Each view is built from an attribute
 * set with adjustViewBounds and optionally ratioParentId and widthRatio, holds a 200×100 drawable,
 * and is measured within AT_MOST limits. One test traces the 2:1 ratio against each limit; the
 * other checks the cap taken from a named ancestor and that an id no ancestor has leaves the size
 * unchanged.
 */
package com.mivorio.dev546104.app987706;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * With a null parentId neither ratio attribute is set, so no ancestor cap applies.
     */
    private AspectRatioImageView view(String adjust, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustViewBounds, adjust);
        if (parentId != null) {
            builder.addAttribute(R.attr.ratioParentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // The 200×100 size gives the 2:1 ratio behind every expected number below.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(AspectRatioImageView view, int width, int height) {
        // AT_MOST lets the view settle below either limit, so the ratio decides the smaller side.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    /**
     * With 2:1: a 400 width gives height 200; a 300 height gives width 600; a 300×300 box gives
     * 300×150, because 300 wide needs only 150 high.
     */
    @Test
    public void sizesFromTheDrawableRatio() {
        // Width only: the height follows the available width.
        assertEquals(200, measure(view("width", null, null), 400, 1000)[1]);
        // Height only: the width follows the available height.
        assertEquals(600, measure(view("height", null, null), 1000, 300)[0]);
        // Both: one scale fits both limits.
        int[] both = measure(view("width|height", null, null), 300, 300);
        assertEquals(300, both[0]);
        assertEquals(150, both[1]);
    }

    @Test
    public void isCappedByTheNamedAncestorOnly() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // widthRatio 0.5 of the 600-wide ancestor caps the width at 300, and the 2:1 ratio gives
        // 150 high, although the measure allows 1000.
        AspectRatioImageView capped = view("width|height", "@id/recycler", "0.5");
        ancestor.addView(capped);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 600));
        int[] size = measure(capped, 1000, 1000);
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);

        // An id that no ancestor has leaves the size alone, up past the window's root.
        AspectRatioImageView uncapped = view("width|height", "@id/seekbar", "0.5");
        activity.setContentView(uncapped);
        // The full 1000 width shows that no cap was taken from the content root or beyond.
        assertEquals(1000, measure(uncapped, 1000, 1000)[0]);
    }
}
