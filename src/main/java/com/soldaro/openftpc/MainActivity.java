/*
 * Lists saved hosts from a ServerList that exists only after binding to FgService, so most setup
 * waits for onServiceConnected. Flags such as pendingSend and pendingDisconnectAll hold requests
 * made before the service arrives. A tap opens a session screen. When the activity was started by
 * a share intent, a tap instead starts the foreground service with the shared URIs for that host
 * and moves the task to the back. A long press enters a contextual action mode that acts on rows
 * whose column 11 is "t", with selectedCount tracking how many there are. resumePendingAction
 * applies a host edit or addition according to pendingAction and the "data" held in pendingIntent.
 */
package com.soldaro.openftpc;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Objects;

import callbacks.ActivityResultHandler;
import minolia.DialogCancelListener;
import minolia.DisconnectAllListener;
import minolia.ScrollListener;
import minolia.ServerList;

public class MainActivity extends AppCompatActivity implements HostListAdapter.HostItemListener{
    /**
     * Created only in onServiceConnected, so it is null until the service binds.
     */
    public HostListAdapter adapter;
    public MainActivity activityContext;
    public static final int
            initialPosition = 0;
    /**
     * Non-null only while the contextual bar is shown. onDestroyActionMode resets it, and callers
     * check it before starting a second mode.
     */
    public ActionMode actionMode = null;
    public RecyclerView recyclerView = null;
    /**
     * Set by confirmDisconnectAll when the service is not yet bound; onServiceConnected checks it
     * and shows the dialog then.
     */
    public boolean pendingDisconnectAll=false;

    public ActivityResultLauncher<Intent> launcher;
    /**
     * Loaded from the service on connect. Each row is a list of strings read by column index: 9
     * holds a last-used time, 10 is set to "f" on disconnect, 11 is the "t"/"f" selection flag,
     * and 12 is the connection id.
     */
    public ServerList serverList;
    /**
     * Defaults to an FtpActivity intent that a tap launches. handleIntent replaces it with an
     * FgService intent that carries the shared URIs, and launchServer puts the FtpActivity intent
     * back.
     */
    public Intent serviceIntent;
    public boolean bound = false;

    public FgService service;
    /**
     * True when a share arrives before the service connects; onServiceConnected then calls
     * resumePendingAction.
     */
    public boolean pendingSend=false;
    /**
     * resumePendingAction tests pendingAction against 0, 10, 11, 12 and 13. selectedPosition is
     * the row that a code-11 edit replaces, and it is saved across recreation.
     */
    public int pendingAction,selectedPosition;
    public Intent pendingIntent;
    /**
     * True while handling a share. It changes what a tap does and which action-mode items show.
     */
    public boolean sendMode=false;

