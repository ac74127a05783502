// Stand-in for the Icarus rich-text editor: the real one runs an HTML editor page in the WebView.
// Here the WebView is hidden and a plain EditText holding the HTML (tagged "icarus-editor") takes
// its place. The toolbar commands and the execCommand scripts the app sends (fontScale, foreColor,
// styleWithCSS) wrap the selection in tags; other scripts are ignored.
package com.github.mr5.icarus;

import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.github.mr5.icarus.entity.Options;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Icarus {
    public static final String EDITOR_TAG = "icarus-editor";
    private static final Pattern EXEC_COMMAND = Pattern.compile("execCommand\\('(\\w+)',\\s*(?:false,\\s*)?'?([^')]*)'?\\)");
    private static final String[] FONT_SCALES = {"small", "medium", "large", "x-large"};

    private final TextViewToolbar toolbar;
    private final Options options;
    private final WebView webView;
    private final EditText editText;
    private String css;
    private Runnable loadedListener;

    public Icarus(TextViewToolbar toolbar, Options options, WebView webView) {
        this.toolbar = toolbar;
        this.options = options;
        this.webView = webView;
        editText = new EditText(webView.getContext());
        editText.setTag(EDITOR_TAG);
        editText.setGravity(android.view.Gravity.TOP);
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.addView(editText, parent.indexOfChild(webView), webView.getLayoutParams());
        }
        webView.setVisibility(View.GONE);
    }

    /**
     * Only keeps the URL: the plain EditText applies no stylesheet, while the library loads the
     * CSS into its editor page.
     */
    public void loadCSS(String cssUrl) {
        css = cssUrl;
    }

    public void render() {
        editText.setHint(options.placeholder);
        if (loadedListener != null) {
            editText.post(loadedListener);
        }
    }

    public void setContent(String html) {
        editText.setText(html);
    }

    public void runAfterReady(Runnable listener) {
        loadedListener = listener;
    }

    public void jsExec(String script) {
        Matcher matcher = EXEC_COMMAND.matcher(script);
        if (matcher.find()) {
            format(matcher.group(1), matcher.group(2));
        }
    }

    public void getContent(final Callback callback) {
        editText.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();
                try {
                    json.put("content", editText.getText().toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                callback.run(json.toString());
            }
        });
    }

    /** Runs a toolbar or execCommand command on the selection (the whole text when none). */
    public void format(String command, String value) {
        switch (command) {
            case "bold": wrap("<b>", "</b>"); break;
            case "italic": wrap("<i>", "</i>"); break;
            case "underline": wrap("<u>", "</u>"); break;
            case "strikethrough": wrap("<s>", "</s>"); break;
            case "ol": wrap("<ol><li>", "</li></ol>"); break;
            case "ul": wrap("<ul><li>", "</li></ul>"); break;
            case "alignLeft": wrap("<div style=\"text-align: left\">", "</div>"); break;
            case "alignCenter": wrap("<div style=\"text-align: center\">", "</div>"); break;
            case "alignRight": wrap("<div style=\"text-align: right\">", "</div>"); break;
            case "indent": wrap("<blockquote>", "</blockquote>"); break;
            case "outdent": unwrap("<blockquote>", "</blockquote>"); break;
            case "fontScale": {
                int scale = Integer.parseInt(value.trim());
                wrap("<span style=\"font-size: " + FONT_SCALES[Math.max(1, Math.min(scale, 4)) - 1] + "\">", "</span>");
                break;
            }
            case "foreColor": wrap("<span style=\"color: " + value + "\">", "</span>"); break;
            default: break;
        }
    }

    private void wrap(String open, String close) {
        Editable text = editText.getText();
        int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        if (start < 0 || start == end) {
            start = 0;
            end = text.length();
        }
        text.insert(end, close);
        text.insert(start, open);
        editText.setSelection(start + open.length(), end + open.length());
    }

    private void unwrap(String open, String close) {
        Editable text = editText.getText();
        int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        int openAt = text.toString().lastIndexOf(open, start);
        int closeAt = text.toString().indexOf(close, Math.max(end, openAt + open.length()));
        if (openAt >= 0 && closeAt >= 0) {
            text.delete(closeAt, closeAt + close.length());
            text.delete(openAt, openAt + open.length());
        }
    }
}
