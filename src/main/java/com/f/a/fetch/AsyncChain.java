/*
 * Declares an empty final class with no fields or methods.
 */
package com.f.a.fetch;

public final class AsyncChain {
}
