/*
 * Shows a searchable FAQ list. On start it loads the hot FAQ list, and after that each non-blank
 * keyword entered with the button or the Enter key runs a keyword search. Both kinds of query run
 * in SearchingFAQTask, which fetches a ModelFAQSearchResult from the data provider off the UI
 * thread, stores it in faqResult and then binds it to the list through a new FAQDetailAdapter. The
 * shared isSearching flag keeps a second query from starting while one is still running.
 */
package com.lenovo.service.tablet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lenovo.service.tablet.adapter.FAQDetailAdapter;
import com.lenovo.service.tablet.data.DataFactory;
import com.lenovo.service.tablet.data.IDataProvider;
import com.lenovo.service.tablet.data.Util;
import com.lenovo.service.tablet.model.ModelFAQSearchResult;
import com.mobclick.android.MobclickAgent;

public class ActivityFAQ extends Activity {
    public static final String PARAM_KEYWORD = "keyword";
    private EditText etSearchWord;
    private Button btnSearch;
    private ListView listView;
    private FAQDetailAdapter faqAdapter;
    private ModelFAQSearchResult faqResult;
    private ProgressDialog progressDialog;
    /**
     * Set in the SearchingFAQTask constructor and cleared in its onPostExecute; search() does
     * nothing while it is true.
     */
    private boolean isSearching;
    private boolean clearSearchText;
    private boolean isFirstSearch;

    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);
        initView();
    }

    private void initView() {
        MenuUtility mUtility = new MenuUtility(this, true, false);
        mUtility.initMenu();
        listView = (ListView) findViewById(R.id.faq_list_view);
        etSearchWord = (EditText) findViewById(R.id.faq_et_search_word);
        btnSearch = (Button) findViewById(R.id.faq_btn_faq_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        // The first query fetches the hot list and passes no argument, because the hot branch
        // never reads params.
        new SearchingFAQTask(this, true).execute();
        etSearchWord.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean result = false;
                Log.e("key", keyCode + "");
                // Returning true consumes the key so Enter only
                // triggers a search.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    result = true;
                    search();
                }
                return result;
            }
        });
    }

    public void onResume() {
        super.onResume();
        // Each resume and pause is reported to MobclickAgent.
        MobclickAgent.onResume(this);
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void search() {
        // Ignored while a task runs, so repeated clicks or Enter presses cannot stack requests.
        if (isSearching == false) {
            clearSearchText = true;
            isFirstSearch = false;
            // Blank or whitespace-only input only shows a hint; when Util.CheckNetwork returns
            // false, no task starts either.
            if (etSearchWord.getText().toString().trim().equals("")) {
                Toast.makeText(this,
                        getString(R.string.faq_empty_input_hint),
                        Toast.LENGTH_SHORT).show();
            } else if (Util.CheckNetwork(this)) {
                new SearchingFAQTask(this, false).execute(etSearchWord
                        .getText().toString());
            }
        }
    }

    /**
     * Runs one FAQ query: isSearchHot selects the hot list, and otherwise params[0] is the
     * keyword. doInBackground returns null on success or an error message, and onPostExecute uses
     * that to choose between a toast and rebinding the list.
     */
    private class SearchingFAQTask extends AsyncTask<String, Void, String> {
        private Context context;
        private IDataProvider provider = DataFactory.getInstance()
                .getDataProvider();
        private boolean isSearchHot;
        private String searchKeyword;

        public SearchingFAQTask(Context context, boolean isSearchHot) {
            isSearching = true;
            this.isSearchHot = isSearchHot;
            this.context = context;
            // The dialog is shown in the constructor, so the task must be created on the UI
            // thread; it is cancellable so a slow request can be aborted through the provider.
            progressDialog = ProgressDialog
                    .show(ActivityFAQ.this, null, getResources().getString(
                            R.string.faq_searching_msg), true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    provider.abortRequest();
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            String result = null;
            try {
                if (isSearchHot) {
                    faqResult = provider.getHotFAQ(ActivityFAQ.this);
                } else {
                    // The keyword is trimmed here as well, so leading or trailing spaces never
                    // reach the provider or the tracking call.
                    searchKeyword = params[0].trim();
                    faqResult = provider.getFAQInfo(ActivityFAQ.this,
                            searchKeyword);
                }
            } catch (Exception e) {
                // Falls back to toString() so that result is non-null whenever an exception is
                // caught, because null is reserved to mean success.
                result = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Nothing is touched once the activity is finishing, including the dialog and the
            // isSearching flag.
            if (!ActivityFAQ.this.isFinishing()) {
                progressDialog.dismiss();
                if (result != null) {
                    // An error message of exactly "abort request" produces no toast, so a cancel
                    // ends silently; any other error is shown.
                    if (!result.equals("abort request"))
                        Toast.makeText(context, result, Toast.LENGTH_SHORT)
                                .show();
                    isSearching = false;
                } else {
                    faqAdapter = new FAQDetailAdapter(faqResult, context);
                    listView.setAdapter(faqAdapter);
                    listView.setFocusable(true);
                    listView.requestFocus();
                    // A result with a total size of zero or less still replaces the list, and then
                    // a no-results toast appears.
                    if (faqResult.getTotalSize() <= 0) {
                        Toast.makeText(ActivityFAQ.this, "暂无相关内容！", Toast.LENGTH_SHORT)
                                .show();
                    }
                    // For the initial hot-list query searchKeyword is never assigned, so null is
                    // what gets tracked.
                    Util.SendTrack(context, "faq",
                            searchKeyword);
                    isSearching = false;
                }
                btnSearch.requestFocus();
                // Focus ends on the search field, ready for the next keyword.
                etSearchWord.requestFocus();
            }
        }
    }
}
