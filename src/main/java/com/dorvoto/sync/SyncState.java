/*
 * Holds a serializable snapshot of sync status: one of four state codes, plus progress percent,
 * whether to show it to the user, next sync time and whether a connection exists. Each factory
 * method fills in fixed values for its state, and equals compares all five fields, so a caller can
 * tell when the state has really changed. Being Serializable lets it travel as an Intent extra.
 */
package com.dorvoto.sync;

import java.io.Serializable;

public class SyncState implements Serializable {
  public static final int SYNCING = 1;
  public static final int PENDING = 2;
  public static final int SYNCED = 3;
  public static final int PAUSED_SIGNED_OUT = 6; // user signed out

  private boolean hasConnection;
  private boolean indicateToUser;
  private long nextSyncTime;
  private int progressPercent;
  private int state;

  public SyncState(int state, int progressPercent, boolean indicateToUser, long nextSyncTime,
      boolean hasConnection) {
    this.state = state;
    this.progressPercent = progressPercent;
    this.indicateToUser = indicateToUser;
    this.nextSyncTime = nextSyncTime;
    this.hasConnection = hasConnection;
  }

  public static SyncState newPausedSignedOut() {
    // A nextSyncTime of -1 means nothing is scheduled. getSecondsTillNext then reports 0, because
    // the negative difference is clamped.
    return new SyncState(PAUSED_SIGNED_OUT, 0, false, -1, true);
  }

  public static SyncState newPending(boolean indicateToUser, long nextSyncTime, boolean offline) {
    // hasConnection is the inverse of offline, and the progress is fixed at 100.
    return new SyncState(PENDING, 100, indicateToUser, nextSyncTime, !offline);
  }

  public static SyncState newSynced(boolean offline) {
    return new SyncState(SYNCED, 100, false, -1, !offline);
  }

  public static SyncState newSyncing(boolean indicateToUser, int progressPercent) {
    return new SyncState(SYNCING, progressPercent, indicateToUser, -1, true);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SyncState)) {
      return false;
    }
    SyncState state2 = (SyncState) o;
    // Every field counts, so a progress change from 40 to 41 makes a new state unequal to the old
    // one.
    return state2.state == state && state2.progressPercent == progressPercent
          && state2.nextSyncTime == nextSyncTime && state2.indicateToUser == indicateToUser
          && state2.hasConnection == hasConnection;
  }

  public int getProgressPercent() {
    return progressPercent;
  }

  /**
   * Calculates and reports the number of seconds until the next scheduled sync. If there is none
   * scheduled, reports 0.
   */
  public long getSecondsTillNext() {
    long msNow = System.currentTimeMillis();
    // Integer division truncates, so 2500 ms ahead gives 2 seconds. Past times, including -1, give
    // 0.
    return Math.max(0, (nextSyncTime - msNow) / 1000);
  }

  public int getState() {
    return state;
  }

  public boolean hasConnection() {
    return hasConnection;
  }

  public boolean indicateToUser() {
    return indicateToUser;
  }

  @Override
  public String toString() {
    if (state == SYNCING) {
      return "sync state = SYNCING " + getProgressPercent();
    } else if (state == PENDING) {
      return "sync state = PENDING " + getProgressPercent();
    } else if (state == SYNCED) {
      return "sync state = SYNCED " + getProgressPercent();
    } else if (state == PAUSED_SIGNED_OUT) {
      return "sync state = PAUSED_SIGNED_OUT " + getProgressPercent();
    } else {
      // A state code outside the four constants falls back to Object's default text.
      return super.toString();
    }
  }
}
