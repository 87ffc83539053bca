/*
 * Dependency-injection factory that builds a ServiceManager from a context provider and a
 * connection provider.
 */
package app.di;

import android.content.Context;

import app.factory.InstanceFactory;
import app.provider.InstanceProvider;

public final class ServiceManagerFactory implements InstanceFactory {
  private final InstanceProvider contextProvider;
  private final InstanceProvider connectionProvider;

  public ServiceManagerFactory(InstanceProvider paramProvider1, InstanceProvider paramProvider2) {
    contextProvider = paramProvider1;
    connectionProvider = paramProvider2;
  }

  public static ServiceManagerFactory create(InstanceProvider paramProvider1, InstanceProvider paramProvider2) {
    return new ServiceManagerFactory(paramProvider1, paramProvider2);
  }

  /**
   * The connection arrives untyped and is cast to ConnectionManager here, so a provider of another
   * type fails with ClassCastException.
   */
  public static ServiceManager newInstance(Context paramContext, Object connectionmanager) {
    return new ServiceManager(paramContext, (ConnectionManager) connectionmanager);
  }

  public ServiceManager get() {
    // The providers are resolved on every call, so each get returns a new ServiceManager.
    return newInstance((Context) contextProvider.get(), connectionProvider.get());
  }
}
