// Stand-in for the Icarus rich-text editor's TextViewButton (minified a.b_2; a(name) = setName):
// a tap on the view runs the named format command on the editor's selection.
package com.github.mr5.icarus.a;

import android.view.View;
import android.widget.TextView;

public class b_2 implements View.OnClickListener {
    private final TextView view;
    private final com.github.mr5.icarus.b_2 icarus;
    private String name;

    public b_2(TextView view, com.github.mr5.icarus.b_2 icarus) {
        this.view = view;
        this.icarus = icarus;
        view.setOnClickListener(this);
    }

    public void a(String name) {
        this.name = name;
    }

    @Override
    public void onClick(View v) {
        if (name != null) {
            icarus.format(name, null);
        }
    }
}
