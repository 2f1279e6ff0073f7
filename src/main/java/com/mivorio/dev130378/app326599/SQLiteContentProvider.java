/*
 * Abstract ContentProvider base that holds a per-thread batch flag.
 */
package com.mivorio.dev130378.app326599;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> batchFlag = new ThreadLocal<Boolean>();
}
