/*
 * Tests the FAQ screen against the data provider that DataFactory hands out. setUp waits until the
 * hot-question list has an adapter. search types a keyword, starts the search with the button or
 * the Enter key, waits until the list's adapter is replaced and returns the first title. The
 * failure test swaps the shared provider for one that throws and puts the old one back in finally.
 */
package com.lenovo.service.tablet;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.DataProvider;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.model.ModelFAQSearchResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job: FAQ, hot questions on open, then a keyword search by the button or the Enter key. */
@RunWith(RobolectricTestRunner.class)
public class FAQTest {
	private ActivityFAQ faq;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		HomeRun.reset();
		faq = Robolectric.buildActivity(ActivityFAQ.class).setup().get();
		list = (ListView) faq.findViewById(R.id.faq_list_view);
		// The hot questions load asynchronously; the adapter being set marks the end of the load.
		assertTrue(HomeRun.waitFor(() -> list.getAdapter() != null));
	}

	private String search(String keyword, boolean enter) throws Exception {
		// A successful search installs a new adapter, so the old one is kept to detect the change.
		Object before = list.getAdapter();
		((EditText) faq.findViewById(R.id.faq_et_search_word)).setText(keyword);
		if (enter)
			faq.findViewById(R.id.faq_et_search_word).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		else
			faq.findViewById(R.id.faq_btn_faq_search).performClick();
		assertTrue(HomeRun.waitFor(() -> list.getAdapter() != before));
		// The first row's title is read from a freshly built row view, and "" stands for an empty
		// result.
		return list.getAdapter().getCount() == 0 ? "" : ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.faq_title)).getText().toString();
	}

	@Test
	public void showsHotQuestionsThenSearchesByButtonAndEnter() throws Exception {
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("1.电池续航变短怎么办？", search("电池", false));
		assertEquals(1, list.getAdapter().getCount());
		// The keyword is padded with spaces, so the search has to trim it.
		assertEquals("1.如何备份联系人和照片？", search(" 备份 ", true));
	}

	@Test
	public void emptyKeywordShowsHintAndSendsNothing() {
		// If nothing was sent, no new dialog may appear, so the latest dialog must stay the same
		// object after the tap.
		Dialog hotDialog = ShadowDialog.getLatestDialog();
		((EditText) faq.findViewById(R.id.faq_et_search_word)).setText("  ");
		faq.findViewById(R.id.faq_btn_faq_search).performClick();
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
		assertSame(hotDialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void noMatchShowsNoContent() throws Exception {
		// No match still replaces the adapter, with an empty one, and a toast says there is no
		// content.
		assertEquals("", search("蓝牙耳机", false));
		assertEquals("暂无相关内容！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failureWithoutMessageIsShownAndKeepsTheList() throws Exception {
		IDataProvider provider = DataFactory.getInstance().getDataProvider();
		// The provider is a shared singleton, so the throwing one is swapped in only for this
		// test.
		DataFactory.getInstance().setDataProvider(new DataProvider() {
			@Override
			public ModelFAQSearchResult getFAQInfo(Context context, String keyword) {
				// An exception with no message makes the toast fall back to the exception's text,
				// which is its class name.
				throw new NullPointerException();
			}
		});
		try {
			Object hot = list.getAdapter();
			((EditText) faq.findViewById(R.id.faq_et_search_word)).setText("电池");
			faq.findViewById(R.id.faq_btn_faq_search).performClick();
			assertTrue(HomeRun.waitFor(() -> "java.lang.NullPointerException".equals(ShadowToast.getTextOfLatestToast())));
			// The hot-question adapter is kept when the search fails.
			assertSame(hot, list.getAdapter());
		} finally {
			// Restoring the provider keeps the throwing one out of later tests.
			DataFactory.getInstance().setDataProvider(provider);
		}
	}
}
