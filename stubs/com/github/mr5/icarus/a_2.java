// Stand-in for the Icarus rich-text editor's content Callback (minified a_2; a(json) receives the
// content as {"content": html}).
package com.github.mr5.icarus;

public interface a_2 {
    void a(String json);
}
