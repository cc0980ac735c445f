// Stand-in for the data-transport upload job: the event store here starts empty and nothing is
// queued for upload, so each job ends at once; jobsStarted counts the jobs started.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class JobInfoSchedulerService extends JobService {
    public static int jobsStarted;

    @Override
    public boolean onStartJob(JobParameters params) {
        jobsStarted++;
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
