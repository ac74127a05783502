// Stand-in for the Icarus rich-text editor's TextViewToolbar: holds the toolbar's buttons.
package com.github.mr5.icarus;

import java.util.ArrayList;
import java.util.List;

public class TextViewToolbar {
    public final List<com.github.mr5.icarus.button.TextViewButton> buttons = new ArrayList<>();

    public void addButton(com.github.mr5.icarus.button.TextViewButton button) {
        buttons.add(button);
    }
}
