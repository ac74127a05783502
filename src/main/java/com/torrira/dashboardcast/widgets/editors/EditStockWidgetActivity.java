/*
 * Lets the user build a new stocks widget or edit an existing one: an ordered list of stock
 * symbols plus a height picked on a seek bar. Symbols come from the database as one pipe-joined
 * string or from saved instance state. New symbols arrive from AddStockActivity as a local
 * broadcast, and rows are removed through a confirmation dialog. On save the list is joined back
 * into the same pipe format. The stocks row is written before and after the shared widget record
 * so that each row can hold the other's id.
 */
package com.torrira.dashboardcast.widgets.editors;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.internal.zzaue;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.database.StocksWidget;
import com.torrira.dashboardcast.database.StocksWidgetDao;

import java.util.ArrayList;
import java.util.Arrays;

import app.logging.ErrorReporter;

public class EditStockWidgetActivity extends com.torrira.dashboardcast.widgets.editors.EditWidgetActivity
        implements SeekBar.OnSeekBarChangeListener {

    private StocksWidgetDao stocksWidgetDao;

    /**
     * Working copy of the chosen symbols; its order is both the on-screen order and the save
     * order, and it is kept across recreation under the key "stocks".
     */
    private ArrayList<String> stockSymbols;
    private StocksWidget stocksWidget;

    private ListView stockList;
    private Button addStockButton;
    private TextView sizeLabel;
    private SeekBar sizeSeekBar;

    /**
     * Registered only when the add button is pressed; it expects a "symbol" extra on the
     * "stock_selected" broadcast.
     */
    private BroadcastReceiver stockSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ErrorReporter.log("Received message from AddStockActivity. Adding new stock");

            // Unregistering on the first message means each press of the add button adds at most
            // one symbol.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(stockSelectedReceiver);

            String symbol = intent.getExtras().getString("symbol");
            stockSymbols.add(symbol);
            refreshStockList();
        }
    };

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A missing "edit" extra defaults to false, so the screen treats the widget as new.
        editing = getIntent().getBooleanExtra("edit", false);

        // Runs before the findViewById calls below, since it is handed the layout those views live
        // in.
        super.initLayout(savedInstanceState, editing, R.layout.edit_stock_widget,
                R.string.stocks_widget_edit_title);

        titleView.setText(getResources().getString(R.string.stocks_widget_edit_title));
        nameField.setHint(getResources().getString(R.string.stock_widget_name_hint));

        stockList = (ListView) findViewById(R.id.subsrcibed_stocks_list);
        addStockButton = (Button) findViewById(R.id.add_stock_button);
        sizeLabel = (TextView) findViewById(R.id.widget_max_height_value);
        sizeSeekBar = (SeekBar) findViewById(R.id.widget_max_height_seekbar);

        stocksWidgetDao = daoSession.getStocksWidgetDao();

        if (editing) {
            stocksWidget = stocksWidgetDao.load(widgetId);

            // Saved state wins over the database so that unsaved additions and removals survive
            // recreation.
            if (savedInstanceState != null && savedInstanceState.containsKey("stocks")) {
                stockSymbols = savedInstanceState.getStringArrayList("stocks");
            }
            else {
                String symbols = stocksWidget.getStockSymbols();
                // The pipe is escaped because split takes a regex, so "AAPL|MSFT" gives
                // ["AAPL","MSFT"]; the copy into an ArrayList is needed because the list from
                // Arrays.asList is fixed-size and later add or remove calls would throw.
                stockSymbols = new ArrayList<>(Arrays.asList(symbols.split("\\|")));
            }
            refreshStockList();

            // Seek bar progress is zero-based while the stored height is one-based: a height of 2
            // gives progress 1 and the label "2/3".
            sizeSeekBar.setProgress(widget.getHeight() - 1);
            updateSizeLabel(widget.getHeight() - 1);

            // Fill shared fields
            super.populateFields();
        }
        else {
            widget.setType("stocks");
            // A new widget starts with the seek bar's initial position, again offset by one.
            widget.setHeight(sizeSeekBar.getProgress() + 1);

            stocksWidget = new StocksWidget();
            updateSizeLabel(sizeSeekBar.getProgress());

            stockSymbols = savedInstanceState != null && savedInstanceState.containsKey("stocks")
                    ? savedInstanceState.getStringArrayList("stocks") : new ArrayList<String>();
        }


        stockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The tapped position is kept in a listener field so the dialog's yes-callback removes
            // the row that opened it; each tap overwrites it.
            int selectedPosition;

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                ErrorReporter.log("Subscribed stock list item pressed");
                TextView itemText = (TextView) view.findViewById(android.R.id.text1);
                String itemValue = String.valueOf(itemText.getText());

                selectedPosition = position;

                new AlertDialog.Builder(EditStockWidgetActivity.this)
                        .setTitle(R.string.stock_delete_dialog_title)
                        .setMessage(getString(R.string.stock_delete_dialog_message, itemValue))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ErrorReporter.log("Confirm remove stock button pressed");
                                stockSymbols.remove(selectedPosition);
                                refreshStockList();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            }
        });

        addStockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ErrorReporter.log("Add stock button pressed");
                Intent addStockIntent = new Intent(getApplicationContext(), AddStockActivity.class);
                // Start the activity to choose a stock; the result comes back as a local broadcast
                startActivity(addStockIntent);
                // Registered right after launching AddStockActivity so the chosen symbol is caught
                // when it is broadcast back.
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(stockSelectedReceiver,
                        new IntentFilter("stock_selected"));
            }
        });

        sizeSeekBar.setOnSeekBarChangeListener(this);
    }

    private void refreshStockList() {
        // A fresh adapter over the same list is set after every change instead of notifying the
        // old one.
        stockList.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, stockSymbols));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.confirm_screen:
                ErrorReporter.log("Save widget button pressed");
                ErrorReporter.log("Save stock widget start");

                // Converts the zero-based progress back to the one-based height stored on the
                // widget.
                Integer height = sizeSeekBar.getProgress() + 1;
                // An empty name field falls back to the default stocks widget name.
                String widgetName = !String.valueOf(nameField.getText()).equals("")
                        ? String.valueOf(nameField.getText())
                        : getResources().getString(R.string.stocks_widget_default_name);
                String resultMessage;

                // At least one symbol is required; otherwise a snackbar is shown, nothing is
                // written and the screen stays open.
                if (stockSymbols.size() > 0) {
                    StringBuilder builder = new StringBuilder();
                    // Joins with no trailing separator, so ["AAPL","MSFT","GOOG"] becomes
                    // "AAPL|MSFT|GOOG", which matches the split in onCreate.
                    for (int i = 0; i < stockSymbols.size(); i++) {
                        if (i < stockSymbols.size() - 1) {
                            builder.append(stockSymbols.get(i) + "|");
                        }
                        else {
                            builder.append(stockSymbols.get(i));
                        }
                    }
                    String symbols = builder.toString();

                    // Update database objects that are shared with other types
                    widget.setName(widgetName);
                    widget.setHeight(height);

                    // Update stocks-specific database fields
                    stocksWidget.setStockSymbols(symbols);

                    if (editing) {
                        resultMessage = getResources().getString(R.string.widget_update_success);
                    } else {
                        resultMessage = getResources().getString(R.string.widget_created_success);
                        zzaue.zzbM(this).zzMw().a("created_widget_stock");
                    }

                    // The stocks row is stored first and its returned id is put on the shared
                    // widget. The id returned by saveWidget is then set on the stocks row, and
                    // that row is written again so both records point at each other.
                    Long widgetId = stocksWidgetDao.insertOrReplace(stocksWidget);
                    widget.setWidgetId(widgetId);
                    widgetId = super.saveWidget();
                    stocksWidget.setWidgetId(widgetId);
                    stocksWidgetDao.insertOrReplace(stocksWidget);
                    finishWithMessage(resultMessage);
                } else {
                    Snackbar errorSnackbar = Snackbar.make(nameField, getString(R.string.no_stocks_chosen_error),
                            Snackbar.LENGTH_LONG);
                    errorSnackbar.show();
                }
                break;
        }
        // Every menu item, including a handled confirm, still reaches the superclass.
        return super.onOptionsItemSelected(item);
    }

    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the working list under the key onCreate checks, so a recreated screen keeps
        // unsaved edits.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putStringArrayList("stocks", stockSymbols);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A picker left without a choice leaves the receiver registered; it goes with this screen.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(stockSelectedReceiver);
    }

    /**
     * Shows progress plus one over three, so progress 0 shows "1/3"; when that value reaches 3 the
     * "fill" text is shown instead.
     */
    private void updateSizeLabel(int progress) {
        if (progress + 1 == 3) {
            sizeLabel.setText(getResources().getString(R.string.fill));
        } else {
            sizeLabel.setText(String.valueOf(progress + 1) + "/3");
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for programmatic setProgress calls as well as drags, so the label follows every
        // change.
        updateSizeLabel(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
