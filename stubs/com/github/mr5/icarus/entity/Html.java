// Stand-in for the Icarus rich-text editor's Html: the editor's content as read back through the
// content callback's JSON ({"content": "..."}).
package com.github.mr5.icarus.entity;

public class Html {
    public String content;
}
