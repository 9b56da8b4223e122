package com.welverex.resapp;

import java.util.TimerTask;

import androidx.appcompat.app.ActionBar;

/**
 * Timer task that reverts the subtitle after the sync status has been shown. Its Timer thread
 * cannot touch views directly.
 */
class SyncLabelTask extends TimerTask
{
	// Instance variables
	final ResPapers papers;
	final long lastSync;
	final ActionBar actionBar;

	// Constructor
	SyncLabelTask(ResPapers papers, long lastSync, ActionBar bar)
	{
		this.papers = papers;
		this.lastSync = lastSync;
		this.actionBar = bar;
	}

	@Override
	public void run()
	{
		// run on UI thread so we can modify components
		papers.runOnUiThread(new SyncLabelRunnable( this));
	}
}
