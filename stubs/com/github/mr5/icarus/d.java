// Stand-in for the Icarus rich-text editor's TextViewToolbar (minified d; a(button) = addButton):
// holds the toolbar's buttons.
package com.github.mr5.icarus;

import java.util.ArrayList;
import java.util.List;

public class d {
    public final List<com.github.mr5.icarus.a.b_2> buttons = new ArrayList<>();

    public void a(com.github.mr5.icarus.a.b_2 button) {
        buttons.add(button);
    }
}
