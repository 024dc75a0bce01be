/*
 * Runs a scheduled job whose job id equals a host's connection id, stored in column 12 of a
 * ServerList row. Because binding to FgService is asynchronous, onStartJob keeps the parameters
 * and sets pendingStart, and onServiceConnected then calls resumeJob. resumeJob finds the matching
 * row, starts a mirror sync for it, unbinds and reports the job finished, which is why onStartJob
 * returns true.
 */
package com.soldaro.openftpc;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import minolia.ServerList;

public class MyJobService extends JobService {
    public ServerList serverList;
    public FgService service;
    public boolean serviceBound =false;
    public boolean pendingStart=false;
    public JobParameters jobParams;

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to FgService, cast the IBinder and get the FgService instance
            FgService.LocalBinder binder = (FgService.LocalBinder) service;
            MyJobService.this.service = binder.getService();
            serviceBound = true;
            if(pendingStart) {
                resumeJob();
                pendingStart=false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParams=params;
        getApplicationContext().bindService(new Intent(getApplicationContext(), FgService.class),
                serviceConnection, BIND_AUTO_CREATE);
        // onServiceConnected is delivered later on the main thread, so on a first run this check
        // finds serviceBound false and defers the work.
        if(serviceBound)
            resumeJob();
        else
            pendingStart=true;
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if(serviceBound) {
            getApplicationContext().unbindService(serviceConnection);
            serviceBound = false;
        }
        // Return true to reSet schedule if the job fails and needs to be run again.
        return true;
    }

    public void resumeJob()
    {
        serverList=service.loadServers();
        String connIdReceived= Integer.toString(jobParams.getJobId());
        int serverPos=-1;
        // A linear search by id. Job id 195 matches the row whose column 12 is "195". With no
        // match, serverPos stays -1 and nothing is synced, but the job still finishes.
        for(int i=0;i<serverList.rows.size();i++) {
            String connId = serverList.rows.get(i).get(12);
            if (connIdReceived.equals(connId)) {
                serverPos = i;
                break;
            }
        }
        if (serverPos!=-1)
            service.syncMirrors(serverPos);
        // The uploads go on in FgService's own workers, so the job and its binding end here.
        getApplicationContext().unbindService(serviceConnection);
        serviceBound = false;
        // false asks the scheduler not to reschedule this run.
        jobFinished(jobParams, false);
    }
}
