package com.talrarex.enhydra.shark;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.dbspecific.Oracle10g;
import com.talrarex.database.notifications.Notification;
import com.talrarex.database.notifications.NotificationConfiguration;
import com.talrarex.database.variableSet.VariableSetManager;
import com.talrarex.database.variableSet.VariableSetPrimaryKey;
import com.talrarex.database.variableSet.VariableSetTable;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.database.workflow.activities.ActivityStatusType;
import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.talrarex.util.ParseUtils;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.talrarex.util.documents.handlers.RewriteIdxFromActivityToDoc;
import com.talrarex.util.json.extjs.CustomUtils;
import com.talrarex.util.notifications.NotificationConfigurationResolver;
import com.talrarex.util.notifications.NotificationManager;
import com.talrarex.util.notifications.NotificationReceiver;
import com.talrarex.util.notifications.NotificationReceiverType;
import com.talrarex.util.notifications.NotificationsResolver;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassActionFinder;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.WfActivityTransactionManager;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.constants.DateConstants;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfbase.InvalidQuery;
import org.enhydra.shark.api.client.wfmodel.CannotAcceptSuspended;
import org.enhydra.shark.api.client.wfmodel.CannotComplete;
import org.enhydra.shark.api.client.wfmodel.InvalidData;
import org.enhydra.shark.api.client.wfmodel.InvalidState;
import org.enhydra.shark.api.client.wfmodel.NotAssigned;
import org.enhydra.shark.api.client.wfmodel.TransitionNotAllowed;
import org.enhydra.shark.api.client.wfmodel.UpdateNotAllowed;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.ConnectFailed;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.NotConnected;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.HibernateException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class WfActivityManager
{
  /**
   * Extended attribute that turns off pooled acceptance when present with a value other than true;
   * Boolean.parseBoolean compares that value ignoring case. When the attribute is absent,
   * concurrent acceptance is allowed.
   */
  public static final String ACTIVITY_EXT_ATTR_NAME_ACCEPT_CONCURRENTLY = "ACCEPT_CONCURRENTLY";

  /**
   * Extended attribute whose value lists action-button rules. Its first line must be key=Name,
   * where Name matches actionName. verifyAcceptButtonAction rejects a null actionName whenever any
   * such attribute exists.
   */
  public static final String ACTIVITY_EXT_ATTR_NAME_ACTION_BUTTON = "ACTION_ACCEPT_BUTTON";

  /**
   * Extended attribute whose mere presence forces sequential acceptance and, in
   * verifyActivityDeliveredNofifDeactivation, suppresses the activity-delivered notice. Its value
   * is never read here.
   */
  public static final String ACTIVITY_EXT_ATTR_NAME_NEXT_ACTIVITY = "NEXT_ACTIVITY";

  public static final Logger LOG                                = Logger.getLogger( WfActivityManager.class );
  
  /**
   * Fixed in the constructor from the activity definition; acceptActivity uses it to choose
   * between the thread pool and the calling thread.
   */
  private final boolean acceptConcurrently;

  /**
   * Name of the button the user pressed. It may be null only when the activity has no
   * ACTION_ACCEPT_BUTTON attribute. It is matched ignoring case against the first line of that
   * attribute, and exactly, case included, against CHECK_ACCEPTATION's actionName property.
   */
  private final String actionName;

  private final String activityId;

  private final MessageSourceAccessor messageSource;

  /**
   * Passed to NotificationConfigurationResolver when the post-acceptance messages are built; it
   * stays null unless setXpdl is called first.
   */
  private I18Nxpdl                     xpdl;

  /**
   * When true, getWfActivity works on the activity even if the user has no assignment, and it
   * accepts an unaccepted assignment on the user's behalf.
   */
  private boolean administratorMode;

  /**
   * When true, getWfActivity takes over an assignment the user has not yet accepted instead of
   * failing. Unlike administratorMode, it still needs an assignment to exist.
   */
  private boolean ignoreOwnership;

  /**
   * Values copied wholesale over the live process context on accept or save. Only the
   * transaction-taking constructor sets it; the others leave it null.
   */
  private final Map<String, Object> processContext;

  private final String processId;

  /**
   * Guards setStatusProcessing, so the PROCESSING status row is written at most once per manager,
   * even when both the pool submission and the later sequential acceptance call it.
   */
  private final AtomicBoolean processing                        = new AtomicBoolean();

  private final String sharkAdminPassword;

  private final String sharkAdminUserName;

  private final String userName;

  /**
   * Form entries that fillProcessContext processes in order; each entry's type field selects how
   * its name and value are read. Only the form constructors set it to a non-null value.
   */
  private final VariableListForm[] variableListForm;
  
  /**
   * Forwarded to registerActivityAcceptance with the acceptance metadata. It is false for the
   * constructors that take no form.
   */
  private final Boolean checkForm;
  
  /**
   * Maximum size of acceptance thread pool.
   */
  private static final int  MAXIMUM_POOL_SIZE                 =    Integer.parseInt( Shark.getInstance().getProperties().getProperty( "ActivityAcceptancePool.maximumPoolSize", "10" ) );

  /**
   * Timeout to release threads from acceptance thread pool when no tasks are executed.
   * In seconds.
   */
  private static final long KEEP_ALIVE_TIME                   =   Long.parseLong( Shark.getInstance().getProperties().getProperty( "ActivityAcceptancePool.keepAliveTime", "60" ) );

  /**
   * Timeout to wait for termination of all threads when the pool is shut down. In minutes.
   */
  private static final long TERMINATION_TIMEOUT               =   Long.parseLong( Shark.getInstance().getProperties().getProperty( "ActivityAcceptancePool.terminationTimeout", "-1" ) );

  /**
   * Shared by all managers and null until prepareActivityAcceptancePool runs, so
   * acceptActivityConcurrently depends on that call having happened first.
   */
  private static ThreadPoolExecutor taskAcceptancePool;
  
  /**
   * Prepares activity acceptance thread pool.
   */
  public static void prepareActivityAcceptancePool() {
    // Core and maximum sizes are equal and the LinkedBlockingQueue is unbounded. At most
    // MAXIMUM_POOL_SIZE acceptances therefore run at once, and later ones wait in the queue. With
    // the default of 10, an eleventh submission queues until a thread is free.
    taskAcceptancePool = new ThreadPoolExecutor( MAXIMUM_POOL_SIZE,
                                                 MAXIMUM_POOL_SIZE,
                                                 KEEP_ALIVE_TIME,
                                                 TimeUnit.SECONDS,
                                                 new LinkedBlockingQueue<Runnable>(),
                                                 new WfActivityAcceptanceThreadFactory() );
    // Lets even core threads end after KEEP_ALIVE_TIME idle seconds (60 by default), so an idle
    // pool ends up holding no threads. New threads are started on the next submission.
    taskAcceptancePool.allowCoreThreadTimeOut( true );
  }

  /**
   * Terminates activity acceptance thread pool.
   * @throws InterruptedException
   */
  public static void terminateActivityAcceptancePool() throws InterruptedException {
    // After shutdown, tasks already queued still run, but new submissions are rejected with
    // RejectedExecutionException, which acceptActivityConcurrently declares.
    taskAcceptancePool.shutdown();
    // Waits up to TERMINATION_TIMEOUT minutes. With the default of -1 the wait is non-positive, so
    // the call returns at once without waiting for running acceptances.
    taskAcceptancePool.awaitTermination( TERMINATION_TIMEOUT, TimeUnit.MINUTES );
  }

  /**
   * Reports, in its own engine transaction and admin session, whether the activity is in an open
   * state. Empty or null ids give false without touching the engine. A state such as
   * open.not_running.suspended counts as open; closed.completed does not. On failure, caches are
   * emptied, the transaction is rolled back and the original throwable is rethrown.
   */
  public static boolean verifyActivity( final String activityId, final String processId, final String sharkAdminUserName, final String sharkAdminPassword ) throws Throwable
  {
    boolean bRet = false;
    ExecutionAdministration executionAdministration = null;
    WfActivityTransaction sharkTransaction = null;
	try
    {
      if ( false == StringUtils.isEmpty( activityId ) && false == StringUtils.isEmpty( processId ) )
      {
        sharkTransaction = DODSExtendedTransactionFactory.createWfActivityTransaction();
        AdminInterface adminInterface = Shark.getInstance().getAdminInterface();
        executionAdministration = adminInterface.getExecutionAdministration();
        // Connects with the administrator credentials passed in, not with instance fields, because
        // the method is static. The session is disconnected before commit.
        executionAdministration.connect( sharkTransaction, sharkAdminUserName, sharkAdminPassword, "KlientTestowy", null );
        WfActivity wfActivity = executionAdministration.getActivity( sharkTransaction, processId, activityId );
	    
        String sActivityState = wfActivity.state( sharkTransaction );
        
        if ( null != sActivityState
             && sActivityState.startsWith( "open" ) )
        {
          bRet = true;
        }
        else
        {
          bRet = false;
        }
        executionAdministration.disconnect( sharkTransaction );
        sharkTransaction.commit();
      }
      else
      {
        bRet = false;
      }
    }
    catch ( Throwable throwable )
    {
      LOG.error( "Wystąpił wyjątek podczas sprawdzania statusu zadania, po wycofaniu zmian wyrzucam dalej." );
      try
      {
        Shark.getInstance().emptyCaches( sharkTransaction );
      }
      catch ( Exception e )
      {
        LOG.error( e.getMessage(),
                   e );
      }
      try
      {
        sharkTransaction.rollback();
      }
      catch ( Exception e )
      {
        LOG.error( e.getMessage(),
                   e );
      }
      // The cleanup errors above are only logged, so the caller always receives the original
      // cause.
      throw throwable;
    }
    finally
    {
      try
      {
        // Unlocking and release run on both the success and failure paths. The null checks cover
        // empty ids, where no transaction was created.
        if ( null != sharkTransaction )
        {
          Shark.getInstance().unlockProcesses( sharkTransaction );
        }
      }
      catch ( Exception e )
      {
        // Logowanie.
        LOG.error( e.getMessage(),
                   e );
      }
      try
      {
        if ( null != sharkTransaction )
        {
          sharkTransaction.release();
        }
      }
      catch ( Exception e )
      {
        // Logowanie.
        LOG.error( e.getMessage(),
                   e );
      }
    }
    return bRet;
  }

  /**
   * Builds a manager whose accept or save copies processContext entries over the live process
   * context. The concurrency mode is read inside the caller's transaction st, which is neither
   * committed nor released here. Parameters are checked before the null context, so a missing id
   * is reported first.
   */
  public WfActivityManager( final SharkTransaction st,
                            final Map<String, Object> processContext,
                            final String activityId,
                            final String processId,
                            final String sharkAdminUserName,
                            final String sharkAdminPassword,
                            final String userName,
                            final String actionName ) throws ConnectFailed, Exception
  {
    logInitialization( processId, activityId );

    verifyParameters( processId, activityId, sharkAdminUserName, sharkAdminPassword, userName );
    
    if ( null == processContext )
    {
      throw new NullPointerException( "Nie podano konteksu zadania." );
    }

    // Exceptions raised while reading the activity definition propagate straight out of the
    // constructor.
    acceptConcurrently = checkIfAcceptanceConcurrent( st,
                                                      processId,
                                                      activityId );
    this.processContext = processContext;
    this.variableListForm = null;
    this.activityId = activityId;
    this.processId = processId;
    this.sharkAdminUserName = sharkAdminUserName;
    this.sharkAdminPassword = sharkAdminPassword;
    this.userName = userName;
    this.actionName = actionName;
    this.ignoreOwnership = false;
    this.administratorMode = false;
    this.checkForm = false;
    this.messageSource = MessageHelper.getInstance().getMessageSourceAccessor();
  }
  
  /**
   * Builds a manager with neither form entries nor a context map. On acceptance,
   * fillProcessContextForManyAcceptation supplies values from the activity's CHECK_ACCEPTATION
   * attributes; on save, the process context is written back unchanged. The concurrency mode is
   * read in a separate short-lived engine transaction.
   */
  public WfActivityManager( final String activityId,
                            final String processId,
                            final String sharkAdminUserName,
                            final String sharkAdminPassword,
                            final String userName,
                            final String actionName) throws NullPointerException,
                                                            BaseException
  {
    logInitialization( processId, activityId );

    verifyParameters( processId, activityId, sharkAdminUserName, sharkAdminPassword, userName );

    acceptConcurrently = checkIfAcceptanceConcurrent( processId,
                                                      activityId );
    this.processContext = null;
    this.variableListForm = null;
    this.activityId = activityId;
    this.processId = processId;
    this.sharkAdminUserName = sharkAdminUserName;
    this.sharkAdminPassword = sharkAdminPassword;
    this.userName = userName;
    this.actionName = actionName;
    this.ignoreOwnership = false;
    this.administratorMode = false;
    this.checkForm = false;
    this.messageSource = MessageHelper.getInstance().getMessageSourceAccessor();
  }

 
  /**
   * Builds a form-driven manager. The form array is checked before the ids, so a null array fails
   * first. Values are applied by fillProcessContext on both accept and save, and checkForm is kept
   * for registerActivityAcceptance.
   */
  public WfActivityManager( final VariableListForm[] variableListForm,
                            final String activityId,
                            final String processId,
                            final String sharkAdminUserName,
                            final String sharkAdminPassword,
                            final String userName,
                            final String actionName,
                            final Boolean checkForm) throws NullPointerException,
                                                     IllegalArgumentException,
                                                     BaseException
  {
    logInitialization( processId, activityId );

    verifyFormVariables( variableListForm );

    verifyParameters( processId, activityId, sharkAdminUserName, sharkAdminPassword, userName );

    acceptConcurrently = checkIfAcceptanceConcurrent( processId,
                                                      activityId );
    this.checkForm = checkForm;
    this.processContext = null;
    this.variableListForm = variableListForm;
    this.activityId = activityId;
    this.processId = processId;
    this.sharkAdminUserName = sharkAdminUserName;
    this.sharkAdminPassword = sharkAdminPassword;
    this.userName = userName;
    this.actionName = actionName;
    this.ignoreOwnership = false;
    this.administratorMode = false;
    this.messageSource = MessageHelper.getInstance().getMessageSourceAccessor();
  }

  /**
   * As the constructor above, with the engine administrator's name and password taken from the engine's
   * settings (DEFAULT_ADMINISTRATOR_USERNAME, DEFAULT_ADMINISTRATOR_PASSWORD).
   */
  public WfActivityManager( final String activityId,
                            final String processId,
                            final String userName,
                            final String actionName,
                            final boolean checkForm,
                            final VariableListForm[] variableListForm ) throws NullPointerException,
                                                                          IllegalArgumentException,
                                                                          BaseException
  {
    // Double quote characters are stripped from both settings, so a configured value written as
    // "admin" becomes admin. A missing password setting becomes the empty string.
    this( variableListForm, activityId, processId,
          Shark.getInstance().getProperties().getProperty( "DEFAULT_ADMINISTRATOR_USERNAME" ).replaceAll( "[\"]", "" ),
          Shark.getInstance().getProperties().getProperty( "DEFAULT_ADMINISTRATOR_PASSWORD", "" ).replaceAll( "[\"]", "" ),
          userName, actionName, checkForm );
  }

  /**
   * Akceptacja zadania w odpowiednim trybie - jedno-lub wielowątkowym.
   */
  public synchronized void acceptActivity() throws Throwable
  {
    // The mode was fixed when the manager was built. In concurrent mode this call returns as soon
    // as the task is queued, before the activity has been completed.
    if ( true == acceptConcurrently )
    {
      acceptActivityConcurrently();
    }
    else
    {
      acceptActivitySequentially();
    }
  }

  /**
   * Akceptacja zadania w trybie wielowątkowym.
   * Tylko rozpoczyna proces akceptacji tworząc task i umieszczając go
   * w puli wątków.
   */
  public synchronized void acceptActivityConcurrently() throws RejectedExecutionException,
                                                               NullPointerException,
                                                               SecurityException
  {
    LOG.debug("setStatusProcessing");
    // Records PROCESSING with the submission time on the calling thread, before the task is
    // queued, so the status exists while the task waits for a pool thread. The AtomicBoolean stops
    // any later call on this manager from writing it again.
    setStatusProcessing( new Date() );
    LOG.debug("taskAcceptancePool.submit");
    // LocaleContextHolder holds the locale per thread, so it is read here on the caller's thread
    // and passed to the task explicitly. The returned Future is not kept.
    taskAcceptancePool.submit( new WfActivityAcceptanceTask( this,LocaleContextHolder.getLocale() ) );
  }
  
  /**
   * Akceptacja zadania w trybie jednowątkowym.
   * Przeprowadza wszystkie operacje potrzebne do wykonania zadania.
   */
  public synchronized void acceptActivitySequentially() throws Throwable
  {
    // Runs acceptance in two transactions. The first completes the activity and fires document
    // events. Only if it commits does the second read the resulting process state and queue
    // notifications. A failure in the first is recorded, reported to the user and rethrown; a
    // failure in the second is only logged, because the acceptance has already committed.
    WfActivityTransaction sharkTransaction = null;
    Notification notif;
    // Every notification from this method, whether success or failure, goes to the accepting user.
    NotificationReceiver receiver = new NotificationReceiver(
        NotificationReceiverType.USER, userName);
    boolean acceptationSuccess = false;
    WfActivityTransactionManager mgr = TransactionManagerFactory
        .getWfActivityTransactionManager();
    TransactionStatus txStatus = null;

    try {
      txStatus = mgr.getTransaction(new DefaultTransactionDefinition());
      sharkTransaction = mgr.getSharkTransaction();
      acceptActivitySequentially( sharkTransaction );
      // Document event handlers run inside the same transaction before commit, so their changes
      // commit or roll back with the acceptance. fireEvents swallows handler errors, so they never
      // abort the acceptance.
      fireEvents(sharkTransaction);
      mgr.doCommit(null);
      // Set only after the commit succeeds; it gates the notification phase below.
      acceptationSuccess = true;
    } catch (Throwable throwable) {
      LOG.error(
              "Wystąpił wyjątek podczas akceptacji zadania, po wycofaniu zmian wyrzucam dalej.",
              throwable);
      sharkTransaction.registerActivityAcceptanceFailReason( processId,
    		                                                 activityId,
                                                             throwable );
      // Whatever the cause, the user gets a failure notification whose text messageSource resolves
      // from a fixed key. The failure reason for this process and activity has already been
      // registered above.
      notif = new Notification();
      notif.setFailure(true);
      notif
              .setMessage(messageSource
                      .getMessage("Akceptacja_przed_chwila_zakonczonego_przez_Ciebie_zadania_<b>nie_powiodla_sie<_b>"));
      notif.setSender("System");
      NotificationManager.add(notif, receiver);
      try {
        // Each cleanup step has its own try block, so a failure while emptying caches still lets
        // the rollback run. Both are only logged before the original throwable is rethrown.
        Shark.getInstance().emptyCaches(sharkTransaction);
      } catch (Exception e1) {
        LOG.error(e1.getMessage(), e1);
      }
      try {
        mgr.rollback(txStatus);
      } catch (Exception e2) {
        LOG.error(e2.getMessage(), e2);
      }
      throw throwable;
    } finally {
      try {
        // Runs on success and failure alike: process locks held by the engine transaction are
        // released first, then the session. Errors here are logged and never replace the outcome.
        Shark.getInstance().unlockProcesses(sharkTransaction);
      } catch (Exception e1) {
        // Logowanie.
        LOG.error(e1.getMessage(), e1);
      }
      try {
        sharkTransaction.release(); // Zwalnianie sesji.
      } catch (Exception e2) {
        // Logowanie.
        LOG.error(e2.getMessage(), e2);
      }
    }

    //------------------------------------

    if (acceptationSuccess) {
      // A fresh transaction is needed because the first one has been committed and released. This
      // phase reads process state and queues messages.
      txStatus = mgr.getTransaction(new DefaultTransactionDefinition());
      WfActivityTransaction tx = mgr.getSharkTransaction();
      try {
        WfProcess wfProcess = SharkFunctions.getWfProcess(tx, processId);
        String state = wfProcess.state(tx);
        // The process definition id and the user's language select the notification configuration.
        // NotificationsResolver.resolve then decides whether this process produces any
        // notifications at all.
        String procDefIf = SharkFunctions.getProcessDefId(tx, processId);
        NotificationConfiguration conf = NotificationConfigurationResolver
                .getConfiguration(procDefIf, LocaleContextHolder.getLocale()
                        .getLanguage());
        NotificationsResolver nr = new NotificationsResolver(conf, procDefIf);
        if (nr.resolve()) {

          // The process finished with this acceptance, so a processEnd message is sent if the
          // configuration yields non-empty text.
          if (state.equals("closed.completed")) {
            notif = new Notification();
            notif.setSender("System");
            NotificationConfigurationResolver resolver = new NotificationConfigurationResolver(
                    processId, activityId, "processEnd", messageSource, xpdl);
            String messageString = resolver.getString(tx);
            if (!messageString.equals("")) {
              notif.setMessage(messageString);
              NotificationManager.add(notif, receiver);
            }
          }

          // While the process is still running, an activityEnd message is sent first, then an
          // activityDelivered message. Any other state, such as a suspended process, sends
          // nothing.
          if (state.equals("open.running")) {
            notif = new Notification();
            notif.setSender("System");
            NotificationConfigurationResolver resolver = new NotificationConfigurationResolver(
                    processId, activityId, "activityEnd", messageSource, xpdl);
            String messageString = resolver.getString(tx);
            if (!messageString.equals("")) {
              notif.setMessage(messageString);
              NotificationManager.add(notif, receiver);
            }

            notif = new Notification();
            notif.setSender("System");
            resolver = new NotificationConfigurationResolver(processId,
                    activityId, "activityDelivered", messageSource, xpdl);
            messageString = resolver.getString(tx);
            if (!messageString.equals("")) {
              // The delivered notice is dropped when the user has a next activity in this process
              // and the accepted activity carries NEXT_ACTIVITY.
              if (verifyActivityDeliveredNofifDeactivation(
                      tx, Shark.getInstance().getAdminInterface())) {
                // Powiadomienie o dostarczeniu zadania jest wyłączone.
              } else {
                notif.setMessage(messageString);
                NotificationManager.add(notif, receiver);
              }
            }
          }
        }
        // Any error from here on is logged, not rethrown, so the caller sees success once the
        // first phase has committed.
        mgr.commit(txStatus); // commit db and shark ext session
      } catch (Throwable throwable) {
        LOG.error("Wystąpił błąd podczas tworzenia powiadomienia", throwable);
        try {
          Shark.getInstance().emptyCaches(tx);
        } catch (Exception e1) {
          LOG.error(e1.getMessage(), e1);
        }
        try {
          mgr.rollback(txStatus); // rollback db and shark ext session
        } catch (Exception e2) {
          LOG.error(e2.getMessage(), e2);
        }
      } finally {
        try {
          Shark.getInstance().unlockProcesses(tx);
        } catch (Exception e1) {
          // Logowanie.
          LOG.error(e1.getMessage(), e1);
        }
        try {
          tx.release(); // Zwalnianie sesji.
        } catch (Exception e2) {
          // Logowanie.
          LOG.error(e2.getMessage(), e2);
        }
      }
    }
  }

  /**
   * Performs the acceptance inside the caller's transaction without committing it. The order
   * matters. The ACTION_ACCEPT_BUTTON check runs before the activity is fetched. Values are merged
   * into the context before the button rules test their conditions. The activity is completed only
   * after both. Any exception leaves cleanup and rollback to the caller.
   */
  public synchronized void acceptActivitySequentially( final WfActivityTransaction sharkTransaction ) throws Exception
  {
    Date methodStartDate = new Date();

    // The same timestamp is used for the PROCESSING status and the acceptance metadata. When
    // acceptActivityConcurrently has already run on this manager, the status is not written again.
    setStatusProcessing( methodStartDate );

    // Wykreuj metadane akceptacji.
    sharkTransaction.registerActivityAcceptance( processId,
                                                 activityId,
                                                 userName,
                                                 methodStartDate , checkForm);

    AdminInterface adminInterface = Shark.getInstance().getAdminInterface();
    // Each row is a [name, value] pair of the activity's extended attributes. They are read once
    // and shared by the button check and the button rules.
    String[][] extAttrNameValuePairs = adminInterface.getAdminMisc().getActivitiesExtendedAttributeNameValuePairs( sharkTransaction,
                                                                                                                   processId,
                                                                                                                   activityId );

    // Must run before executeActionButton, which calls compareToIgnoreCase on actionName whenever
    // an ACTION_ACCEPT_BUTTON attribute exists.
    verifyAcceptButtonAction( extAttrNameValuePairs );

    // In administrator or ignore-ownership mode, this may also take over the user's assignment
    // inside this transaction.
    WfActivity wfActivity = getWfActivity( sharkTransaction, adminInterface );

    // Forces the activity into open.running before it is completed.
    verifyActivityStatus( sharkTransaction, wfActivity );

    // The map comes from the activity's process. Every following step edits it in place before it
    // is passed to set_result.
    Map<String, Object> processContextMap = wfActivity.container( sharkTransaction ).process_context( sharkTransaction );

    // Exactly one source fills the map. Form entries take precedence, then an explicit context.
    // Only when neither was given are the CHECK_ACCEPTATION attributes applied from the activity
    // definition.
    if(variableListForm != null)
    {
    	fillProcessContext( sharkTransaction, wfActivity,
    			processContextMap );
    }
    else if(processContext != null)
    {
    	processContextMap.putAll( processContext );
    }
    else
    {
    	fillProcessContextForManyAcceptation(sharkTransaction, wfActivity, processContextMap);
    }

    // The button rules see the values just merged, so a form field can drive one of their
    // conditions.
    executeActionButton( extAttrNameValuePairs,
                         processContextMap );

    // Completion happens before the stored variable-set values for this process and activity are
    // deleted. If complete throws, that deletion is not reached.
    executeAcceptance( sharkTransaction,
                       wfActivity,
                       processContextMap );

    // Usuń wartości zmiennych zawierające zawartość formularza.
    VariableSetManager.deleteVariableSetValues( processId,
                                                activityId,
                                                null );

    Date methodEndDate = new Date();

    // The logged time runs from the PROCESSING timestamp to here, covering lookup, context filling
    // and completion.
    LOG.debug( "Całkowita akceptacja zadania: {"+ activityId +"} trwała [ms]: " + ( methodEndDate.getTime() - methodStartDate.getTime() ));
  }

  public String getActionName()
  {
    return actionName;
  }

  public String getActivityId()
  {
    return activityId;
  }

  public Map<String, Object> getProcessContext()
  {
    // Returns a read-only view of the map given to the first constructor. The other constructors
    // leave processContext null, and Collections.unmodifiableMap rejects null with
    // NullPointerException.
    return Collections.unmodifiableMap( processContext );
  }

  public String getProcessId()
  {
    return processId;
  }

  /**
   * @return the sharkAdminPassword
   */
  public String getSharkAdminPassword()
  {
    return sharkAdminPassword;
  }

  /**
   * @return the sharkAdminUserName
   */
  public String getSharkAdminUserName()
  {
    return sharkAdminUserName;
  }

  public String getUserName()
  {
    return userName;
  }

  public VariableListForm[] getVariableListForm()
  {
    // Returns the array itself, not a copy, so changes made through it affect the next accept or
    // save.
    return variableListForm;
  }

  public boolean isAcceptConcurrently()
  {
    return acceptConcurrently;
  }

  public boolean isAdministratorMode()
  {
    return administratorMode;
  }

  public boolean isIgnoreOwnership()
  {
    return ignoreOwnership;
  }

  /**
   * Stores the merged context without completing the activity, in one transaction this method
   * commits, with the same cleanup as acceptance. Unlike acceptance, it records no status,
   * registers no acceptance metadata and sends no notifications.
   */
  public synchronized void saveActivity() throws Throwable
  {
    WfActivityTransaction sharkTransaction = null;

    WfActivityTransactionManager mgr = TransactionManagerFactory.getWfActivityTransactionManager();
    TransactionStatus txStatus = null;
    try
    {
      txStatus = mgr.getTransaction( new DefaultTransactionDefinition() );

      sharkTransaction = mgr.getSharkTransaction();
	  saveActivity( sharkTransaction );
      // As with acceptance, document handlers run after the save inside the same transaction.
      fireEvents(sharkTransaction);
	  mgr.doCommit(null);
    }
    catch ( Throwable throwable )
    {
      LOG.error( "Wystąpił wyjątek podczas zapisywania zadania, po wycofaniu zmian wyrzucam dalej." );
      try
      {
        Shark.getInstance().emptyCaches( sharkTransaction );
      }
      catch ( Exception e )
      {
        LOG.error( e.getMessage(),
                   e );
      }
      try
      {
        mgr.rollback(txStatus);
      }
      catch ( Exception e )
      {
        LOG.error( e.getMessage(),
                   e );
      }
      
      throw throwable;
    }
    finally
    {
      try
      {
        Shark.getInstance().unlockProcesses( sharkTransaction );
      }
      catch ( Exception e )
      {
        // Logowanie.
        LOG.error( e.getMessage(),
                   e );
      }
      try
      {
        sharkTransaction.release(); // Zwalnianie sesji.
      }
      catch ( Exception e )
      {
        // Logowanie.
        LOG.error( e.getMessage(),
                   e );
      }
    }
  }

  /**
   * Saves inside the caller's transaction. The activity is fetched through getWfActivity, so the
   * assignment rules still apply, but its state is not forced to open.running. With neither form
   * nor context, the process context is written back unchanged.
   */
  public synchronized void saveActivity( final WfActivityTransaction sharkTransaction ) throws BaseException,
                                                                                               ConnectFailed,
                                                                                               NotConnected,
                                                                                               NotAssigned,
                                                                                               HibernateException,
                                                                                               InvalidData,
                                                                                               UpdateNotAllowed,
                                                                                               CannotAcceptSuspended,
                                                                                               UnsupportedEncodingException,
                                                                                               IOException
  {
    WfActivity wfActivity = getWfActivity( sharkTransaction, Shark.getInstance().getAdminInterface() );

    WfProcess wfProcess = wfActivity.container( sharkTransaction );

    Map<String, Object> processContextMap = wfProcess.process_context( sharkTransaction );

    if(variableListForm != null)
    {
    	fillProcessContext( sharkTransaction, wfActivity,
    			processContextMap );
    }
    else if(processContext != null)
    {
    	processContextMap.putAll( processContext );
    }
    
    // The same map is stored on both the activity and its process.
    executeSave( sharkTransaction,
                 wfActivity,
                 wfProcess,
                 processContextMap );

    // Usuń wartości zmiennych zawierające zawartość formularza.
    VariableSetManager.deleteVariableSetValues( processId,
                                                activityId,
                                                null );
  }

  /**
   * Affects only later calls to getWfActivity, so it must be set before accept or save.
   */
  public void setAdministratorMode( boolean administratorMode )
  {
    this.administratorMode = administratorMode;
  }

  public void setIgnoreOwnership( boolean ignoreOwnership )
  {
    this.ignoreOwnership = ignoreOwnership;
  }

  /**
   * Sprawdza tryb akceptacji w osobnej transakcji Shark.
   * Zwraca null w przypadku błędu.
   */
  private Boolean checkIfAcceptanceConcurrent( final String processId,
                                               final String activityId ) throws BaseException
  {
	SharkTransaction sharkTransaction = null;
    try
    {
      // A dedicated engine transaction is created, committed after the read, and always unlocked
      // and released, because the constructors that call this have no transaction of their own.
      sharkTransaction = Shark.getInstance().createTransaction();
      boolean result = checkIfAcceptanceConcurrent( sharkTransaction,
                                                    processId,
                                                    activityId );
      sharkTransaction.commit();
      return result;
    }
    catch ( Throwable throwable )
    {
      LOG.error( throwable.getMessage(),
                 throwable );
      try
      {
        Shark.getInstance().emptyCaches( sharkTransaction );
      }
      catch ( Exception e )
      {
        LOG.error( e.getMessage(),
                   e );
      }
      try
      {
        sharkTransaction.rollback();
      }
      catch ( Exception e )
      {
        LOG.error( e.getMessage(),
                   e );
      }
      return null;
    }
    finally
    {
      try
      {
        Shark.getInstance().unlockProcesses( sharkTransaction );
      }
      catch ( Exception e )
      {
        // Logowanie.
        LOG.error( e.getMessage(),
                   e );
      }
      try
      {
        sharkTransaction.release(); // Zwalnianie sesji.
      }
      catch ( Exception e )
      {
        // Logowanie.
        LOG.error( e.getMessage(),
                   e );
      }
    }
  }

  /**
   * Decides concurrency from the activity definition. The result is true only when
   * ACCEPT_CONCURRENTLY is absent or parses as true, and NEXT_ACTIVITY is absent. For example,
   * ACCEPT_CONCURRENTLY=TRUE without NEXT_ACTIVITY gives true, ACCEPT_CONCURRENTLY=yes gives
   * false, and any NEXT_ACTIVITY gives false whatever the other value.
   */
  private boolean checkIfAcceptanceConcurrent( final SharkTransaction st,
                                               final String processId,
                                               final String activityId ) throws ConnectFailed, Exception
  {
    Activity activity = SharkFunctions.getActivityDefinition( st,
                                                              processId,
                                                              activityId );
    ExtendedAttributes extendedAttributes = activity.getExtendedAttributes();
    ExtendedAttribute acceptConcurrentlyEa = extendedAttributes.getFirstExtendedAttributeForName( ACTIVITY_EXT_ATTR_NAME_ACCEPT_CONCURRENTLY );
    boolean acceptConcurrentlyTemp1 = ( null == acceptConcurrentlyEa || Boolean.parseBoolean( acceptConcurrentlyEa.getVValue() ) );
    ExtendedAttribute nextActivityEa = extendedAttributes.getFirstExtendedAttributeForName( ACTIVITY_EXT_ATTR_NAME_NEXT_ACTIVITY );
    boolean acceptConcurrentlyTemp2 = ( null == nextActivityEa );
    return ( acceptConcurrentlyTemp1 && acceptConcurrentlyTemp2 );
  }

  /**
   * set_result comes before complete, so the merged map is the activity's result when it closes.
   * Only the complete call is timed.
   */
  private void executeAcceptance( final SharkTransaction sharkTransaction,
                                  final WfActivity wfActivity,
                                  final Map<String, Object> processContextMap ) throws BaseException,
                                                                                       InvalidData,
                                                                                       CannotComplete
  {

    wfActivity.set_result( sharkTransaction, processContextMap );

    Date activityCompleteStartDate = new Date();

    wfActivity.complete( sharkTransaction );

    Date activityCompleteEndDate = new Date();

    LOG.info( "Akceptacja zadania: {"+ activityId +"} trwała [ms]: " + ( activityCompleteEndDate.getTime() - activityCompleteStartDate.getTime() ) );
  }

  /**
   * Applies the ACTION_ACCEPT_BUTTON rule whose first line is key=Name, with Name equal to
   * actionName ignoring case. Later lines starting with action hold comma-separated var=value
   * assignments, each optionally guarded by a directly following condition line. Only the first
   * matching attribute is processed. Example: name=Approve, action=status=OK,by=<USERNAME>,
   * condition=amount>1000 AND type=='X' sets status and by only when amount exceeds 1000 and type
   * is the string X.
   */
  private void executeActionButton( final String[][] extAttrNameValuePairs,
                                    final Map<String, Object> processContextMap ) throws NumberFormatException
  {
    // W przypadku akcji akceptujących można ustawić dodatkowe atrybuty
    // rozszerzone które wykonają dodatkowe czynności podczas akceptacji ale
    // przed zdarzeniem complete.
    for ( int i = 0 ; i < extAttrNameValuePairs.length ; i++ )
    {
      LOG.debug( "Nazwa atrybutu rozszerzonego: "+ extAttrNameValuePairs[ i ][ 0 ] );
      if ( 0 == extAttrNameValuePairs[ i ][ 0 ].compareToIgnoreCase( ACTIVITY_EXT_ATTR_NAME_ACTION_BUTTON ) )
      {
        // Splits on any line terminator, with \r\n tried first as one break, so Windows and Unix
        // line endings give the same lines.
        String[] sExtAttrValueLines = extAttrNameValuePairs[ i ][ 1 ].split( "\r\n|[\n\r\u2028\u2029\u0085\f]" );
        if ( 0 < sExtAttrValueLines.length )
        {
          String[] sFirstLineSplit = sExtAttrValueLines[ 0 ].split( "=",
                                                                    2 );
          // A first line without =, or with a different name, skips this attribute, and the search
          // continues with the next one.
          if ( 2 == sFirstLineSplit.length
               && 0 == actionName.compareToIgnoreCase( sFirstLineSplit[ 1 ] ) )
          {
            for ( int p = 1 ; p < sExtAttrValueLines.length ; p++ )
            {
              boolean bCond = false;
              String[] sLineSplit = sExtAttrValueLines[ p ].split( "=",
                                                                   2 );
              // Lines not starting with action are ignored, including a condition line that does
              // not directly follow an action line.
              if ( sLineSplit[ 0 ].startsWith( "action" ) )
              {
                // jeśli istnieje warunek dla akcji
                if ( p + 1 < sExtAttrValueLines.length )
                {
                  // Looks one line ahead. A condition found there is consumed by the p++ below, so
                  // it is not read again as a rule line.
                  String[] sNextLine = sExtAttrValueLines[ p + 1 ].split( "=",
                                                                          2 );
                  if ( 0 == sNextLine[ 0 ].compareToIgnoreCase( "condition" ) )
                  {
                    String sCondType = "";
                    // warunek jest prawdziwy
                    bCond = true;
                    // to przechodzimy do następnej linijki
                    p++;

                    // możliwe kilka porównań (warunków) po 'AND'
                    String[] asConditions = sNextLine[ 1 ].split( "AND" );
                    // sprawdź każde porównanie (warunek)
                    for ( int w = 0 ; w < asConditions.length ; w++ )
                    {
                      // Starts as true. A clause with no recognised operator, or whose variable
                      // holds a type other than a number, a String or null (for example a
                      // Boolean), therefore does not block the assignment.
                      boolean bTempCond = true;
                      // Operators are tried in the order ==, >=, <=, !=, >, <. The two-character
                      // forms must come before > and <, or "a>=5" would split on ">" into "a" and
                      // "=5".
                      String[] sVariables = asConditions[ w ].split( "==" );
                      sCondType = "==";
                      if( sVariables.length == 1 )
                      {
                        sVariables = asConditions[ w ].split( ">=" );  
                        sCondType = ">=";
                      }
                      if( sVariables.length == 1 )
                      {
                        sVariables = asConditions[ w ].split( "<=" );  
                        sCondType = "<=";
                      }                      
                      if( sVariables.length == 1 )
                      {
                        sVariables = asConditions[ w ].split( "!=" );  
                        sCondType = "!=";
                      }                      
                      if( sVariables.length == 1 )
                      {
                        sVariables = asConditions[ w ].split( ">" );  
                        sCondType = ">";
                      }                      
                      if( sVariables.length == 1 )
                      {
                        sVariables = asConditions[ w ].split( "<" );  
                        sCondType = "<";
                      }                    
                      //jeżeli udało się podzielić
                      if ( sVariables.length > 1 )
                      {
                        //przycinaj spacje
                        sVariables[ 0 ] = sVariables[ 0 ].trim();
                        sVariables[ 1 ] = sVariables[ 1 ].trim();
                        
                        // The left side names a context variable; the right side is a literal.
                        Object c = processContextMap.get( sVariables[ 0 ] );
                        // Values of the four listed number types are compared as float via their
                        // string form. For example, Integer 7 against 5 with > becomes 7.0f >
                        // 5.0f, which is true. A non-numeric right side makes new Float throw
                        // NumberFormatException out of the acceptance.
                        if ( c instanceof Float || c instanceof Double || c instanceof Integer || c instanceof Long)
                        {
                          String sValDb = "";
                          if ( c instanceof Double )
                          {
                            sValDb = (Double)c + "";
                          }
                          if ( c instanceof Float )
                          {
                            sValDb = (Float)c + "";
                          }
                          if ( c instanceof Integer )
                          {
                            sValDb = (Integer)c + "";
                          }
                          if ( c instanceof Long )
                          {
                            sValDb = ( Long )c + "";
                          }                          
                          float fVal = new Float( sValDb );
                          float fVal2 = new Float( sVariables[ 1 ] );
                          if ( sCondType.compareToIgnoreCase( "==" ) == 0 )
                          {
                            bTempCond = ( fVal == fVal2 );
                          }
                          if ( sCondType.compareToIgnoreCase( ">" ) == 0 )
                          {
                            bTempCond = ( fVal > fVal2 );
                          }
                          if ( sCondType.compareToIgnoreCase( "<" ) == 0 )
                          {
                            bTempCond = ( fVal < fVal2 );
                          } 
                          if ( sCondType.compareToIgnoreCase( ">=" ) == 0 )
                          {
                            bTempCond = ( fVal >= fVal2 );
                          }
                          if ( sCondType.compareToIgnoreCase( "<=" ) == 0 )
                          {
                            bTempCond = ( fVal <= fVal2 );
                          } 
                          if ( sCondType.compareToIgnoreCase( "!=" ) == 0 )
                          {
                            bTempCond = ( fVal != fVal2 );
                          }                           
                        }
                        // Strings are compared for equality after one leading and one trailing
                        // single quote are removed, so both 'X' and X match X. != inverts the
                        // result, and every other operator behaves as ==.
                        if ( c instanceof String )
                        {
                          String sVal = ( String )c;    
                          if( sVariables[ 1 ].startsWith( "'" ) )
                          {
                            sVariables[ 1 ] = sVariables[ 1 ].substring( 1 );
                          }
                          if( sVariables[ 1 ].endsWith( "'" ) )
                          {
                            sVariables[ 1 ] = sVariables[ 1 ].substring( 0, sVariables[ 1 ].length() - 1 );
                          }                          
                          bTempCond = sVal.contentEquals( sVariables[ 1 ] );
                          if ( sCondType.compareToIgnoreCase( "!=" ) == 0 )
                          {
                            bTempCond = !bTempCond;
                          }
                        }
                        // An absent or null variable matches the literal null in any case. For
                        // example, x==NULL is true when x is absent, and x!=null is then false.
                        if ( c == null )
                        {
                          if( sVariables[ 1 ].compareToIgnoreCase( "null" ) == 0 )
                          {
                            bTempCond = true;
                          }
                          else
                          {
                            bTempCond = false;
                          }
                          if ( sCondType.compareToIgnoreCase( "!=" ) == 0 )
                          {
                            bTempCond = !bTempCond;
                          }
                        }
                      }
                      // bCon jako koniunkcja warunków
                      bCond = bCond && bTempCond;
                    }
                    // uwaga, jeśli warunek po AND nie jest spełniony,
                    // to podstawienie nie nastąpi !!!
                    // dlatego, że działanie warunku polega na tym,
                    // żeby właśnie ustawić wartość
                    // więc jeśli odawrotnie to warunek zostanie odrzucony
                    bCond = !bCond;
                  }
                }

                {
                  // rozbicie na przypisania zmiennych - pary oddzielone ','
                  String[] asActions = sLineSplit[ 1 ].split( "," );
                  // dla każdego warunku/akcji podstaw zmienne Shark'a
                  for ( int w = 0 ; w < asActions.length ; w++ )
                  {
                    // Pieces without =, such as an empty piece between two commas, are skipped.
                    if ( null != asActions[ w ]
                         && asActions[ w ].contains( "=" ) )
                    {
                      // rozbicie argumentów:
                      // dla: sVariables[0]-zmiennaShark'a, a
                      // sVariables[1]-warunek
                      // TODO: dodać obsługę typów zmiennej shark'a
                      // jako np. sVariables[2]()...
                      String[] sVariables = asActions[ w ].split("=",-1);

                      // bCond is false here either when no condition line followed or when every
                      // clause held; it is true when any clause failed. Assignments run only when
                      // it is false. For example, with amount 500 and condition amount>1000, bCond
                      // ends false, is negated to true, and no variable is set.
                      if ( !bCond )
                      {
                        Object c = processContextMap.get( sVariables[ 0 ] );

                        // The angle-bracket tokens are case-sensitive here, except
                        // <INITIATORFULLNAME>; SET_DEFAULT in fillProcessContext ignores case for
                        // all of them. The bare words username and null also ignore case here.
                        if ( 0 == sVariables[ 1 ].compareTo( "<INITIATOR>" )
                             || 0 == sVariables[ 1 ].compareTo( "<USERNAME>" )
                             || 0 == sVariables[ 1 ].compareToIgnoreCase( "username" ) )
                        {
                          c = userName;
                        }
                        else if ( 0 == sVariables[ 1 ].compareToIgnoreCase( "<INITIATORFULLNAME>" ) )
                        {
                          c = CoreTools.GetRealUserName( userName );
                        }
                        else if ( 0 == sVariables[ 1 ].compareTo( "<CURRENTDATE>" ) )
                        {
                          SimpleDateFormat sdf = new SimpleDateFormat( DateConstants.DATE_FORMAT );
                          String sDate = sdf.format( new Date() );
                          c = sDate;
                        }
                        else if ( 0 == sVariables[ 1 ].compareTo( "<CURRENTTIME>" ) )
                        {
                          SimpleDateFormat sdf = new SimpleDateFormat( DateConstants.DATE_TIME_SHORT_FORMAT );
                          String sDate = sdf.format( new Date() );
                          c = sDate;
                        }
                        else if( sVariables[ 1 ].compareToIgnoreCase( "null" ) == 0 )
                        {
                          // The word null assigns the empty string, not a Java null.
                          c = "";
                        }                     
                        else
                        {
                          // When the right side names another context variable, its value is
                          // copied as is; for example, a=b copies b's current value into a.
                          // Otherwise ParseUtils.SetObjectValue builds the value from the text and
                          // a's current value.
                          if ( processContextMap.containsKey( sVariables[ 1 ] ) )
                          {
                            c = processContextMap.get( sVariables[ 1 ] );
                          }
                          else
                          {
                            c = ParseUtils.SetObjectValue( c,
                                                           sVariables[ 1 ] );   
                          }
                        }
                        processContextMap.put( sVariables[ 0 ],
                                               c );
                        LOG.debug("Ustaw wartość zmiennej (ACTION_ACCEPT_BUTTON): {"+ sVariables[ 0 ] +"} na: {"+ c +"}");
                      }
                    }
                  }
                }
              }
            }
            // nie sprawdzamy innych atrybutów
            break;
          }
        }
      }
    }
  }

  /**
   * Stores the map on the activity and then on its process without completing anything. Only the
   * two writes are timed.
   */
  private void executeSave( final SharkTransaction sharkTransaction,
                            final WfActivity wfActivity,
                            final WfProcess wfProcess,
                            final Map<String, Object> processContextMap ) throws BaseException,
                                                                                 InvalidData,
                                                                                 UpdateNotAllowed
  {
    Date activitySaveStartDate = new Date();

    // Both calls receive the same map instance.
    wfActivity.set_process_context( sharkTransaction, processContextMap );

    wfProcess.set_process_context( sharkTransaction, processContextMap );

    Date activitySaveEndDate = new Date();

    LOG.info( "Zapisanie zadania: {"+ activityId +"} trwało[ms]: " + ( activitySaveEndDate.getTime() - activitySaveStartDate.getTime() ) );
  }

  /**
   * Applies the form entries in order, with each entry's type field naming the handling.
   * VariableToProcess_UPDATE and _HIDDEN set a variable from the value. VARIABLE_SET takes the
   * value from the form or from the stored variable set. SET_DEFAULT reads var=value from the name
   * field. CHECK_ACCEPTATION reads a properties block from the name field. Other types are
   * ignored.
   */
  private void fillProcessContext( final SharkTransaction sharkTransaction,
                                   final WfActivity wfActivity,
                                   final Map<String, Object> processContextMap ) throws HibernateException, BaseException, UnsupportedEncodingException, IOException

  {
	// The workflow process definition is looked up once, so that null checkbox values can consult
	// each variable's SUBTYPE.
	org.enhydra.shark.xpdl.elements.Package pack = 
		SharkFunctions.getPackageManager().getPackageByWfProcess
		(sharkTransaction, wfActivity.container( sharkTransaction ));
	WorkflowProcess wp = pack.getWorkflowProcess
		(SharkFunctions.getProcessDefId( sharkTransaction, processId) );

    for ( int i = 0 ; i < variableListForm.length ; i++ )
    {
      String sWorkflowVariableId = variableListForm[i].getVarName();
      String sWorkflowVariableValue = variableListForm[i].getVarValue();
      String sActivityExtendedAttributeName = variableListForm[i].getVarType();

      LOG.debug("Identyfikator zmiennej procesu: {"+ sWorkflowVariableId +"}, wartość: {"+ sWorkflowVariableValue +"}, nazwa atrybutu rozszerzonego zadania: {"+ sActivityExtendedAttributeName +"}");

      if ( null == sWorkflowVariableId )
      {
        // Entries after the first null name are never processed, so a null name works as a
        // terminator.
        LOG.debug("Koniec przetwarzania na elemencie: "+ i );
        break;
      }
      // A null form value for a variable whose SUBTYPE is CHECKBOX becomes the empty string. For
      // any other variable it stays null and is passed on as null.
      if ( null == sWorkflowVariableValue )
      {
		DataField dataField = wp.getDataField( sWorkflowVariableId );
		ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
		if( extAttrs != null )
		{
		  ExtendedAttribute subtypeAttr = 
			  extAttrs.getFirstExtendedAttributeForName("SUBTYPE");
		  if( subtypeAttr != null )
		  {
			String subType = subtypeAttr.getVValue();
			if( subType != null && 
					subType.compareToIgnoreCase("CHECKBOX") == 0)
			{
			  //jesli null z formularza i typ zmiennej to CHECKBOX to wartosc
			  //przypisująca do atrybutu shark to pusty ciąg
		      sWorkflowVariableValue = "";	
			}
		  }
		}
      }
      // UPDATE and HIDDEN entries are handled alike: the value, padded when needed, replaces the
      // variable. Type names are compared ignoring case.
      if ( 0 == sActivityExtendedAttributeName.compareToIgnoreCase( "VariableToProcess_UPDATE" )
           || 0 == sActivityExtendedAttributeName.compareToIgnoreCase( "VariableToProcess_HIDDEN" ) )
      {
        // Dla Oracle ciągi krótsze niż 4000 znaków, ale dłuższe niż 4000 bajtów
        // w UTF8, są dopełniane spacjami.
        if ( NativeDatabase.getImplementation() instanceof Oracle10g )
        {
           // Pads a value whose UTF-8 encoding is over 4000 bytes but whose length is under 4000
           // characters, adding spaces up to 4002 characters. For example, 2500 two-byte
           // characters (5000 bytes) gain 1502 spaces. Afterwards both the byte length and the
           // character length exceed 4000.
           if(   sWorkflowVariableValue != null 
              && sWorkflowVariableValue.getBytes("UTF8").length > 4000 
              && sWorkflowVariableValue.length() < 4000 ) 
           {
             LOG.warn( "Different string length for UTF:"+sWorkflowVariableValue.getBytes("UTF8").length+"common string:"+sWorkflowVariableValue.length() );
             StringBuilder sbTest = new StringBuilder( sWorkflowVariableValue );
             for(int n=sWorkflowVariableValue.length();n<4002;n++)
             {
               sbTest.append( " "  );
             }
             sWorkflowVariableValue = sbTest.toString();
             LOG.warn( "After repair - length for UTF:"+sWorkflowVariableValue.getBytes( "UTF8" ).length+"common string:"+sWorkflowVariableValue.length() );
           }
        }
        // ParseUtils.SetObjectValue builds the new value from the variable's current value and the
        // form text, and the result replaces the variable in the map.
        Object c = ParseUtils.SetObjectValue( processContextMap.get(sWorkflowVariableId ), 
                                              sWorkflowVariableValue);
        processContextMap.put( sWorkflowVariableId,
                               c );
        LOG.debug("Ustaw wartość zmiennej: {"+ sWorkflowVariableId +"} na: {"+ c +"}");
      }
      else if ( 0 == sActivityExtendedAttributeName.compareToIgnoreCase( "VARIABLE_SET" ) )
      {
        Object c = null;
        // Local entries carry their value in the form. A DATE subtype is converted with
        // CustomUtils.convertDateToSystem; anything else is stored as the raw string.
        if( variableListForm[i].isLocal() )
        {
          if("DATE".equalsIgnoreCase( variableListForm[i].getVarSubType() ))
          {
            CustomUtils customUtils = new CustomUtils();
            c = customUtils.convertDateToSystem(sWorkflowVariableValue );
          }
          else
          {
            c = sWorkflowVariableValue;  
          }
        }
        else
        {
          // Non-local entries ignore the form value and read the stored variable-set row keyed by
          // process, activity and variable name; if there is no row, the value is null. Accept and
          // save delete these rows after applying them.
          VariableSetPrimaryKey variableSetPrimaryKey = new VariableSetPrimaryKey(processId,
                                                                                      activityId,
                                                                                      sWorkflowVariableId );
          VariableSetTable variableSetTable = VariableSetManager.getVariableSetValue(variableSetPrimaryKey );
          
          if ( null != variableSetTable )
          {
            c = variableSetTable.getSVariableValue();
          }
          sWorkflowVariableValue = ( String )c;
          // The stored value is treated as a String and gets the same padding as above. Only on
          // Oracle10g does the possibly padded string replace c, and a null value skips the check.
          if ( NativeDatabase.getImplementation() instanceof Oracle10g )
          {
           if(   sWorkflowVariableValue != null 
              && sWorkflowVariableValue.getBytes("UTF8").length > 4000 
              && sWorkflowVariableValue.length() < 4000 ) 
           {
             LOG.warn( "Different string length for UTF:"+sWorkflowVariableValue.getBytes("UTF8").length+"common string:"+sWorkflowVariableValue.length() );
             StringBuilder sbTest = new StringBuilder( sWorkflowVariableValue );
             for(int n=sWorkflowVariableValue.length();n<4002;n++)
             {
               sbTest.append( " "  );
             }
             sWorkflowVariableValue = sbTest.toString();
             LOG.warn( "After repair - length for UTF:"+sWorkflowVariableValue.getBytes( "UTF8" ).length+"common string:"+sWorkflowVariableValue.length() );
           }
           c = sWorkflowVariableValue;
          }
        }
        processContextMap.put( sWorkflowVariableId,
                               c );
        LOG.debug("Ustaw wartość zmiennej: {"+ sWorkflowVariableId +"} na: {"+ c +"}");
      }
      else if ( 0 == sActivityExtendedAttributeName.compareToIgnoreCase( "SET_DEFAULT" ) )
      {
        // For SET_DEFAULT the name field holds var=value, and the form value is unused. Splitting
        // with limit 2 keeps any later = inside the value, so x=a=b gives the value a=b.
        String[] sTemp = sWorkflowVariableId.split( "=",
                                                    2 );
        if ( 2 == sTemp.length )
        {
          String sVar = sTemp[ 0 ];
          String sValue = sTemp[ 1 ];
          
          Object c = null;

          // Tokens here ignore case, so <username> and <USERNAME> are both recognised.
          if ( 0 == sValue.compareToIgnoreCase( "<INITIATOR>" )
               || 0 == sValue.compareToIgnoreCase( "<USERNAME>" )
               || 0 == sValue.compareToIgnoreCase( "username" ) )
          {
            c = userName;
          }
          else if ( 0 == sValue.compareToIgnoreCase( "<INITIATORFULLNAME>" ) )
          {
            c = CoreTools.GetRealUserName( userName );
          }
          else if ( 0 == sValue.compareToIgnoreCase( "<CURRENTDATE>" ) )
          {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat( DateConstants.DATE_FORMAT );
            c = simpleDateFormat.format( new Date() );
          }
          else if ( 0 == sValue.compareToIgnoreCase( "<CURRENTTIME>" ) )
          {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat( DateConstants.DATE_TIME_SHORT_FORMAT );
            c = simpleDateFormat.format( new Date() );
          }
          else
          {
            // Najpierw szukamy wartości w kontekście zadania.
            Map<String, Object> prevActivityContextMap = wfActivity.process_context( sharkTransaction );
            // A value that names a variable in the activity's own context is copied from there;
            // for example, x=prevVar copies prevVar as the activity sees it. Otherwise
            // ParseUtils.SetObjectValue builds the value from the text and x's current value in
            // the map.
            if ( prevActivityContextMap.containsKey( sValue ) )
            {
              c = prevActivityContextMap.get( sValue );
            }
            else
            {
              c = ParseUtils.SetObjectValue( processContextMap.get( sVar ),
                                             sValue );
            }
          }
          processContextMap.put( sVar,
                                 c );
          LOG.debug("Ustaw wartość zmiennej: {"+ sVar +"} na: {"+ c +"}");
        }
        else
        {
          // A name field without = is logged as a syntax warning and skipped, without failing the
          // acceptance.
          LOG.warn("Błąd składni SET_DEFAULT dla zadania: {"+ activityId +"}. Powinno być: <Nazwa zmiennej>=<Wartość>");
        }
      }
      else if ( 0 == sActivityExtendedAttributeName.compareToIgnoreCase( "CHECK_ACCEPTATION" ) )
      {
        // For CHECK_ACCEPTATION the name field holds a properties block with acceptVar, checkVar,
        // setVar and an optional actionName, and it must have at least three lines. setVar has the
        // form dest:allValue?pendingValue.
        LOG.debug("Sprawdzamy czy są wszystkie akceptacje tego kroku ale tylko dla tej akcji ktora jest zdefiniowana dla CHECK_ACCEPTATION");
        String[] sLines = sWorkflowVariableId.split( "\r\n|[\n\r\u2028\u2029\u0085\f]" );
        Properties props = new Properties();
        props.load( new ByteArrayInputStream( sWorkflowVariableId.getBytes( "UTF-8" ) ) );
        if( sLines.length >= 3 )
        {
		  String sActionName = props.getProperty("actionName");
	      // A block without actionName applies to every button. Otherwise it applies only when
	      // actionName equals the manager's action name exactly, case included, and never when the
	      // manager has none.
	      if( sActionName == null || 
	    	 (sActionName != null && getActionName() != null && 
	    	  sActionName.compareTo(getActionName()) == 0 ) )
	      {
	    	String sAcceptVar = props.getProperty( "acceptVar" );
        String sCheckVar = props.getProperty( "checkVar" );
        String sSetVarDef = props.getProperty( "setVar" );
        // For setVar=decision:approved?pending, sDestVar is decision and sValues holds approved
        // and pending.
        String[] sDestVars = sSetVarDef.split( ":" );
        String sDestVar = sDestVars[ 0 ];
        String[] sValues = sDestVars[ 1 ].split( "[?]" );
        // acceptVar holds the semicolon-separated ids of the users who have accepted so far; an
        // absent value counts as empty.
        Object c = processContextMap.get( sAcceptVar );
        String sAcceptValue = "";
        if( c != null )
        {
          sAcceptValue = c.toString();
        }
        boolean bTestRet = true;
		    
		    ActivityService activityService = ServiceFactory.getActivityService();
        // When the activity has a delegation record for this user, that record's user id replaces
        // the current user, both in the lookup and in the appended entry.
        DelegatedActivity delegatedActivity = activityService.getActivityDelegation(activityId,userName);
        String sProperUserName = userName;
        if(delegatedActivity != null)
        {
          sProperUserName = delegatedActivity.getUserId();
          LOG.debug("Task is doing in delegation for:"+sProperUserName);
        }
        
        LOG.debug("AcceptValue:"+sAcceptValue);
        LOG.debug("CheckVarValue:"+sCheckVar);
        
		    // Presence is a substring test on the whole list. A new id is appended after a
		    // semicolon unless the list is empty, so list u1 with user u2 becomes u1;u2.
		    int iPos = sAcceptValue.indexOf( sProperUserName ); 
		    // czyli nie ma jeszcze takiego pracownika na liscie akceptacji tego
		    // kroku
		    if( iPos == -1 )
		    {
		      if( sAcceptValue != null && sAcceptValue.compareToIgnoreCase( "" ) != 0 )
		      {
		        sAcceptValue += ";"; 
		      }  
		      
		      activityService = ServiceFactory.getActivityService();
	        delegatedActivity = activityService.getActivityDelegation(activityId,userName);
	        if(delegatedActivity != null)
	        {
	          String trueUser =  delegatedActivity.getUserId();
	          sAcceptValue += trueUser;
	        }
	        else
	        {
	          sAcceptValue += userName;
	        }
          
		      c = sAcceptValue; 
		      processContextMap.put( sAcceptVar,
		                             c );
		      LOG.debug("Ustaw wartość zmiennej: {"+ sAcceptVar +"} na: {"+ c +"}");
		    }  
		    // sprawdzam czy już były wszystkie akceptacje wymaganych pracowników
		    // dla tego kroku (zadania)
        Object checkVarObj = processContextMap.get( sCheckVar );
        String sCheckVarValues = "";
        if( checkVarObj != null )
        {
          sCheckVarValues = checkVarObj.toString();
        }
        // checkVar lists the required users, separated by semicolons. An entry of three
        // space-separated words becomes the first letter of the second word plus the third word,
        // in lower case, so x Yy Zz becomes yzz. Other entries are used as written.
        String[] sCheckVarValue = sCheckVarValues.split( ";" );
		    
        for( int p = 0; p < sCheckVarValue.length; p++ )
        {
          String[] asVar = sCheckVarValue[ p ].split( " " );
          String sVar = sCheckVarValue[ p ];
          if( asVar.length == 3 )
          {
            sVar = asVar[ 1 ].substring( 0, 1 ) + asVar[ 2 ];
            sVar =  sVar.toLowerCase();
          }
          // Each required entry must occur somewhere in the accepted list, and the first miss ends
          // the scan. An empty or absent checkVar splits into one empty string, which indexOf
          // always finds, so the round counts as fully accepted.
          iPos = sAcceptValue.indexOf( sVar ); 
          if( iPos == -1 )
          {
            bTestRet =  false; 
            break;
          }  
        } 
	      
	      // jeżeli wszyscy zaakceptowali
	      Object destVarObj = processContextMap.get( sDestVar );
	      // When everyone has accepted, the accepted list is reset to empty for the next round and
	      // the destination gets the first value. Otherwise the destination gets the second value
	      // and the list keeps growing.
	      if( bTestRet )
		    { 
		      
		      // to czyści zmienną sprawdzającą
		      c = "";
		      processContextMap.put( sAcceptVar,
		                             c );
		      LOG.debug("Ustaw wartość zmiennej: {"+ sAcceptVar +"} na: {"+ c +"}");
	  
		      // i ustawia zmienną docelową na pierwszą wartość
	        destVarObj = sValues[ 0 ];     
		    }
	      // jezeli nie wszyscy zaakceptowali
		    else
		    {
		      destVarObj = sValues[ 1 ];  
		    }  
		    processContextMap.put( sDestVar,
                               destVarObj );
		    LOG.debug("Ustaw wartość zmiennej: {"+ sDestVar +"} na: {"+ destVarObj +"}");
	      }
        }
      }
    }
  }

  /**
   * Resolves the activity the user may act on, under an admin session that is always disconnected
   * on exit. It returns null when the activity is not open. Without an assignment it fails with
   * NotAssigned unless administratorMode is set. With an unaccepted assignment it fails unless
   * ignoreOwnership or administratorMode is set, in which case it accepts the assignment for the
   * user.
   */
  private WfActivity getWfActivity( final SharkTransaction sharkTransaction,
                                    final AdminInterface adminInterface ) throws BaseException,
                                                                                 ConnectFailed,
                                                                                 NotConnected,
                                                                                 NotAssigned,
                                                                                 CannotAcceptSuspended
  {
    ExecutionAdministration executionAdministration = null;

    try
    {
      executionAdministration = adminInterface.getExecutionAdministration();

      executionAdministration.connect( sharkTransaction, sharkAdminUserName, sharkAdminPassword, "KlientTestowy", null );

      WfAssignment wfAssignment = null;
      try
      {
        WfActivity wfActivity = executionAdministration.getActivity( sharkTransaction, processId, activityId );
        String sActivityState = wfActivity.state( sharkTransaction );

        if ( null == sActivityState
             || false == sActivityState.startsWith( "open" ) )
        {
          return null;
        }

        wfAssignment = executionAdministration.getAssignment( sharkTransaction, processId, activityId, userName );
      }
      catch ( BaseException be )
      {
        // Only a BaseException whose cause's cause is a NullPointerException is tolerated. It
        // leaves wfAssignment null, so the no-assignment rules below apply. Any other
        // BaseException propagates.
        if ( null == be.getCause()
             || false == ( be.getCause().getCause() instanceof NullPointerException ) )
        {
          throw be;
        }
        // NullPointerException z wnętrza silnika Shark jest tylko logowany.
        LOG.warn( "Błąd NullPointerException może być spowodowany wewnętrznym błędem silnika Shark: "+ be.getMessage() );
      }
      if ( null == wfAssignment )
      {
        if ( false == administratorMode )
        {
          throw new NotAssigned( "Użytkownik: "+ userName +" nie jest przypisany do zadania: "+ activityId );
        }
        LOG.info("Operacje na zadaniu: "+ activityId +" w trybie administracyjnym.");
        // Administrator mode fetches the activity again directly, with no assignment involved.
        return executionAdministration.getActivity( sharkTransaction, processId, activityId );
      }
      else
      {
        if ( false == wfAssignment.get_accepted_status( sharkTransaction ) )
        {
          if ( false == ignoreOwnership
               && false == administratorMode )
          {
            throw new BaseException( "Użytkownik: "+ userName +" nie jest właścicielem zadania: "+ activityId );
          }
          LOG.info("Przypisuję zadanie: "+ activityId +" użytkownikowi: "+ userName);
          // The take-over happens in the given transaction, before the activity is returned.
          wfAssignment.set_accepted_status( sharkTransaction, true );
          return wfAssignment.activity( sharkTransaction );
        }
        return wfAssignment.activity( sharkTransaction );
      }
    }
    finally
    {
      try
      {
        // Runs even after the early return or an exception. Disconnect failures are only logged,
        // so they never mask the result.
        executionAdministration.disconnect( sharkTransaction );
      }
      catch ( BaseException be )
      {
        // Logowanie.
        LOG.error( be.getMessage(),
                   be );
      }
      catch ( NotConnected nc )
      {
        // Logowanie.
        LOG.error( nc.getMessage(),
                   nc );
      }
    }
  }

  private void logInitialization( final String processId,
                                  final String activityId )
  {
    LOG.info("Inicjacja menadżera zadania: "+ activityId +", z procesu: "+ processId);
  }

  /**
   * Only the first call on this manager records PROCESSING. compareAndSet checks and sets the flag
   * in one atomic step, so concurrent callers cannot both write. The flag stays set even when the
   * write fails and the HibernateException is rethrown, so a retry on the same instance writes
   * nothing.
   */
  private void setStatusProcessing( Date acceptanceStartDate ) throws HibernateException
  {
    if ( true == processing.compareAndSet( false,
                                           true ) )
    {
      try
      {
        ActivityStatusManagerExtended.addActivityStatus( processId,
                                                 activityId,
                                                 userName,
                                                 acceptanceStartDate,
                                                 ActivityStatusType.PROCESSING,
                                                 null, null, null );
      }
      catch ( HibernateException e )
      {
        // Logowanie.
        LOG.error( e.getMessage(),
                   e );
        throw e;
      }
    }
  }

  /**
   * Rejects a null actionName when any ACTION_ACCEPT_BUTTON attribute exists, matched ignoring
   * case. With a non-null name, or with no such attribute, the check passes.
   */
  private void verifyAcceptButtonAction( final String[][] extAttrNameValuePairs ) throws IllegalArgumentException
  {
    if ( null == actionName )
    {
      for ( String[] extAttrNameValue : extAttrNameValuePairs )
      {
        if ( 0 == extAttrNameValue[ 0 ].compareToIgnoreCase( ACTIVITY_EXT_ATTR_NAME_ACTION_BUTTON ) )
        {
          throw new IllegalArgumentException( "Zadanie: {"+ activityId +"} w procesie: {"+ processId +"} ma zdefiniowane przyciski do akceptacji ale nie ustawiono nazwy akcji." );
        }
      }
    }
  }

  private void verifyActivityStatus( final SharkTransaction sharkTransaction,
                                     final WfActivity wfActivity ) throws BaseException,
                                                                           InvalidState,
                                                                           TransitionNotAllowed
  {
    // Any other state, for example open.not_running.not_started, is changed to open.running before
    // the activity is completed.
    if ( 0 != "open.running".compareTo( wfActivity.state( sharkTransaction ) ) )
    {
      LOG.warn("Zadanie: {"+ activityId +"} ma niewłaściwy status, ustawiam na: STATE_OPEN_RUNNING");
      wfActivity.change_state( sharkTransaction, "open.running" );
    }
  }

  /**
   * Only null is rejected. An empty array passes and leaves the context untouched.
   */
  private void verifyFormVariables( final VariableListForm[] variableListForm ) throws NullPointerException,
                                                                                       IllegalArgumentException
  {
    if ( null == variableListForm )
    {
      throw new NullPointerException( "Brak tablicy zmiennych z formularza akceptacji." );
    }
  }

  /**
   * Uruchamia handlery dla zdarzenia CHANGE_PROCESS_DATA.
   * @param sharkTrans
   */
  @SuppressWarnings("unchecked")
  private void fireEvents(WfActivityTransaction sharkTrans)
  {
    try
    {
    	// Handlers apply only to documents attached to this activity. These are paired, by
    	// document class, with the actions configured for the process definition and the
    	// CHANGE_PROCESS_DATA event.
    	DocumentFinder documentFinder = (DocumentFinder) SpringContext.getBean( "sharkDocumentFinder" );
		List<WfDocument> docs = documentFinder.getDocumentsFromActivity( processId, activityId, new String[]{} );	
        
      	List<DocumentClassAction> atList = new ArrayList<DocumentClassAction>();
        String procDefId = SharkFunctions.getProcessDefId( sharkTrans, processId );
      	DocumentClassActionFinder dcaf = FinderFactory.getDocumentClassActionFinder();
      	atList.addAll(dcaf.findDocumentClassActionByProcessDefId( procDefId, DocumentEventTypes.CHANGE_PROCESS_DATA )); 
      	
      	
        // Errors are caught per action, so one failing handler or unsupported type does not stop
        // the rest. The outer catch keeps lookup failures from reaching the caller, so event
        // handling never fails an accept or save.
        for ( DocumentClassAction action : atList )
        {
          try
          {
            DocumentEventHandler deh = null;
            // inicjacja poprawnego handlera
            switch ( action.getHandlerType() )
            {
              case REWRITE_IDX_FROM_PROCESS_TO_DOC:      		  
                deh = (DocumentEventHandler) new RewriteIdxFromActivityToDoc( activityId, processId, action );
                break;
              case RUN_SCRIPT:
                try
                {
                  PlusClassLoader loader = new PlusClassLoader();
                  // Loads the class named in the action value and builds it through its public
                  // constructor that takes one String, passing the empty string. A load or
                  // construction error skips only this action.
                  Class<DocumentEventHandler> runScriptClass = (Class<DocumentEventHandler>) loader.forName( action.getValue() );
                  Constructor<DocumentEventHandler> runScriptCnst = runScriptClass.getConstructor( String.class );
                  deh = runScriptCnst.newInstance( "" );
                }
                catch ( Exception e )
                {
                  LOG.error( "Wystąpił błąd, skrypt nie zostanie wykonany", e );
                  continue;
                }
                break;
              default:
                // An unknown handler type throws, and the per-action catch logs it before moving
                // on.
                throw new Exception( "Nieobsługiwany typ handlera dla danego eventu!!" );
            }
            // uruchomienie handlera
            for ( WfDocument doc : docs )
            {
              // A handler runs once for each document whose class id equals the action's document
              // class id; with no matching documents it never runs.
              Long lActionDocClassId = action.getDocumentClass().getId();
              if ( doc.getDocumentClassId().equals( lActionDocClassId ) )
              {
                DocumentData dd = new DocumentData( doc );
                deh.handleEvent( sharkTrans, new DocumentEvent( dd,
                                                                DocumentEventTypes.CHANGE_PROCESS_DATA ) );
              }
            }
          }
          catch ( Exception e )
          {
            LOG.error( e );
          }
        }
      
    }
    catch ( Exception e )
    {
      LOG.error( "Błąd podczas wykonywania akcji", e );
    }
  }

  /**
   * Checks activity, process, admin user, admin password and user, in that order, so the first
   * missing one names the error. actionName is not checked because it may be null.
   */
  private void verifyParameters( final String processId,
                                 final String activityId,
                                 final String sharkAdminUserName,
                                 final String sharkAdminPassword,
                                 final String userName ) throws NullPointerException
  {
    if ( null == activityId )
    {
      throw new NullPointerException( "Brak identyfikatora zadania." );
    }
    if ( null == processId )
    {
      throw new NullPointerException( "Brak identyfikatora procesu." );
    }
    if ( null == sharkAdminUserName )
    {
      throw new NullPointerException( "Brak nazwy użytkownika administratora silnika Shark." );
    }
    if ( null == sharkAdminPassword )
    {
      throw new NullPointerException( "Brak hasła użytkownika administratora silnika Shark." );
    }
    if ( null == userName )
    {
      throw new NullPointerException( "Brak nazwy użytkownika, który będzie wykonywał operacje na zadaniu." );
    }
  }

  /**
   * Uzupełnia kontekst według wskazań akcji zawartych w atrybutach
   * rozszerzonych.
   * @param sharkTransaction
   * @param wfActivity
   * @param processContextMap
   * @throws HibernateException
   * @throws BaseException
   * @throws UnsupportedEncodingException
   * @throws IOException
   */
  private void fillProcessContextForManyAcceptation( final SharkTransaction sharkTransaction,
                                   final WfActivity wfActivity,
                                   final Map<String, Object> processContextMap ) throws HibernateException, BaseException, UnsupportedEncodingException, IOException

  {
	// Reads the activity's extended attributes again in this transaction and applies every
	// CHECK_ACCEPTATION attribute, whose value is the properties block; other attribute names are
	// ignored. The accepted-list, check and destination steps match the form-entry handling in
	// fillProcessContext.
	AdminInterface adminInterface = Shark.getInstance().getAdminInterface();
	String[][] extAttrNameValuePairs = adminInterface.getAdminMisc().getActivitiesExtendedAttributeNameValuePairs( sharkTransaction,
			 processId, activityId );
	for ( String[] extAttrNameValue : extAttrNameValuePairs )
	{
	  String sActivityExtendedAttributeName = extAttrNameValue[ 0 ];	
	  String sWorkflowVariableId = extAttrNameValue[ 1 ];
      if ( 0 == sActivityExtendedAttributeName.compareToIgnoreCase( "CHECK_ACCEPTATION" ) )
      {
        LOG.debug("Sprawdzamy czy s\u0105 wszystkie akceptacje tego kroku ale tylko dla tej akcji ktora jest zdefiniowana dla CHECK_ACCEPTATION");
        String[] sLines = sWorkflowVariableId.split( "\r\n|[\n\r\u2028\u2029\u0085\f]" );
        Properties props = new Properties();
        props.load( new ByteArrayInputStream( sWorkflowVariableId.getBytes( "UTF-8" ) ) );
        if( sLines.length >= 3 )
        {
		  String sActionName = props.getProperty("actionName");
	      if( sActionName == null || 
	    	 (sActionName != null && getActionName() != null && 
	    	  sActionName.compareTo(getActionName()) == 0 ) )
	      {
	    	String sAcceptVar = props.getProperty( "acceptVar" );
        String sCheckVar = props.getProperty( "checkVar" );
        String sSetVarDef = props.getProperty( "setVar" );
        String[] sDestVars = sSetVarDef.split( ":" );
        String sDestVar = sDestVars[ 0 ];
        String[] sValues = sDestVars[ 1 ].split( "[?]" );
        Object c = processContextMap.get( sAcceptVar );
        String sAcceptValue = "";
        if( c != null )
        {
          sAcceptValue = c.toString();
        }
        boolean bTestRet = true;
		    
		    // As in fillProcessContext, when the activity has a delegation record for this user,
		    // that record's user id stands in for the current user.
		    ActivityService activityService = ServiceFactory.getActivityService();
        DelegatedActivity delegatedActivity = activityService.getActivityDelegation(activityId,userName);
        String sProperUserName = userName;
        if(delegatedActivity != null)
        {
          sProperUserName = delegatedActivity.getUserId();
          LOG.debug("Task is doing in delegation for:"+sProperUserName);
        }
        
        LOG.debug("AcceptValue:"+sAcceptValue);
        LOG.debug("CheckVarValue:"+sCheckVar);
        
		    int iPos = sAcceptValue.indexOf( sProperUserName ); 
		    // czyli nie ma jeszcze takiego pracownika na liscie akceptacji tego
		    // kroku
		    if( iPos == -1 )
		    {
		      if( sAcceptValue != null && sAcceptValue.compareToIgnoreCase( "" ) != 0 )
		      {
		        sAcceptValue += ";"; 
		      }  
		      
		      activityService = ServiceFactory.getActivityService();
	        delegatedActivity = activityService.getActivityDelegation(activityId,userName);
	        if(delegatedActivity != null)
	        {
	          String trueUser =  delegatedActivity.getUserId();
	          sAcceptValue += trueUser;
	        }
	        else
	        {
	          sAcceptValue += userName;
	        }
          
		      c = sAcceptValue; 
		      processContextMap.put( sAcceptVar,
		                             c );
		      LOG.debug("Ustaw wartość zmiennej: {"+ sAcceptVar +"} na: {"+ c +"}");
		    }  
		    // sprawdzam czy już były wszystkie akceptacje wymaganych pracowników
		    // dla tego kroku (zadania)
        Object checkVarObj = processContextMap.get( sCheckVar );
        String sCheckVarValues = "";
        if( checkVarObj != null )
        {
          sCheckVarValues = checkVarObj.toString();
        }
        // An absent checkVar gives one empty entry, found at index 0, so the round counts as
        // complete and the destination takes the first value.
        String[] sCheckVarValue = sCheckVarValues.split( ";" );
		    
        for( int p = 0; p < sCheckVarValue.length; p++ )
        {
          String[] asVar = sCheckVarValue[ p ].split( " " );
          String sVar = sCheckVarValue[ p ];
          if( asVar.length == 3 )
          {
            sVar = asVar[ 1 ].substring( 0, 1 ) + asVar[ 2 ];
            sVar =  sVar.toLowerCase();
          }
          iPos = sAcceptValue.indexOf( sVar ); 
          if( iPos == -1 )
          {
            bTestRet =  false; 
            break;
          }  
        } 
	      
	      // jeżeli wszyscy zaakceptowali
	      Object destVarObj = processContextMap.get( sDestVar );
	      if( bTestRet )
		    { 
		      
		      // to czyści zmienną sprawdzającą
		      c = "";
		      processContextMap.put( sAcceptVar,
		                             c );
		      LOG.debug("Ustaw wartość zmiennej: {"+ sAcceptVar +"} na: {"+ c +"}");
	  
		      // i ustawia zmienną docelową na pierwszą wartość
	        destVarObj = sValues[ 0 ];     
		    }
	      // jezeli nie wszyscy zaakceptowali
		    else
		    {
		      destVarObj = sValues[ 1 ];  
		    }  
		    processContextMap.put( sDestVar,
                               destVarObj );
		    LOG.debug("Ustaw wartość zmiennej: {"+ sDestVar +"} na: {"+ destVarObj +"}");
	      }
        }
      }
    }
  }
  
  /**
   * Returns true only when the user has an engine resource, the engine reports a next activity for
   * the user after this one, and this activity defines NEXT_ACTIVITY; any missing piece gives
   * false. A true result suppresses the activity-delivered notification. It opens its own admin
   * session on the given transaction and disconnects it in finally.
   */
  private boolean verifyActivityDeliveredNofifDeactivation( final WfActivityTransaction sharkTransaction, final AdminInterface adminInterface ) throws BaseException, NotConnected, ConnectFailed, InvalidQuery
  {
    boolean bRet = false;
    
    ExecutionAdministration executionAdministration = null;

    try
    {
      executionAdministration = adminInterface.getExecutionAdministration();

      executionAdministration.connect( sharkTransaction, sharkAdminUserName, sharkAdminPassword, "KlientTestowy", null );

      WfResource wfResource = null;
      try
      {
    	// Lookup errors are rethrown unchanged; the finally block still disconnects the session.
    	wfResource = executionAdministration.getResource( sharkTransaction, userName );
      }
      catch ( BaseException be )
      {
        throw be;
      }
      catch ( NotConnected nce )
      {
        throw nce;
      }
      if ( null == wfResource )
      {
        // Przyjmujemy że nie ma deaktywacji accept all activity delivered
    	bRet = false;
      }
      else
      {
    	WfActivity nextWfActivity = SharkFunctions.getNextWfActivityForUser( sharkTransaction,
    			                                                                 wfResource,
    			                                                                 processId,
    			                                                                 activityId, null );
        if( nextWfActivity == null )
        {
          // brak następnego zadania dla użytkownika
          bRet = false;
        }
        else
        {
          Activity activity = SharkFunctions.getActivityDefinition( sharkTransaction,
				                                                    processId,
				                                                    activityId );
	      ExtendedAttributes extendedAttributes = activity.getExtendedAttributes();
	      ExtendedAttribute nextActivityEa = extendedAttributes.getFirstExtendedAttributeForName( ACTIVITY_EXT_ATTR_NAME_NEXT_ACTIVITY );
	      if( nextActivityEa == null )
	      {
	        // brak atrybutu NEXT_ACTIVITY
	        bRet = false;
	      }  
	      else
	      {
	        // aktywne przejście
	        bRet = true;  
	      }
        }
      }
    }
    finally
    {
      try
      {
        if ( null != executionAdministration )
        {
          executionAdministration.disconnect( sharkTransaction );
        }
      }
      catch ( BaseException be )
      {
        // Logowanie.
        LOG.error( be.getMessage(),
                   be );
      }
      catch ( NotConnected nc )
      {
        // Logowanie.
        LOG.error( nc.getMessage(),
                   nc );
      }
    }
    return bRet;
  }  
  
  public I18Nxpdl getXpdl() {
    return xpdl;
  }

  /**
   * Must be called before acceptActivitySequentially for the notification resolvers to receive it;
   * it is read only there.
   */
  public void setXpdl( I18Nxpdl xpdl )
  {
    this.xpdl = xpdl;
  }    
}
