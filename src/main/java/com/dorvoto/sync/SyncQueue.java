package com.dorvoto.sync;

import android.text.format.DateUtils;

import com.dorvoto.sync.calls.SyncCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

/**
 * Single worker thread that runs one SyncCall at a time from readyList; other threads only submit
 * calls or QueueRunners. All shared lists and running are guarded by this object's monitor, which
 * is also the one the loop waits on.
 */
public class SyncQueue extends Thread {
  /** the timer to wake up if not yet sync ready */
  private Timer wakeUpTimer;

  /**
   * the list of SyncCalls ready for submission
   */
  private List<SyncCall> readyList = new ArrayList<SyncCall>();

  /**
   * the list of SyncCalls if they have already been synced
   */
  private List<SyncCall> syncedList = new ArrayList<SyncCall>();

  private List<QueueRunner> queueRunners = new ArrayList<QueueRunner>();

  /** the SyncCall currently running */
  private SyncCall running;

  private SyncService syncService;

  public static final long NOTHING_SCHEDULED = Long.MAX_VALUE;

  public SyncQueue(SyncService syncService) {
    this.syncService = syncService;
    // The thread is started only when a service is given, because run() reports every call to
    // syncService; with null the queue holds calls but never runs them.
    if (syncService != null) {
      this.start();
    }
  }

  /**
   * Provides a convenient way to add a {@link QueueRunner} for
   * execution on this {@link SyncQueue} in a synchronous manner. This
   * method causes the running thread to block and wait for the result of
   * the {@link QueueRunner} execution.
   *
   * @param runner the {@link QueueRunner} instance that is to be run on this
   * {@link SyncQueue}.
   * @throws Exception if the submitted {@link QueueRunner} throws an exception in the
   * context of the {@link SyncQueue} execution thread.
   */
  @SneakyThrows
  public void runOnQueueAndWait(QueueRunner runner) {
    // Adding and notifying under the lock wakes the loop, which otherwise waits while queueRunners
    // is empty.
    synchronized (this) {
      queueRunners.add(runner);
      this.notify();
    }
    try {
      // Returns once QueueRunner.run has counted the latch down on the queue thread, so this must
      // not be called from the queue thread itself.
      runner.latch.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw e;
    }
    // An exception caught on the queue thread is rethrown here in the caller's thread;
    // SneakyThrows lets checked ones through undeclared.
    if (runner.e != null) {
      throw runner.e;
    }
  }

  /**
   * returns the running SyncCall, or null if there is none or it has been canceled
   */
  private SyncCall activeRunner() {
    return running == null || running.isCanceled() ? null : running;
  }

  /**
   * Do not call directly, use #submit(SyncCall)
   * Adds the passed SyncCall to the readyList at the position index.
   * It will figure out whether the SyncCall is ready to sync by looking at the
   *  start time.
   *  If not yet ready, it will schedule waking up via the wakeUpTimer
   *
   * @param call
   * @param index
   */
  private synchronized void addToReadyList(SyncCall call, int index) {
    readyList.add(index, call);
    long now = System.currentTimeMillis();
    long delay = call.getStartTime() - now;
    // A start time already passed (for example -1) wakes the loop at once; a future or equal one
    // is left to the wake-up timer.
    if (delay < 0) {
      this.notify();
    } else {
      scheduleWakeUp();
    }
  }

  private synchronized void clearRunner() {
    // Finished calls are kept so the unit totals still count them for progress; once nothing is
    // left in readyList the batch is done and the totals start again from zero.
    syncedList.add(running);
    running = null;
    if (readyList.size() == 0) {
      syncedList.clear();
    }
  }

  /**
   * Evaluates the current state, branches to see if syncCalls are pending, not yet complete
   * or actively being worked on and returns accordingly
   */
  private synchronized boolean hasSyncCalls() {
    // A running call that has completed no longer counts as pending.
    return (size() > 0 || (running != null && !running.isCompleted()));
  }

  /**
   * removes and returns the first SyncCall whose start time has been reached and makes it
   * the running one; if none is ready yet, schedules a wake-up and returns the current runner
   */
  private synchronized SyncCall popRunner() {
    if (readyList.size() > 0) {
      long now = System.currentTimeMillis();
      // Takes the first due call in list order, not the earliest start time.
      for (int i=0; i<readyList.size(); i++) {
        SyncCall call = readyList.get(i);
        if (call.getStartTime() <= now) {
          running = readyList.remove(i);
          return running;
        }
      }
      // Nothing is due yet, so running keeps its value (null after clearRunner) and a timer is
      // armed.
      scheduleWakeUp();
    } else {
      running = null;
    }
    return running;
  }

