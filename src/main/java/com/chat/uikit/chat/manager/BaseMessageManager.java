/*
 * Declares an empty abstract class with no fields, methods or constructor.
 */
package com.chat.uikit.chat.manager;

public abstract class BaseMessageManager {
}
