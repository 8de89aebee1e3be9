/*
 * Abstract content provider base that keeps one transaction flag per thread.
 */
package com.mivorio.dev331365.app807481;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