  private synchronized void scheduleWakeUp() {
    long msToWakeUp = getTimeTillNextSync();
    // Any delay from 0 uses a Timer, capped at one day so the loop re-evaluates; overdue or
    // NOTHING_SCHEDULED wake the loop at once so it re-evaluates.
    if (msToWakeUp >= 0 && msToWakeUp != NOTHING_SCHEDULED) {
      if (wakeUpTimer != null) {
        // Each call replaces the previous Timer, so at most one wake-up is pending.
        wakeUpTimer.cancel();
      }
      wakeUpTimer = new Timer();
      wakeUpTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          wakeUp();
        }
      }, Math.max(0, Math.min(msToWakeUp, DateUtils.DAY_IN_MILLIS)));
    } else {
      wakeUp();
    }
  }

  private synchronized void wakeUp() {
    this.notify();
  }

  /**
   * Only the running call is cancelled, not removed; the loop clears it after its run() returns.
   */
  synchronized void clearAll(boolean cancelRunning) {
    if (cancelRunning) {
      if (running != null) {
        running.onCancel();
      }
    }
    readyList.clear();
    syncedList.clear();
  }

  /**
   * Returns the total of the number of units that have been synced for this queue
   */
  public synchronized int getQueuedUnitsSynced() {
    int units = 0;
    for( SyncCall call : syncedList ) {
      units += call.getUnitsSynced();
    };
    if(running != null) {
      units += running.getUnitsSynced();
    }
    return units;
  }

  /**
   * Returns the total of the number of units that will be synced for this queue
   */
  public synchronized int getQueuedUnitsToSync() {
    int units = 0;
    for( SyncCall call : readyList ) {
      units += call.getUnitsToSync();
    };
    for( SyncCall call : syncedList ) {
      units += call.getUnitsToSync();
    };
    if( running != null ) {
      units += running.getUnitsToSync();
    }
    return units;
  }

  /**
   * If a SyncCall is actively running (not canceled), returns the current time,
   * otherwise returns the start time of the queued item that is soonest;
   * items with a start time of -1 count as the current time.
   *
   *  Returns Long.MAX_VALUE if no Item is scheduled to run.
   */
  public synchronized long getScheduledSyncTime() {
    long now = System.currentTimeMillis();
    if(!hasSyncCalls()) {
      return NOTHING_SCHEDULED;
    }
    SyncCall queueRunningItem = activeRunner();
    if (queueRunningItem != null) {
      return now;
    }
    long firstScheduledTime = NOTHING_SCHEDULED;
    for (SyncCall call : readyList) {
      // A start time of -1 means "as soon as possible" and counts as now.
      if( call.getStartTime() == -1L ) {
        firstScheduledTime = Math.min(firstScheduledTime,now);
      } else {
        firstScheduledTime = Math.min(firstScheduledTime,call.getStartTime());
      }
    }
    return firstScheduledTime;
  }

  /**
   * milliseconds until the next sync is scheduled
   * returns negative if there's one in the past!
   */
  public synchronized long getTimeTillNextSync() {
    if(!hasSyncCalls()) {
      // Guard so an idle queue reports NOTHING_SCHEDULED rather than Long.MAX_VALUE minus now;
      // while a call is running the result is 0 or slightly negative.
      return NOTHING_SCHEDULED;
    }
    return  (getScheduledSyncTime() - System.currentTimeMillis());
  }

  public synchronized boolean hasWritableItems() {
    if (running != null && running.isWriteCall()) {
      return true;
    }
    for (SyncCall call : readyList) {
      if (call.isWriteCall()) {
        return true;
      }
    }
    return false;
  }

  public synchronized boolean indicateToUser() {
    SyncCall running = activeRunner();
    if (running != null && running.getIndicateToUser()) {
      return true;
    }
    for (int i = readyList.size() - 1; i >= 0; i--) {
      SyncCall call = readyList.get(i);
      if (call.getIndicateToUser()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void run() {
    while (true) {
      SyncCall nextRunner;
      List<QueueRunner> qrCopy;

      synchronized(this) {
        // Sleeps only when nothing is due and no runners wait; a wake-up just triggers another
        // pass, and popRunner copes with nothing being ready.
        if ((!hasSyncCalls() || getTimeTillNextSync() > 0)
            && queueRunners.size() == 0) {
          try {
            this.wait(0);
          }catch (Exception e) {
            e.printStackTrace();
          }
        }

        nextRunner = popRunner();
        // A cancelled call coming back out of readyList is restarted before it runs again.
        if (nextRunner != null && nextRunner.isCanceled()) {
          running.onRestart();
        }
        nextRunner = running;

        // Runners are copied and cleared under the lock but run outside it, so submitters are not
        // blocked meanwhile.
        qrCopy = new ArrayList<QueueRunner>(queueRunners);
        queueRunners.clear();
      }

      if (nextRunner != null) {
        syncService.onSyncCallStarted(this, nextRunner);
        // Runs outside the lock so submit and cancel can act on the call while it works.
        nextRunner.run();
        // Cleared before the callbacks so state reports no longer see it as running.
        clearRunner();
        // Cancelled calls get neither service callbacks nor listener notifications.
        if (!nextRunner.isCanceled()) {
          if (nextRunner.failed()) {
            syncService.onSyncCallFailed(this, nextRunner);
          } else {
            syncService.onSyncCallSuccess(this, nextRunner);
          }
          // Copied so a listener may change the call's listener list while being notified.
          ArrayList<SyncCall.SyncCallListener> listeners = new ArrayList<SyncCall.SyncCallListener>(nextRunner.getListeners());
          for (SyncCall.SyncCallListener listener : listeners) {
            listener.onFinished(!nextRunner.failed());
          }
        }
      }

      if (qrCopy.size() > 0) {
        for (QueueRunner eachRunner : qrCopy) {
          eachRunner.run();
        }
      }

      // Re-arms the timer for any delayed call left after this pass.
      scheduleWakeUp();
    }
  }

  /**
   * Returns the size of the queue, not counting the running SyncCall
   */
  public synchronized int size() {
    return readyList.size();
  }

  /**
   * @param syncCall
   *          the SyncCall to submit
   */
  public synchronized void submit(SyncCall syncCall) {
    // Walks readyList from last to first, then the running call as index -1, asking each to
    // coalesce with the new call. A match removes that item and carries the merged call on to
    // earlier items, so the call lands at the lowest matched index, or at the end if none matched.
    // Example: [A,B,C] where B merges with D into B2 gives [A,B2,C].
    syncCall.setSyncService(syncService);
    // check items to see if they should be removed from the queue
    int replaceIndex = readyList.size();
    // index -1 stands for the running item
    int addIndex = running == null ? 0 : -1;
    int i = readyList.size() - 1;

    for ( ; i >= addIndex; i--) {
      SyncCall queueItem;
      if (i >= 0) {
        queueItem = readyList.get(i);
      } else {
        queueItem = running;
      }
      SyncCall replaceWith = queueItem.coalesceQueued(syncCall);
      if (replaceWith != null) {
        replaceIndex = i;
      }
      // Only a readyList match reaches here; a match with the running call leaves replaceIndex at
      // -1.
      if (replaceIndex >= 0 && replaceWith != null) {
        readyList.remove(queueItem);
        if( replaceWith != queueItem ) {
          queueItem.onCancel();
        }
      }
      if( replaceIndex < 0 && replaceWith != null ) {
        if(!replaceWith.hasCoalesceCancelledRunner() && replaceWith == running ) {
          //the running item did the coalescing, and it has indicated it doesn't need to be restarted
          return;
        }
        //no item has coalesced with this one, therefore the running should be replaced
        //with this one to keep it up to date
        running.onCancel();
      }
      if( replaceIndex < 0 && replaceWith == null && !running.isCanceled() ) {
        //if the running thing hasn't been canceled
        //and this isn't going to replace it
        //then there's a better item in the queue
        //and it needs to be reloaded....
        running.onCancel();
        readyList.add(0,running);
      }
      //check to see if the queueItem should be replaced with the one
      //being submitted
      if (replaceWith != null) {
        syncCall = replaceWith;
      }
    }
    // A match with the running call gives -1, which puts the merged call at the front.
    addToReadyList(syncCall, Math.max(replaceIndex, 0));
  }

  public static class QueueRunner {
    Exception e;

    CountDownLatch latch = new CountDownLatch(1);

    protected QueueRunner() {
    }

    public void call() throws InterruptedException, ExecutionException {
    }

    /**
     * The latch is counted down even on failure, so a waiting caller is always released.
     */
    public void run() {
      try {
        call();
      } catch (Exception e) {
        this.e = e;
      } finally {
        latch.countDown();
      }
    }

  }
}
