/*
 * Dependency-injection factory that builds a ConnectionManager from three providers, resolving
 * them only when get is called.
 */
package app.di;

import android.content.Context;

import app.core.ManagerDependency;
import app.factory.InstanceFactory;
import app.provider.InstanceProvider;

public final class ConnectionManagerFactory implements InstanceFactory
{
  private final InstanceProvider contextProvider;
  private final InstanceProvider gattProvider;
  private final InstanceProvider settingsProvider;

  public ConnectionManagerFactory(InstanceProvider paramProvider1, InstanceProvider paramProvider2, InstanceProvider paramProvider3) {
    contextProvider = paramProvider1;
    gattProvider = paramProvider2;
    settingsProvider = paramProvider3;
  }

  public static ConnectionManagerFactory create(InstanceProvider paramProvider1, InstanceProvider paramProvider2, InstanceProvider paramProvider3) {
    return new ConnectionManagerFactory(paramProvider1, paramProvider2, paramProvider3);
  }

  public static ConnectionManager newInstance(Context paramContext, ManagerDependency paramProvider1, ManagerDependency paramProvider2) {
    return new ConnectionManager(paramContext, paramProvider1, paramProvider2);
  }

  public ConnectionManager get() {
    // Each call resolves every provider again and builds a new ConnectionManager. The resolved
    // values are cast to Context and ManagerDependency, so a provider of another type fails here
    // with ClassCastException. The argument order context, gatt, settings must match the
    // constructor.
    return newInstance((Context) contextProvider.get(), (ManagerDependency) gattProvider.get(), (ManagerDependency) settingsProvider.get());
  }
}
