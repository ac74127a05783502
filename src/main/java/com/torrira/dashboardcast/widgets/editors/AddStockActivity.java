/*
 * Lets the user search stock symbols as they type and hands the chosen symbol back through a local
 * broadcast. onCreate binds the views and reads the network state once, and onCreateOptionsMenu
 * builds the SearchView whose text listener cancels earlier requests and enqueues one suggestions
 * call per change, with this activity as the Retrofit callback. onResponse and onFailure act only
 * on calls still held in pendingCalls. They fill the list through SuggestionAdapter or the single
 * row from showManualOption, then swap the spinner for the list. Tapping a row broadcasts
 * "stock_selected" with the row's symbol and finishes; the click handler uses searchView, which is
 * only assigned once the menu is created.
 */
package com.torrira.dashboardcast.widgets.editors;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.activity.BaseActivity;
import com.torrira.dashboardcast.retrofit.ApiClient;
import com.torrira.dashboardcast.retrofit.api.YahooApi;
import com.torrira.dashboardcast.retrofit.response.StockAutocompleteResponse;
import com.torrira.dashboardcast.utils.AdsState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.logging.ErrorReporter;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AddStockActivity extends BaseActivity implements Callback<StockAutocompleteResponse> {

  public static final String TAG = AddStockActivity.class.getSimpleName();
  /**
   * Shared HTTP client whose dispatcher executor runs the deferred cancels; being static, it is
   * read from ApiClient once, when the class is loaded.
   */
  static OkHttpClient taskRunner = ApiClient.getInstance().httpClient;
  ListView resultsList;
  TextView searchPromptText, noResultsText, noConnectionText;
  ProgressBar progressBar;
  /**
   * Calls started for the current text. The list is cleared on every text change, and both
   * callbacks test membership to tell current replies from superseded ones.
   */
  List<Call<StockAutocompleteResponse>> pendingCalls;
  /**
   * Latest search text; showManualOption uses it as the symbol of the manual row.
   */
  String query = "";
  /**
   * Read once in onCreate; the text listener branches on this value and never re-checks the
   * network.
   */
  boolean connected = false;
  private SearchView searchView;

  @Override
  @SuppressLint("MissingSuperCall")
  protected void onCreate(Bundle savedInstanceState) {
    // Uses setupActivity with the search layout rather than calling super.onCreate directly, which
    // is why the MissingSuperCall lint check is suppressed.
    super.setupActivity(savedInstanceState, R.layout.search_add_stocks, null);

    resultsList = (ListView) findViewById(R.id.search_results_list);
    progressBar = (ProgressBar) findViewById(R.id.search_progress);
    noResultsText = (TextView) findViewById(R.id.no_results_text);
    searchPromptText = (TextView) findViewById(R.id.search_prompt_text);
    noConnectionText = (TextView) findViewById(R.id.no_connection_text);

    pendingCalls = new ArrayList<>();

    resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public final void onItemClick(AdapterView<?> av, View v, int pos, long id) {
        // Both suggestion rows and the manual row put the symbol in text1, so this read works for
        // either adapter.
        String symbol = String.valueOf(((TextView) v.findViewById(android.R.id.text1)).getText());
        Intent intent = new Intent("stock_selected");
        intent.putExtra("symbol", symbol);
        LocalBroadcastManager.getInstance(getApplicationContext())
            .sendBroadcast(intent);
        // Hide the keyboard before finishing
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
            searchView.getWindowToken(), 0);
        finish();
      }
    });

    connected = AdsState.isNetworkConnected(this);
    // Offline: only the no-connection text is left visible, with the prompt, spinner and
    // no-results text hidden.
    if (!connected) {
      searchPromptText.setVisibility(View.GONE);
      progressBar.setVisibility(View.GONE);
      noResultsText.setVisibility(View.GONE);
      noConnectionText.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    getMenuInflater()
        .inflate(R.menu.search_stocks, menu);

    SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);
    MenuItem item = menu.findItem(R.id.search_stocks);
    searchView = (SearchView) item
        .getActionView();
    searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
    searchView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    searchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NONE);
    // Keeps the search field expanded instead of collapsed to an icon, so it can take focus and
    // open the keyboard right away.
    searchView.setIconifiedByDefault(false);
    searchView.requestFocus();
    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(0,
                                                                                   InputMethodManager.HIDE_NOT_ALWAYS);
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public final boolean onQueryTextSubmit(String s) {
        // Returning false leaves submission to the SearchView's default handling; results come
        // only from text changes.
        return false;
      }

      @Override
      public final boolean onQueryTextChange(String q) {
        // Stored before branching so showManualOption and the log below see the newest text.
        query = q;

        if (connected) {
          noConnectionText.setVisibility(View.GONE);

          // Cancel requests still running for earlier queries
          for (final Call<StockAutocompleteResponse> call : pendingCalls) {
            // call.cancel() is posted to the client's dispatcher executor rather than run on this
            // thread. The list is cleared right away, so the cancel may happen after a new call
            // for the current text has been queued.
            taskRunner.dispatcher()
                .executorService()
                .execute(new Runnable() {
                  @Override
                  public final void run() {
                    call.cancel();
                  }
                });
          }
          // Cleared at once so callbacks for the calls just cancelled fail the membership test
          // even if their cancel has not run yet.
          pendingCalls.clear();

          // Empty text sends no request and shows only the prompt.
          if (q.equals("")) {
            searchPromptText.setVisibility(View.VISIBLE);
            resultsList.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            noResultsText.setVisibility(View.GONE);
          } else {
            noResultsText.setVisibility(View.GONE);
            searchPromptText.setVisibility(View.GONE);
            resultsList.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            ApiClient apiClient = ApiClient.getInstance();
            // The API interface is created lazily on the ApiClient singleton and reused
            // afterwards. Retrofit tries converter factories in the order added, so the JSONP
            // converter is consulted before Jackson.
            if (apiClient.yahooApi == null) {
              Retrofit retrofit = new Retrofit.Builder().baseUrl(ApiClient.yahooBaseUrl)
                  .client(apiClient.httpClient)
                  .addConverterFactory(apiClient.jsonpConverterFactory)
                  .addConverterFactory(apiClient.jacksonConverterFactory)
                  .build();

              apiClient.yahooApi = retrofit.create(YahooApi.class);
            }
            // Region, language and callback name are fixed; only the query text varies.
            Call<StockAutocompleteResponse> call = apiClient.yahooApi
                .getSuggestions(q, "US", "en-US", "YAHOO.util.ScriptNodeDataSource");
            // Added before enqueue so the callback for this call finds it in the list.
            pendingCalls.add(call);
            call.enqueue(AddStockActivity.this);

            ErrorReporter.log(TAG + " : Query sent : " + query);
          }
        } else {
          // Offline branch: the no-connection text stays visible, and non-empty text also shows
          // the manual row so the typed symbol can still be added.
          searchPromptText.setVisibility(View.GONE);
          resultsList.setVisibility(View.GONE);
          progressBar.setVisibility(View.GONE);
          noResultsText.setVisibility(View.GONE);
          noConnectionText.setVisibility(View.VISIBLE);

          if (q.equals("")) {
            resultsList.setVisibility(View.GONE);
          } else {
            showManualOption();
            resultsList.setVisibility(View.VISIBLE);
          }

          ErrorReporter.log(TAG + " : No internet connection while typing in query");
        }
        // Returning false lets the SearchView apply its default handling as well.
        return false;
      }
    });
    return true;
  }

  /**
   * Builds a one-row SimpleAdapter mapping "symbol" to text1 and "name" to text2, replacing
   * whatever adapter the list had. For query "ABC", the row shows "ABC" with the formatted
   * manual-add description containing "ABC".
   */
  final void showManualOption() {
    ArrayList<HashMap<String, String>> entries = new ArrayList<>();
    HashMap<String, String> entry = new HashMap<>();
    entry.put("symbol", query);
    entry.put("name", String
        .format(getResources().getString(R.string.stock_add_manual_list_option_description), query));
    entries.add(entry);
    SimpleAdapter adapter = new SimpleAdapter(this, entries, android.R.layout.simple_list_item_2,
                                              new String[]{"symbol", "name"},
                                              new int[]{android.R.id.text1, android.R.id.text2});
    resultsList.setAdapter(adapter);
  }

  @Override
  public void onResponse(Call<StockAutocompleteResponse> call,
                         Response<StockAutocompleteResponse> response) {
    // A reply for an earlier text can land before its deferred cancel runs; it is dropped, so it
    // neither replaces the current suggestions nor hides the spinner of the pending request.
    if (!pendingCalls.contains(call)) {
      return;
    }
    // On success the suggestions come from the body's result set.
    if (response.isSuccessful()) {
      List<StockAutocompleteResponse.Result> result = response.body()
          .getResultSet()
          .getResult();
      SuggestionAdapter adapter = new SuggestionAdapter(this, result);
      resultsList.setAdapter(adapter);

      // An empty result list shows the no-results text, and showManualOption then replaces the
      // empty suggestion adapter just set with the manual row.
      if (result != null && result.isEmpty()) {
        noResultsText.setVisibility(View.VISIBLE);
        showManualOption();
      }
    } else {
      // The error body is read only for logging; if reading fails the error is reported and an
      // empty body string is logged.
      String responseString = "";
      try {
        responseString = response.errorBody()
            .string();
      } catch (IOException e) {
        ErrorReporter.error(e, null);
      }
      ErrorReporter.log("Non-success response in "
                                                + TAG
                                                + ": Code: "
                                                + response.code()
                                                + ", body: "
                                                + responseString);

      Snackbar.make(progressBar, R.string.add_stock_error_unknown, Snackbar.LENGTH_SHORT)
          .show();

      // After a server error the user can still add the typed text by hand.
      showManualOption();
    }
    // Success and error both end here, with the list shown and the spinner hidden.
    resultsList.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
  }

  @Override
  public void onFailure(Call<StockAutocompleteResponse> call, Throwable t) {
    // Calls cancelled in onQueryTextChange fail with the message "Canceled", and a superseded call
    // may fail before its cancel runs. These are skipped so that a superseded query shows no error
    // and leaves the progress state to the newer request.
    if (pendingCalls.contains(call) && !"Canceled".equals(t.getMessage())) {
      // Only a real failure of the current call is logged, shown in a snackbar and answered with
      // the manual row.
      ErrorReporter.log(t, null);

      Snackbar.make(progressBar, R.string.add_stock_error_unknown, Snackbar.LENGTH_SHORT)
          .show();

      showManualOption();
      resultsList.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
    }
  }

  /**
   * Renders each suggestion in the two-line system layout, with the symbol in text1, where the
   * click listener reads it, and the name in text2.
   */
  private final class SuggestionAdapter
      extends ArrayAdapter<StockAutocompleteResponse.Result> {

    public SuggestionAdapter(Context context,
                             List<StockAutocompleteResponse.Result> items) {
      // The base adapter is given an array copy of the list, sized to the list.
      super(context, android.R.layout.simple_list_item_2,
            items.toArray(new StockAutocompleteResponse.Result[items.size()]));
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      // Get the data item for this position
      final StockAutocompleteResponse.Result item = getItem(position);
      // Check if an existing view is being reused, otherwise inflate the view
      if (convertView == null) {
        // Inflates only when the list has no recycled row to reuse.
        convertView = LayoutInflater.from(getContext())
            .inflate(android.R.layout.simple_list_item_2, parent, false);
      }
      // Lookup view for data population
      TextView symbolView = (TextView) convertView.findViewById(android.R.id.text1);
      TextView nameView = (TextView) convertView.findViewById(android.R.id.text2);
      // Populate the data into the template view using the data object
      symbolView.setText(item.getSymbol());
      nameView.setText(item.getName());
      // Return the completed view to render on screen
      return convertView;
    }
  }
}
