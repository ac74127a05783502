/*
 * Hosts a WebView rich text editor that is opened with a title, starting HTML content and a widget
 * id in its intent extras, and returns the edited content as an activity result. onCreate builds
 * the editor object from a TextViewToolbar, an Options object and the WebView. It then binds each
 * formatting button to an action name and routes three extra buttons to onClick, which passes
 * javascript: command strings to the editor's jsExec method. Choosing the confirm menu item hands
 * the editor a callback; the string that callback receives is parsed as JSON into Html, and the
 * activity finishes with RESULT_OK carrying the content and widget id. Home finishes with
 * RESULT_CANCELED.
 */
package com.torrira.dashboardcast.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.mr5.icarus.Callback;
import com.github.mr5.icarus.Icarus;
import com.github.mr5.icarus.TextViewToolbar;
import com.github.mr5.icarus.button.TextViewButton;
import com.github.mr5.icarus.entity.Html;
import com.github.mr5.icarus.entity.Options;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Primitives;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;
import com.torrira.dashboardcast.R;
import com.torrira.dashboardcast.utils.AdsState;

import app.logging.ErrorReporter;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;

public class RichTextEditorActivity extends BaseActivity implements View.OnClickListener {
    private WebView editorView;
    private Icarus editor;
    private String content;
    /**
     * Boxed from getLongExtra's primitive result, so it holds -1 rather than null when the intent
     * has no widget id, and that value is echoed back in the result.
     */
    private Long widgetId;
    private TextView fontColorButton, resetColorButton;
    private int[] colors;

