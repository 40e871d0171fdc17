package x.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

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
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		page.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = page.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	/**
	 * The page shown is the one laid out at the current scroll offset. Before the first layout all
	 * pages stand at 0, and the first one added is the current item.
	 */
	private View currentPage() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!((LayoutParams) child.getLayoutParams()).isDecor
					&& child.getLeft() - getPaddingLeft() == getScrollX())
				return child;
		}
		return null;
	}
}
