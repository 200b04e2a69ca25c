/*
 * Abstract class with no members; it can only be subclassed.
 */
package com.test.demo2;

public abstract class EmptyHolder {
}