    /**
     * No super.onCreate call appears here because BaseActivity.setupActivity makes it before
     * setting the layout and toolbar, which is why MissingSuperCall is suppressed.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, R.layout.rich_text_editor_activity, null);

        final String title = getIntent().getStringExtra("extra-editor-title");
        content = getIntent().getStringExtra("extra-editor-content");
        widgetId = getIntent().getLongExtra("extra-widget-id", -1L);
        // The title is replaced only when a non-empty one came in; otherwise the app name, which
        // setupActivity falls back to for a null title, stays.
        if ((actionBar != null) && (title != null) && (!title.isEmpty())) {
            actionBar.setTitle(title);
        }

        // The font color picker takes its choices from this resource array, loaded once and reused
        // every time the picker opens.
        colors = getResources().getIntArray(R.array.color_rainbow);
        editorView = (WebView) findViewById(R.id.editor);
        TextViewToolbar editorToolbar = new TextViewToolbar();
        Options options = new Options();
        options.placeholder = getString(R.string.rich_text_input_hint);
        options.addAllowedAttributes("img", Arrays.asList("data-type", "data-id", "class", "src", "alt", "width",
                "height", "data-non-image"));
        options.addAllowedAttributes("a", Arrays.asList("data-type", "data-id", "class", "href", "target", "title"));
        editor = new Icarus(editorToolbar, options, editorView);

        // The toolbar buttons draw their text with this icon font asset, so their labels render as
        // icon glyphs rather than letters.
        Typeface font = Typeface.createFromAsset(getAssets(), "MaterialIcons-Regular.ttf");

        // Maps each action name to its button id; the key is the string handed to that button's
        // binding through setName. HashMap order is arbitrary, which does not matter because each
        // button is bound on its own.
        HashMap<String, Integer> toolbarButtons = new HashMap<>();
        toolbarButtons.put("bold", R.id.button_bold);
        toolbarButtons.put("ol", R.id.button_list_ol);
        toolbarButtons.put("ul", R.id.button_list_ul);
        toolbarButtons.put("alignLeft", R.id.button_align_left);
        toolbarButtons.put("alignCenter", R.id.button_align_center);
        toolbarButtons.put("alignRight", R.id.button_align_right);
        toolbarButtons.put("italic", R.id.button_italic);
        toolbarButtons.put("indent", R.id.button_indent);
        toolbarButtons.put("outdent", R.id.button_outdent);
        toolbarButtons.put("underline", R.id.button_underline);
        toolbarButtons.put("strikethrough", R.id.button_strike_through);
        for (String buttonAction : toolbarButtons.keySet()) {
            TextView button = (TextView) findViewById(toolbarButtons.get(buttonAction));
            // Buttons missing from the current layout are skipped rather than failing, so a layout
            // may leave out any of these actions.
            if (button != null) {
                button.setTypeface(font);
                // Each binding gets the editor, and the binding is then passed to
                // editorToolbar.addButton, the same toolbar the editor was constructed with.
                TextViewButton buttonBinding = new TextViewButton(button, editor);
                buttonBinding.setName(buttonAction);
                editorToolbar.addButton(buttonBinding);
            }
        }

        // These three buttons are handled by onClick here rather than bound like the toolbar
        // actions; their lookups are not null-checked, so the layout must contain these ids.
        TextView fontScaleButton = (TextView) findViewById(R.id.button_font_scale);
        fontScaleButton.setTypeface(font);
        fontScaleButton.setOnClickListener(this);

        fontColorButton = (TextView) findViewById(R.id.button_font_color);
        fontColorButton.setTypeface(font);
        fontColorButton.setOnClickListener(this);

        resetColorButton = (TextView) findViewById(R.id.button_reset_color);
        resetColorButton.setTypeface(font);
        resetColorButton.setOnClickListener(this);

        editor.loadCSS("file:///android_asset/richTextEditor.css");
        editor.render();
        // Content is applied only when the intent carried it; a missing extra skips the call.
        if (content != null) {
            editor.setContent(content);
        }

        editor.runAfterReady(new Runnable() {
            @Override
            public void run() {
                // The script waits for document ready through the jQuery-style $(function) and
                // appends a viewport meta tag that fixes the scale at 1 with user scaling off, so
                // the page cannot be pinch-zoomed.
                editor.jsExec("javascript: $(function () {" +
                        "$('head').append('<meta name=\"viewport\" " +
                        "content=\"user-scalable=no; " +
                        "initial-scale=1; " +
                        "maximum-scale=1; " +
                        "minimum-scale=1;\" />')})");
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The list dialog's index is zero-based, so which + 1 is sent; picking the third font size
        // option produces "javascript: editor.toolbar.execCommand('fontScale', 3)".
        if (view.getId() == R.id.button_font_scale) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setTitle(getString(R.string.rich_text_font_size_title))
                    .setItems(R.array.chromecast_font_size_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (editor != null) {
                                editor.jsExec(String.format("javascript: editor.toolbar.execCommand('%s', %s)", "fontScale", which + 1));
                            }
                        }
                    });
            builder.show();
        } else if (view.getId() == R.id.button_font_color) {
            it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerDialog colorPicker =
                    it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                            colors, 0, 5, it.gmariotti.android.example.colorpicker.Utils.isTablet(this) ? 1 : 2);
            colorPicker.setOnColorSelectedListener(new it.gmariotti.android.example.colorpicker.calendarstock.ColorPickerSwatch.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    // The button's own text color mirrors the chosen color, so the toolbar shows
                    // the current pen color.
                    fontColorButton.setTextColor(color);
                    // styleWithCSS is switched on before foreColor so the browser writes the color
                    // as inline CSS rather than a font element; the color value is the text from
                    // AdsState.toHexColor.
                    editor.jsExec("javascript: document.execCommand('styleWithCSS', false, true)");
                    editor.jsExec(String.format("javascript: document.execCommand('%s', false, '%s')", "foreColor", AdsState.toHexColor(color)));
                }
            });
            colorPicker.show(getFragmentManager(), "textColor");
        } else if (view.getId() == R.id.button_reset_color) {
            if (editor != null) {
                // Reset sends foreColor black and also returns the button text to black, keeping
                // the button in step with the editor.
                editor.jsExec("javascript: document.execCommand('foreColor', false, 'black')");
                fontColorButton.setTextColor(ContextCompat.getColor(this, android.R.color.black));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.confirm_screen:
                // The progress dialog cannot be dismissed with back while the editor's reply is
                // pending; it is dismissed in the callback just before finishing.
                final ProgressDialog progressDialog = new ProgressDialog(this, R.style.StyledDialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(getString(R.string.saving));
                progressDialog.setCancelable(false);
                progressDialog.show();
                editor.getContent(new Callback() {
                    @Override
                    public void run(String html) {
                        Gson gson = new Gson();
                        // Parse the editor's JSON and make sure the whole document was consumed
                        Object parsed;
                        // A null reply skips parsing and leaves parsed null.
                        if (html == null) {
                            parsed = null;
                        } else {
                            JsonReader jsonReader = gson.newJsonReader(new StringReader(html));
                            parsed = gson.fromJson(jsonReader, Html.class);
                            if (parsed != null) {
                                try {
                                    // Any token after the Html object, such as a second object in
                                    // the reply, makes peek return something other than
                                    // END_DOCUMENT. That case raises JsonIOException; a malformed
                                    // tail surfaces as MalformedJsonException and is rethrown as
                                    // JsonSyntaxException, and other read failures become
                                    // JsonIOException.
                                    if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                                        throw new JsonIOException("JSON document was not fully consumed.");
                                    }
                                } catch (MalformedJsonException e) {
                                    throw new JsonSyntaxException(e);
                                } catch (IOException e) {
                                    throw new JsonIOException(e);
                                }
                            }
                        }
                        // Primitives.wrap returns Html.class unchanged because it is not a
                        // primitive type, so this is a checked cast of the parsed object to Html.
                        Html result = Primitives.wrap(Html.class).cast(parsed);
                        progressDialog.dismiss();
                        ErrorReporter.debug(result != null ? result.content : null);
                        // The edited HTML goes back under the same extra key the starting content
                        // arrived with; a null reply sends the starting content back unchanged.
                        Intent intent = new Intent();
                        intent.putExtra("extra-editor-content", result != null ? result.content : content);
                        if (widgetId != null) {
                            intent.putExtra("extra-widget-id", widgetId);
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;
            case android.R.id.home:
                setResult(RESULT_CANCELED, new Intent());
                finish();
                break;
        }
        // Both branches still fall through to BaseActivity.onOptionsItemSelected, which returns
        // true for home and false for every other item, confirm_screen included.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The confirm menu supplies the confirm_screen item handled in onOptionsItemSelected;
        // returning true lets the menu show.
        this.getMenuInflater().inflate(R.menu.confirm, menu);
        return true;
    }
}
