/*
 * Marker interface extending DataEmitter that adds no methods.
 */
package com.f.a.transport;

import com.koushikdutta.async.DataEmitter;

public interface Transport extends DataEmitter {

}