    /**
     * The launcher is registered at construction, before the activity starts, which
     * registerForActivityResult requires.
     */
    public MainActivity(){
        super();
        // Register launcher
        launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 1));
    }

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to FgService, cast the IBinder and get the FgService instance
            FgService.LocalBinder binder = (FgService.LocalBinder) service;

            MainActivity.this.service = binder.getService();
            bound = true;
            serverList = MainActivity.this.service.loadServers();
            // If the loaded list is still in selection mode, the action bar is restored and titled
            // with the selected count, so the selection stays actionable.
            if(serverList.selectionMode)
            {
                if(actionMode==null)
                    actionMode= startSupportActionMode(actionModeCallback);
                actionMode.setTitle(Integer.toString(serverList.selectedCount));
            }
            // The adapter can only be built here, because it needs the serverList that comes from
            // the service.
            recyclerView = findViewById(R.id.recycleView);
            adapter = new HostListAdapter(activityContext, serverList, MainActivity.this);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));

            recyclerView.addItemDecoration(new ScrollListener(MainActivity.this,0));
            registerForContextMenu(recyclerView);
            // Requests made before binding are replayed now: first the disconnect-all dialog, then
            // the pending send.
            if(pendingDisconnectAll)
                confirmDisconnectAll();
            if(pendingSend)
                resumePendingAction();
            // An empty host list opens the help screen.
            if(serverList.rows.size()==0)
            {
                Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                startActivity(intent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            bound = false;
        }
    };

    /**
     * Binds through the application context, so unbinding in onBackPressed and onDestroy must use
     * that same context. bound turns true as soon as the binding is made, so onDestroy releases a
     * binding whose connection has not arrived yet, and the guard covers a second call.
     */
    public void bindFgService()
    {
        // Bind to FGService
        if(!bound) {
            Intent intent = new Intent(this, FgService.class);
            // bindService returns false when the service cannot be bound. bound then stays false
            // and onServiceConnected never runs.
            bound = getApplicationContext().bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onBackPressed() {
        // Unbinding here and clearing bound makes onDestroy skip a second unbindService, which
        // would throw IllegalArgumentException for a connection that is no longer registered.
        if(bound) {
            getApplicationContext().unbindService(serviceConnection);
            bound=false;
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.common_toolbar);
        setSupportActionBar(toolbar);
        activityContext=this; //for activity context
        serviceIntent=new Intent(MainActivity.this,FtpActivity.class);

        // On Android 13 and later, binding and intent handling wait for the notification
        // permission. When it is not yet granted, onRequestPermissionsResult does both under
        // request code 101, and a denial leaves the list unloaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activityContext, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 101);
            }
            else {
                bindFgService();
                handleIntent(getIntent());
            }
        }
        else {
            bindFgService();
            handleIntent(getIntent());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * A DISCONNECT action asks to close all sessions. SEND and SEND_MULTIPLE with a MIME type
     * switch to send mode and build an FgService intent with the URIs and remote_path "./". That
     * intent is started only when the user taps a host, or, if the service was not yet bound, from
     * resumePendingAction.
     */
    public void handleIntent(Intent intent)
    {
        // Get intent, action and MIME type
        String action = intent.getAction();
        String type = intent.getType();
        if("android.intent.action.DISCONNECT".equals(action)){
            confirmDisconnectAll();
        }
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Send mode and the title are set even when the stream extra turns out to be null.
            sendMode = true;
            getSupportActionBar().setTitle("Send to...");

            Uri uri;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) // build.version_code.TIRAMISU is 33
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            else
                uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (uri != null) {
                serviceIntent = new Intent(MainActivity.this, FgService.class);
                serviceIntent.putExtra(Intent.EXTRA_STREAM, uri);
                serviceIntent.setAction(Intent.ACTION_SEND);
                serviceIntent.putExtra("remote_path", "./");
                // With the service already bound, nothing more happens here; the next tap calls
                // launchServer.
                if(service==null)
                    pendingSend=true;
            }
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            getSupportActionBar().setTitle("Send to...");
            sendMode=true;
            ArrayList<Uri> uriList;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
                uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
            else
                uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (uriList != null) {
                serviceIntent = new Intent(MainActivity.this, FgService.class);
                serviceIntent.putExtra(Intent.EXTRA_STREAM, uriList);
                serviceIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                serviceIntent.putExtra("remote_path", "./");
                if(service==null)
                    pendingSend=true;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(bound) {
            getApplicationContext().unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Kept so that a code-11 edit applied after recreation replaces the same row.
        outState.putInt("selectedPosition", selectedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        selectedPosition = savedInstanceState.getInt("selectedPosition");
    }

    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true lets the mode be created with this menu.
            mode.getMenuInflater().inflate(R.menu.main_action_mode_menu, menu);
            return true;
        }

        // Adjusts the visible menu items to the number of selected hosts
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (serverList.selectedCount == 1) {
                if (sendMode) {
                    menu.getItem(0).setVisible(false);
                    menu.getItem(1).setVisible(false);
                    menu.getItem(2).setVisible(false);
                    menu.getItem(3).setVisible(false);
                    menu.getItem(4).setVisible(false);
                    menu.getItem(5).setVisible(false);
                    menu.getItem(6).setVisible(true);
                } else {
                    menu.getItem(3).setVisible(true);
                    menu.getItem(4).setVisible(true);
                    menu.getItem(5).setVisible(true);
                    menu.getItem(6).setVisible(false);
                }
                return false;
            } else if (serverList.selectedCount >= 2) {
                menu.getItem(1).setVisible(true);
                menu.getItem(2).setVisible(true);
                menu.getItem(3).setVisible(false);
                menu.getItem(4).setVisible(false);
                menu.getItem(5).setVisible(false);
                return false;
            }
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            // One createActivity intent serves both Edit and Copy; each fills in the "server" and
            // "option" extras.
            Intent newhostIntent = new Intent(MainActivity.this,createActivity.class);
            int position,p;

            if (itemId == R.id.OptEdit) {
                // With several hosts selected, each pass overwrites the "server" extra, so only
                // the first selected position is sent; code 11 replaces that row.
                for(int position1 : serverList.getSelectedPositions()) {
                    position = selectedPosition = position1;
                    newhostIntent.putExtra("server", serverList.getServer(position));
                }
                String optionFlag = "EDIT_HOST";
                newhostIntent.putExtra("option", optionFlag);
                launcher.launch(newhostIntent);
            }else if (itemId == R.id.OptClear) {
                // Clears the flags and redraws every row. Control then reaches the mode.finish()
                // after the branches, as Edit does.
                serverList.clearSelection();
                adapter.notifyDataSetChanged();
            }else if (itemId == R.id.OptCopy) {
                for(int position1 : serverList.getSelectedPositions()) {
                    position = position1;
                    newhostIntent.putExtra("server", serverList.getServer(position));
                }
                String optionFlag = "COPY_HOST";
                newhostIntent.putExtra("option", optionFlag);
                launcher.launch(newhostIntent);
                mode.finish();
            }else if (itemId == R.id.OptDelete) {
                // For each selected host, the job is cancelled first because its id is read from
                // column 12 of the row. Then the session is closed and the stored preference key
                // is removed. The row itself is removed last, since these steps still index by
                // position p.
                for(int position1 : serverList.getSelectedPositions()) {
                    position = position1;
                    p=position;
                    final Context context = getApplicationContext();
                    // Stop JobService If running
                    int connectionId=Integer.parseInt(serverList.rows.get(p).get(12));

                    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                    // getPendingJob returns null when no job with that id is scheduled, so the
                    // toast and cancel happen only for a scheduled job.
                    if (jobScheduler.getPendingJob(connectionId) != null) {
                        Toast.makeText(context,
                                "Job is Cancelled " + connectionId, Toast.LENGTH_LONG).show();
                        jobScheduler.cancel(connectionId);
                    }
                    service.closeServer(position);
                    String key = service.servers.getServer(position);
                    SharedPreferences.Editor editor = service.prefs.edit();
                    try {
                        editor.remove(key);
                        editor.apply();
                    } catch (Exception ex) {
                        Toast.makeText(service, "Some issue while deleting :" + ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    serverList.rows.remove(p);
                    adapter.notifyItemRangeRemoved(p, 1);
                }
                mode.finish();
                return true;
            }else if (itemId == R.id.Optselectall) {
                // The menu item's checked state acts as the toggle. A second press clears all
                // flags, titles the bar 0 and ends the mode.
                serverList.selectionMode=true;
                if ((item.isChecked())) {//if already checked then deselect all
                    item.setIcon(R.drawable.ic_select);
                    item.setChecked(false);
                    serverList.clearSelection();
                    mode.setTitle(Integer.toString(0));
                    adapter.notifyDataSetChanged();
                    mode.finish();
                } else {
                    item.setIcon(R.drawable.ic_selectall_checked);
                    item.setChecked(true);
                    // The count is reset before the loop so that it equals the row count. For
                    // example, 2 hosts selected out of 5 end with a count of 5, not 7.
                    serverList.selectedCount=0;

                    for(int i = 0; i < serverList.rows.size(); i++){
                        serverList.rows.get(i).set(11,"t");
                        serverList.selectedCount++;
                    }
                    mode.setTitle(Integer.toString(serverList.selectedCount));
                    adapter.notifyDataSetChanged();
                    // Reruns onPrepareActionMode so that the menu matches the new count.
                    mode.invalidate();
                }
                return true;
            }else if (itemId == R.id.OptMirror) {
                // Syncs each selected host and redraws it; the mode stays open.
                for (int position1 : serverList.getSelectedPositions()) {
                    position = position1;
                    service.syncMirrors(position);
                    adapter.notifyItemChanged(position);
                }
                return true;
            }else if (itemId == R.id.OptDefault) {
                int position2;
                for (int position1 : serverList.getSelectedPositions()) {
                    position2 = position1;
                    // With several hosts selected, defaultPosition ends at the first one.
                    serverList.defaultPosition = position2;
                    // Each selected host is launched through launchServer, which also leaves send
                    // mode.
                    launchServer(position2);
                }
                mode.finish();
                return true;
            }else if (itemId == R.id.OptDisconnect) {
                for (int position1 : serverList.getSelectedPositions()) {
                    position = position1;
                    service.closeServer(position);
                    serverList.rows.get(position).set(10,"f");
                    // The last-used time is stored in whole seconds, so 12345678 ms gives "12345".
                    long timeStampLong =  System.currentTimeMillis()/1000;
                    String lastUsed=String.valueOf(timeStampLong);
                    serverList.rows.get(position).set(9,lastUsed);
                    adapter.notifyItemChanged(position);
                }
                mode.finish();
                return true;
            }else {
                return false;
            }
            // Reached by Edit, Clear and Copy.
            mode.finish();
            return true;
        }
        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mode.setSubtitle("");
            actionMode = null;
            // Only rows that were selected are redrawn. The redraw happens on a later layout pass,
            // after the flags below are cleared, so those rows appear unselected.
            if(serverList.selectedCount != 0) {
                for(int t:serverList.getSelectedPositions())
                    adapter.notifyItemChanged(t);
            }
            serverList.clearSelection();
            serverList.selectedCount=0;
            serverList.selectionMode=false;
        }
    };

    @Override //Item LongClicked
    public void onItemLongClick(int position, boolean isSelected) {
        selectedPosition=position;
        if(serverList.selectionMode)
            updateSelection(position,isSelected);
        else {
            serverList.rows.get(position).set(11, "t");
            serverList.selectedCount++;
            serverList.selectionMode=true;

            // Set the title of ActionMode bar to no. of items selected
            if(actionMode==null)
                actionMode= startSupportActionMode(actionModeCallback);
            actionMode.setTitle(Integer.toString(serverList.selectedCount));
        }
    }

    @Override
    public void onItemClick(int position, boolean isSelected)
    {
        if(serverList.selectionMode)
            updateSelection(position,isSelected);
        else { //proceed with normal clicks
            selectedPosition=position;
            if (sendMode) {
                launchServer(selectedPosition);
            } else {
                serviceIntent.putExtra("serverPos", selectedPosition);
                launcher.launch(serviceIntent);
            }
        }
    }

    public void resumePendingAction() {
        pendingSend=false;
        // Unless the code is 13, send mode with a default host (defaultPosition not -1) launches
        // that host and skips the rest.
        if(pendingAction!=13){ //Session launch started
            if (sendMode) { //Send mode: launch the default server
                int fetchPosition = serverList.defaultPosition;
                if (fetchPosition != -1) {
                    launchServer(fetchPosition);
                    return;
                }
            }
            if (pendingAction == 11) {
                //select the host which is pending to be modified
                if(pendingIntent==null)
                    return;
                // String.split drops trailing empty strings, so "a||b||" gives two fields.
                String hostDetail = pendingIntent.getStringExtra("data");

                // Rebuild the row from the "||"-separated host details
                String[] fields = hostDetail.split("\\|\\|");
                ArrayList<String> d = new ArrayList<>();
                for (String field : fields) {
                    d.add(field);
                }
                // A short row gets columns 10 and 11 inserted as "f" and column 12 set to the sum
                // of the character codes of field 1. For example, a 10-field row whose field 1 is
                // "ab" ends with 13 entries and column 12 set to "195". A longer row only has its
                // two flags reset.
                if(d.size()<13)
                {
                    d.add(10, "f");
                    d.add(11, "f");
                    String idSource = fields[1];
                    int connectionId = 0;
                    for (int i = 0; i < idSource.length(); i++) {
                        connectionId += idSource.charAt(i);
                    }
                    d.add(12,Integer.toString(connectionId));
                }
                else
                {
                    d.set(10,"f");
                    d.set(11,"f");
                }
                serverList.rows.set(selectedPosition,d);
                // Closed after the row is replaced, so that closeServer stores the edited row.
                service.closeServer(selectedPosition);      //Disconnect the same
            } else if (pendingAction == 10||pendingAction == 12) {
                if(pendingIntent==null)
                    return;
                String hostDetail = pendingIntent.getStringExtra("data");
                int position = serverList.rows.size();
                serverList.addServer(position, hostDetail);
                adapter.notifyItemRangeInserted(position, 1);
                return;
            } else if (pendingAction != 0) {
                return;
            }
        }
        // Reached for code 0, for code 11 after the row is replaced, for code 13, and in send mode
        // when no default host exists and the code is 0 or 11.
        adapter.notifyItemChanged(selectedPosition);
    }

    public void confirmDisconnectAll() {
        // Without a bound service there is nothing to disconnect yet, so the request waits for
        // onServiceConnected.
        if(service==null)
        {
            pendingDisconnectAll=true;
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Disconnect all Sessions ?");
        // The dialog cannot be dismissed by touching outside it, so the user must answer Yes or
        // No.
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DisconnectAllListener(this,1));
        builder.setNegativeButton("No", new DialogCancelListener(4));
        AlertDialog myAlertDialog=builder.create();
        myAlertDialog.show();
    }

    /**
     * Selecting a row raises the count, and only the step to exactly 2 re-prepares the menu into
     * its multi-host layout. Deselecting lowers the count: at 1 the menu is re-prepared, and at 0
     * the mode ends, which leaves selection mode. For example, going from 3 to 2 changes only the
     * title.
     */
    public void updateSelection(int position,boolean selectionFlag) {
        if(selectionFlag) {
            serverList.rows.get(position).set(11,"t");    // Set selection Flag
            serverList.selectedCount++;
            if(serverList.selectedCount==2)
            {
                actionMode.invalidate();
            }
            actionMode.setTitle(Integer.toString(serverList.selectedCount));
        } else {
            serverList.rows.get(position).set(11,"f");    // ReSet selection Flag
            serverList.selectedCount--;
            actionMode.setTitle(Integer.toString(serverList.selectedCount));
            if(serverList.selectedCount<=1)
            {
                if(serverList.selectedCount!=0)
                    actionMode.invalidate();
                else
                    actionMode.finish();
            }
        }
    }

    /**
     * In send mode, serviceIntent is the FgService share intent, so this starts the upload to the
     * chosen host. Afterwards send mode, the FtpActivity intent and the app title are restored,
     * and the task moves back so the sharing app returns to the front.
     */
    public void launchServer(int position) {
        serviceIntent.putExtra("serverPos", position);
        startForegroundService(serviceIntent);
        sendMode=false;
        serviceIntent=new Intent(MainActivity.this,FtpActivity.class);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setTitle(activityContext.getResources().getString(R.string.app_name));
        moveTaskToBack(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Intent serviceIntent;
        switch(id) {
            case R.id.h_new:
                Intent newhostIntent = new Intent(MainActivity.this, createActivity.class);
                // An empty "server" extra with NEW_HOST asks the editor for a blank host.
                newhostIntent.putExtra("server","");
                newhostIntent.putExtra("option","NEW_HOST");
                launcher.launch(newhostIntent);
                break;
            case R.id.h_disc_all:
                confirmDisconnectAll();
                break;
            case R.id.h_settings:
                serviceIntent = new Intent(this, SettingsActivity.class);
                startActivity(serviceIntent);
                break;
            case R.id.h_help:
                serviceIntent = new Intent(this, HelpActivity.class);
                startActivity(serviceIntent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_act_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 101 is the request code used in onCreate. An empty grantResults, as when the request is
        // interrupted, counts as a denial.
        if (requestCode == 101) {
            // This function is not called if user dont take any action on permission selection.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, bind the foreground service
                bindFgService();
                handleIntent(getIntent());
            } else {
                // Permission denied
                Toast.makeText(this, "Notification required for proper functionality of the app", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
