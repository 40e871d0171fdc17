/*
 * Drives the paging list screens under Robolectric against a local TestServer whose replies come
 * from the pages list, and checks which page requests are made and how many rows the list shows.
 * Each test fills pages, starts a ListActivity (or its two-list or fragment variant), then scrolls
 * with setSelection or calls request and resetAdapter. After each step, expect waits for both the
 * server log and the row count before asserting them exactly. The static url and lastPage are
 * shared with the nested activity and fragment classes, so setUp must reset them before every
 * test.
 */
package x.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static x.android.TestServer.await;
import static x.android.TestServer.reply;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.android.net.ResponseParser;
import app.android.net.XRequest;
import x.android.R;
import x.android.TestServer;
import x.android.view.listview.BaseListAdapter;
import x.android.view.listview.XListView;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

	/** Rows of 100 pixels, so that a page of ten does not fit on the screen. */
	public static class Rows extends BaseListAdapter<String> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = new TextView(parent.getContext());
			view.setHeight(100);
			view.setText(getItem(position));
			return view;
		}
	}

	/**
	 * Static because the nested classes are built by Robolectric or by the tests and read the
	 * address statically; setUp assigns it from the fresh server.
	 */
	static String url;
	/** The last page that prepareRequest asks for; past it, it returns null. */
	static int lastPage;

	public static class ListActivity extends BaseListActivity<String> {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.test_main);
			loadListView(R.id.container, new Rows());
		}

		@Override
		protected XRequest prepareRequest(int page) {
			// With lastPage at its setUp value of 100 every page is requested; once a test lowers
			// it to 1, the request for page 2 comes back null and no further request is made.
			return page > lastPage ? null : new XRequest(this, url + "?p=" + page);
		}

		@Override
		protected List<String> requestFinish(XRequest request, String response) {
			// Parses the JSON array of strings; a body of "null" adds no rows, and scrolling after
			// it asks for nothing more.
			return ResponseParser.fromJson(response, List.class, String.class);
		}
	}

	/** A second list, in the frame, that makes no request on its own. */
	public static class TwoListActivity extends ListActivity {
		final Rows second = new Rows();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The second list gets its own adapter, and the server still sees only the first
			// list's single request.
			loadListView(R.id.frame, second, false, false);
		}
	}

	/** The body of each page, by number; a missing page has no rows. */
	private final List<String> pages = new ArrayList<>();
	/**
	 * Status of every reply; any value but 200 sends an empty body.
	 */
	private int status = 200;
	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = new TestServer((exchange, body) -> {
			// The query is "p=" followed by the page number, so substring(2) of "p=3" leaves "3".
			int page = Integer.parseInt(exchange.getRequestURI().getQuery().substring(2));
			// Page n maps to pages.get(n - 1); a number past the end answers "[]", so with three
			// stored pages a request for p=4 gets an empty array.
			reply(exchange, status, (status != 200 ? "" : page <= pages.size() ? pages.get(page - 1) : "[]").getBytes("UTF-8"));
		});
		url = server.url("/rows");
		// Reset because lastPage is static and nullRowsOrANullRequestEndPaging lowers it.
		lastPage = 100;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Builds a JSON array of quoted labels "page.index"; page(3, 2) gives ["3.0", "3.1"], since
	 * List.toString separates elements with a comma and a space.
	 */
	private static String page(int page, int rows) {
		List<String> list = new ArrayList<>();
		for (int i = 0; i < rows; i++)
			list.add("\"" + page + "." + i + "\"");
		return list.toString();
	}

	private ListActivity start() {
		ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().visible().get();
		// Waiting for exactly one request and a non-empty adapter ensures the first page is in
		// before a test scrolls.
		await(() -> server.log.size() == 1 && activity.getAdapter().getCount() > 0);
		return activity;
	}

	private static XListView listOf(ListActivity activity) {
		// The XListView is taken as the first child of the container the activity loaded its list
		// into.
		return (XListView) ((ViewGroup) activity.findViewById(R.id.container)).getChildAt(0);
	}

	/** Waits until the server saw the given number of requests and the list shows the given rows. */
	private void expect(XListView list, int requests, int rows) throws InterruptedException {
		await(() -> server.log.size() == requests && list.getCount() == rows);
		// The pause and the second await give any further, unexpected request time to arrive, so
		// the asserts check that the counts stayed exact and were not only passed on the way.
		Thread.sleep(100);
		await(() -> true);
		assertEquals(requests, server.log.size());
		assertEquals(rows, list.getCount());
	}

	private void scrollToEnd(XListView list, int requests, int rows) throws InterruptedException {
		// Selecting the last row brings the end of the list into view, which is what makes the
		// list ask for the next page.
		list.setSelection(list.getCount() - 1);
		expect(list, requests, rows);
	}

	@Test
	public void firstPageLoadsAndScrollingLoadsTheNextWhilePagesAreFull() throws Exception {
		pages.add(page(1, 10));
		pages.add(page(2, 10));
		pages.add(page(3, 4));
		XListView list = listOf(start());
		expect(list, 1, 10);
		assertEquals("1.0", list.getItemAtPosition(0));

		// Each full page of ten leads to the next request; page 3 holds only four rows, giving 24,
		// and a further scroll makes no fourth request.
		scrollToEnd(list, 2, 20);
		scrollToEnd(list, 3, 24);
		assertEquals("3.3", list.getItemAtPosition(23));
		scrollToEnd(list, 3, 24);
		assertEquals("[GET /rows?p=1, GET /rows?p=2, GET /rows?p=3]", server.log.toString());
	}

	@Test
	public void nullRowsOrANullRequestEndPaging() throws Exception {
		pages.add(page(1, 10));
		pages.add("null");
		ListActivity activity = start();
		XListView list = listOf(activity);
		// Page 2 parses to no rows, so the count stays 10 and scrolling again asks for nothing.
		scrollToEnd(list, 2, 10);
		scrollToEnd(list, 2, 10);

		// request reloads page 1 as the third request; with lastPage at 1 the following scroll
		// gets a null request for page 2 and the server sees nothing more.
		lastPage = 1;
		activity.request();
		expect(list, 3, 10);
		scrollToEnd(list, 3, 10);
	}

	@Test
	public void emptyListHasNoDividersAndAFailureKeepsTheRows() throws Exception {
		pages.add("[]");
		ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().visible().get();
		XListView list = listOf(activity);
		// An empty first page leaves the divider height at 0; once three rows arrive it is above
		// 0.
		await(() -> server.log.size() == 1 && list.getDividerHeight() == 0);

		pages.set(0, page(1, 3));
		activity.request();
		expect(list, 2, 3);
		assertTrue(list.getDividerHeight() > 0);

		// A 500 reply has an empty body; the three rows already shown stay, and so do their
		// dividers.
		status = 500;
		activity.request();
		expect(list, 3, 3);
		assertTrue(list.getDividerHeight() > 0);
	}

	@Test
	public void requestReloadsResetAdapterSwapsAndIsTop() throws Exception {
		pages.add(page(1, 10));
		pages.add(page(2, 10));
		ListActivity activity = start();
		XListView list = listOf(activity);
		BaseListFragment fragment = (BaseListFragment) activity.getSupportFragmentManager().getFragments().get(0);
		assertTrue(fragment.isTop());
		scrollToEnd(list, 2, 20);
		// isTop is true before scrolling and false once the last of the 20 rows is selected.
		assertFalse(fragment.isTop());

		// The reload replaces the rows, and paging starts again from the list's end at page 2.
		activity.request();
		expect(list, 4, 20);
		assertEquals("[GET /rows?p=1, GET /rows?p=2, GET /rows?p=1, GET /rows?p=2]", server.log.toString());

		Rows rows = new Rows();
		// resetAdapter puts the new adapter on both the list view and the activity, then loads
		// again: a fifth request that fills ten rows, with the list back at the top.
		activity.resetAdapter(rows);
		assertSame(rows, list.getAdapter());
		assertSame(rows, activity.getAdapter());
		expect(list, 5, 10);
		assertTrue(fragment.isTop());
	}

	@Test
	public void eachListKeepsItsOwnAdapter() {
		pages.add(page(1, 2));
		TwoListActivity activity = Robolectric.buildActivity(TwoListActivity.class).setup().visible().get();
		XListView first = listOf(activity);
		await(() -> server.log.size() == 1 && first.getCount() == 2);
		// The list in R.id.frame holds the second Rows, not the first list's adapter.
		assertSame(activity.second, ((XListView) ((ViewGroup) activity.findViewById(R.id.frame)).getChildAt(0)).getAdapter());
	}

	public static class RowsFragment extends BaseListFragment<String> {
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setAdapter(new Rows());
		}

		@Override
		protected XRequest prepareRequest(int page) {
			// Unlike ListActivity, no lastPage limit applies here, so a request is made for every
			// page asked for.
			return new XRequest(getContext(), url + "?p=" + page);
		}

		@Override
		protected List<String> requestFinish(XRequest request, String response) {
			return ResponseParser.fromJson(response, List.class, String.class);
		}
	}

	@Test
	public void fragmentLoadsItsFirstPage() {
		pages.add(page(1, 2));
		BaseActivityTest.MainActivity activity = Robolectric.buildActivity(BaseActivityTest.MainActivity.class).setup()
				.visible().get();
		RowsFragment fragment = new RowsFragment();
		activity.loadFragment(R.id.container, fragment, false);
		// The adapter is null until onActivityCreated sets it, so the wait checks for null before
		// counting rows.
		await(() -> fragment.getAdapter() != null && fragment.getAdapter().getCount() == 2);
		assertEquals("1.1", fragment.getListView().getItemAtPosition(1));
	}
}
