package com.talrarex.enhydra.shark;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the threads of the activity acceptance pool: daemon threads named
 * "WfActivityAcceptance-<n>".
 */
public class WfActivityAcceptanceThreadFactory implements ThreadFactory
{
  private final AtomicInteger threadNumber = new AtomicInteger( 1 );

  @Override
  public Thread newThread( Runnable runnable )
  {
    Thread thread = new Thread( runnable, "WfActivityAcceptance-" + threadNumber.getAndIncrement() );
    thread.setDaemon( true );
    return thread;
  }
}
