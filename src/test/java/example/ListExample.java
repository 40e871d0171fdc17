/*
 * Shows the library at work: BooksActivity hands BaseListActivity a container, an adapter, a
 * request per page and a parser for each response. The test serves 25 books, scrolls to the last
 * row until no more arrive, and prints every row. The server and the activity meet only through
 * the static url.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.android.net.ResponseParser;
import app.android.net.XRequest;
import x.android.Config;
import x.android.app.BaseListActivity;
import x.android.view.listview.BaseListAdapter;

/**
 * The library in use: a paged list of books that a small server on 127.0.0.1 serves as JSON, ten
 * to a page. Runs under Robolectric as its Android host: mvn -B test -Dtest=ListExample
 */
@RunWith(RobolectricTestRunner.class)
public class ListExample {

	public static class Book {
		public int id;
		public String title;
	}

	public static class BookAdapter extends BaseListAdapter<Book> {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the row view the list passes back, making a new one only when there is none.
			TextView view = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
			view.setText("#" + getItem(position).id + " " + getItem(position).title);
			return view;
		}
	}

	/**
	 * Robolectric creates the activity itself, so the address reaches it through this field, which
	 * is set before the build.
	 */
	static String url;

	public static class BooksActivity extends BaseListActivity<Book> {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout container = new FrameLayout(this);
			container.setId(View.generateViewId());
			setContentView(container);
			loadListView(container.getId(), new BookAdapter());
		}

		@Override
		protected XRequest prepareRequest(int page) {
			return new XRequest(this, url + "?page=" + page);
		}

		@Override
		protected List<Book> requestFinish(XRequest request, String response) {
			return ResponseParser.fromJson(response, List.class, Book.class);
		}
	}

	@Test
	public void run() throws Exception {
		// 25 books: two full pages and a last one of five.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/books", exchange -> {
			int page = Integer.parseInt(exchange.getRequestURI().getQuery().replace("page=", ""));
			List<String> books = new ArrayList<>();
			// With ten to a page, page 3 gives ids 21 to 25, while page 4 starts at 31, past 25,
			// and comes back as [].
			for (int id = (page - 1) * Config.pageRows + 1; id <= Math.min(page * Config.pageRows, 25); id++)
				books.add("{\"id\":" + id + ",\"title\":\"Book " + id + "\"}");
			// List.toString joins the objects as [a, b], which is already a JSON array.
			byte[] body = books.toString().getBytes("UTF-8");
			System.out.println("server: page " + page + ", " + books.size() + " books");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/books";

		BooksActivity activity = Robolectric.buildActivity(BooksActivity.class).setup().visible().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The list is taken as the first child of the container set up in onCreate.
		ListView list = (ListView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		waitFor(() -> list.getCount() > 0);
		// Scrolling to the last row asks for the next page while the pages come back full.
		for (int rows = 0; rows != list.getCount();) {
			rows = list.getCount();
			list.setSelection(rows - 1);
			int before = rows;
			waitFor(() -> list.getCount() > before);
		}
		for (int i = 0; i < list.getCount(); i++)
			System.out.println(((TextView) list.getAdapter().getView(i, null, list)).getText());
		server.stop(0);
	}

	/** Runs the main looper until done holds, or for one second. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Idling the looper lets callbacks posted to it run; the sleep leaves the network thread
		// time to answer.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}
}
