package com.prirovio.muhammadalarifistories;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that don't repeat within the process, e.g. PendingIntent request codes.
 */
public final class IdGenerator {
  private static final AtomicInteger lastId = new AtomicInteger();

  private IdGenerator() {
  }

  public static int nextId() {
    return lastId.incrementAndGet();
  }
}
