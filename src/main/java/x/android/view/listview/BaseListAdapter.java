/*
 * Backs a list view with an in-memory list that subclasses read directly; each change made through
 * setItems notifies observers so the view redraws.
 */
package x.android.view.listview;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the rows of a list; apps write getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected List<T> items = new ArrayList<>();

	/**
	 * Replaces the rows, or appends to them when append is set; a null list adds none.
	 */
	public void setItems(List<T> list, boolean append) {
		if (!append)
			items.clear();
		if (list != null)
			items.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row's position, so it does not follow an item when the rows are replaced.
		return position;
	}
}
