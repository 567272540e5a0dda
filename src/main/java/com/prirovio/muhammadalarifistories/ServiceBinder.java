package com.prirovio.muhammadalarifistories;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands a bound client its service. The reference is weak so a binder kept
 * by the system does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<>(service);
  }
}
