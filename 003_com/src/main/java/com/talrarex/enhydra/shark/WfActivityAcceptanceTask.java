package com.talrarex.enhydra.shark;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Accepts an activity in a thread of the acceptance pool, in the locale of the user who accepted
 * it. Nobody waits for the result, so a failure is logged here (the manager has already recorded
 * it as the activity's status and told the user).
 */
public class WfActivityAcceptanceTask implements Runnable
{
  private static final Logger LOG = Logger.getLogger( WfActivityAcceptanceTask.class );

  private final WfActivityManager manager;

  private final Locale locale;

  public WfActivityAcceptanceTask( WfActivityManager manager, Locale locale )
  {
    this.manager = manager;
    this.locale = locale;
  }

  @Override
  public void run()
  {
    LocaleContextHolder.setLocale( locale );
    try
    {
      manager.acceptActivitySequentially();
    }
    catch ( Throwable throwable )
    {
      LOG.error( "Akceptacja zadania: {" + manager.getActivityId() + "} z procesu: {" + manager.getProcessId() + "} nie powiodła się.",
                 throwable );
    }
    finally
    {
      LocaleContextHolder.resetLocaleContext();
    }
  }
}
