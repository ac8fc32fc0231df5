/*
 * Sleep-timer job: it pauses playback by broadcasting the service's PAUSE action, resets the
 * "key_item_timer" preference to 0, and finishes without rescheduling.
 */
package com.ixrebex.xvideoplayer.services;

import debug.log.util.DebugLog;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;

public class TimerJobService extends JobService {

  @Override
  public boolean onStartJob(JobParameters params) {

    sendBroadcast(new Intent(getPackageName() + ".PAUSE"));

    SharedPreferences preferences = getSharedPreferences("Pref", MODE_PRIVATE);
    preferences.edit().putInt("key_item_timer", 0).apply();
    jobFinished(params, false);

    DebugLog.log("Timer--->onStartJob:" + params);
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    DebugLog.log("Timer--->onStopJob");
    return false;
  }
}
