/*
 * Interface supplying an Android Context and a flag telling whether test mode is on.
 */
package data;

import android.content.Context;

public interface DataStore {
    public Context getContext();
    public boolean isTestMode();
}
