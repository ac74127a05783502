// Stand-in for the Icarus rich-text editor's content Callback (run(json) receives the content as
// {"content": html}).
package com.github.mr5.icarus;

public interface Callback {
    void run(String json);
}
