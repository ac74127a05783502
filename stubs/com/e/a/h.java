// Stand-in for the (minified) AdColony 2 listener interface the AdColony adapter registers.
package com.e.a;

public interface h {
}
