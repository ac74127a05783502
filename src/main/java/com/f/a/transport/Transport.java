package com.f.a.transport;

import com.async.core.DataStream;

/**
 * A DataStream type that adds no members of its own.
 */
public interface Transport extends DataStream {

}
