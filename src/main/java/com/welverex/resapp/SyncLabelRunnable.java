/*
 * Restores the "Last sync" subtitle on the UI thread, when papers exist and the stored time passes
 * onCreate's threshold.
 */
package com.welverex.resapp;

import android.text.format.DateUtils;

class SyncLabelRunnable implements Runnable {
	final SyncLabelTask task;

	SyncLabelRunnable( SyncLabelTask task) {
		this.task = task;
	}

	public void run() {
		if (task.papers.respapers.size() > 0 && task.lastSync > 1000000000000L) {
			task.actionBar.setSubtitle("Last sync: " + DateUtils.getRelativeTimeSpanString(task.papers, task.lastSync, true)); } }
}
