/*
 * Serializes ownership of one lease among engine objects. The first caller gets a random UUID
 * lease at once, and later callers wait in a FIFO queue of at most 64 and fail after 30 seconds
 * unless granted first. release and detach free the lease and hand it to the oldest waiter still
 * pending. The pending flag keeps a waiter from being both granted and expired, because its
 * scheduled expiry still runs after it leaves the queue.
 */
package com.alnolia.zelychat.sessiongate;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.UUID;

public final class ProcessSessionGate {
  public interface Reply {
    void acquired(String lease);
    void failed();
  }

  public interface Scheduler { void later(Runnable work, long milliseconds); }

  private static final class Waiting {
    final Object engine;
    final Reply reply;
    boolean pending = true;
    Waiting(Object engine, Reply reply) {
      this.engine = engine;
      this.reply = reply;
    }
  }

  private final Scheduler scheduler;
  private final ArrayDeque<Waiting> queue = new ArrayDeque<>();
  private Object owner;
  private String lease;

  public ProcessSessionGate(Scheduler scheduler) {
    this.scheduler = scheduler;
  }

  public synchronized void acquire(Object engine, Reply reply) {
    if (owner == null) {
      grant(engine, reply);
      return;
    }
    // With 64 waiters queued, the 65th caller fails at once and schedules nothing.
    if (queue.size() >= 64) {
      reply.failed();
      return;
    }
    Waiting waiting = new Waiting(engine, reply);
    queue.addLast(waiting);
    scheduler.later(() -> expire(waiting), 30000);
  }

  private void grant(Object engine, Reply reply) {
    owner = engine;
    // Each grant gets a fresh lease, so a lease from an engine's earlier turn can no longer
    // release the gate.
    lease = UUID.randomUUID().toString();
    reply.acquired(lease);
  }

  public synchronized boolean release(Object engine, String candidate) {
    // The owner is compared by identity, so only the engine holding the gate, with its current
    // lease, can release it.
    if (owner != engine || lease == null || !lease.equals(candidate)) return false;
    owner = null;
    lease = null;
    advance();
    return true;
  }

  private void advance() {
    while (owner == null && !queue.isEmpty()) {
      Waiting waiting = queue.removeFirst();
      if (!waiting.pending) continue;
      waiting.pending = false;
      grant(waiting.engine, waiting.reply);
    }
  }

  /**
   * Runs from the scheduler; a waiter already granted or detached has pending false and is left
   * alone.
   */
  private synchronized void expire(Waiting waiting) {
    if (!waiting.pending) return;
    waiting.pending = false;
    queue.remove(waiting);
    waiting.reply.failed();
  }

  public synchronized void detach(Object engine) {
    Iterator<Waiting> iterator = queue.iterator();
    while (iterator.hasNext()) {
      Waiting waiting = iterator.next();
      if (waiting.engine == engine) {
        iterator.remove();
        waiting.pending = false;
        waiting.reply.failed();
      }
    }
    if (owner == engine) {
      owner = null;
      lease = null;
      advance();
    }
  }
}
