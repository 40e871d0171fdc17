/*
 * Measures the pager twice: once as usual to learn its width, then again with an exact height
 * taken from the page now showing. That page is found by reading each child's hidden position
 * through reflection, with the field looked up once for the class.
 */
package x.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Field;

/**
 * A ViewPager whose height wraps the page it shows. Call requestLayout after a page change so the
 * height follows the new page.
 */
public class AutoFitViewPager extends ViewPager {

	public AutoFitViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		View page = currentPage();
		if (page == null)
			return;
		// The page gets the inner width: a 400 px pager with 16 px padding on each side measures
		// its page 368 px wide, with unbounded height so it reports its natural one.
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		page.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = page.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	private View currentPage() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			// Decor children are not pages and carry no position worth comparing.
			if (!params.isDecor && position(params) == getCurrentItem())
				return child;
		}
		return null;
	}

	/**
	 * ViewPager keeps the position of each page in its LayoutParams without exposing it; the field
	 * is looked up once, and null when it is not there.
	 */
	private static final Field POSITION = positionField();

	private static Field positionField() {
		try {
			Field field = LayoutParams.class.getDeclaredField("position");
			field.setAccessible(true);
			return field;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static int position(LayoutParams params) {
		try {
			// -1 marks an unknown position, so no child matches and onMeasure keeps the height
			// from its first pass.
			return POSITION == null ? -1 : POSITION.getInt(params);
		} catch (IllegalAccessException e) {
			return -1;
		}
	}
}
