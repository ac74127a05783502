// Stand-in for the Icarus rich-text editor's TextViewButton: a tap on the view runs the named format command on the editor's selection.
package com.github.mr5.icarus.button;

import android.view.View;
import android.widget.TextView;

public class TextViewButton implements View.OnClickListener {
    private final TextView view;
    private final com.github.mr5.icarus.Icarus icarus;
    private String name;

    public TextViewButton(TextView view, com.github.mr5.icarus.Icarus icarus) {
        this.view = view;
        this.icarus = icarus;
        view.setOnClickListener(this);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void onClick(View v) {
        if (name != null) {
            icarus.format(name, null);
        }
    }
}
