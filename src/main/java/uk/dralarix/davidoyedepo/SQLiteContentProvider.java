/*
 * Abstract ContentProvider base whose only state is a ThreadLocal Boolean, giving each thread its
 * own value.
 */
package uk.dralarix.davidoyedepo;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

  private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<Boolean>();

}
