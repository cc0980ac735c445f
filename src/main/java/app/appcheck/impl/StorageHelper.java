/*
 * Holds the shared log tag and the preferences store used for token persistence.
 */
package app.appcheck.impl;

import components.LazyValue;

import logging.LogTag;

public final class StorageHelper {
    public static final LogTag logger = new LogTag(StorageHelper.class.getSimpleName(), 0);
    public LazyValue storage;
}
