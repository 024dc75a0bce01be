/*
 * Lets the user browse and manage the folders of one saved server through a bound foreground
 * service. Binding in onStart hands back that server's command queue, status queue and list model,
 * which the service keeps across activity restarts. User actions become string commands put on the
 * command queue. A listener thread takes strings from the status queue and applies each one on the
 * UI thread to the header, list, progress bar and toasts. A contextual action bar handles
 * multi-selection for move, delete, download, rename and select-all, and cutPending carries a
 * pending move across bar restarts and recreation.
 */
package com.soldaro.openftpc;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.documentfile.provider.DocumentFile;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;

import minolia.ActivityClickListener;
import minolia.DialogCancelListener;
import minolia.DialogClickListener;
import minolia.FileListModel;
import minolia.RenameClickListener;
import minolia.ScrollListener;
import minolia.ServerReplyTask;
import minolia.ServerList;
import minolia.SortOptionListener;

/**
 * Implements FileListAdapter.FileItemListener so the list adapter built in setupList reports row
 * clicks back to onItemClick.
 */
public class FtpActivity extends AppCompatActivity implements FileListAdapter.FileItemListener {
    /**
     * Starting value of requestCode; only the upload menu entry changes it, just before the picker
     * launches.
     */
    public static final int REQUEST_NONE = 0;
    /**
     * Built in the instance initializer, so it exists before onStart binds with it; onDestroy and
     * stopServer unbind with the same object.
     */
    public final ServiceConnection serviceConnection;
    public final ActionMode.Callback actionModeCallback;
    /** Active selection action mode; null when nothing is selected. */
    public ActionMode actionMode = null;
    /**
     * Registered in the instance initializer, during construction, because the Activity Result API
     * requires registration before the activity reaches STARTED; results go to an
     * ActivityClickListener holding this activity.
     */
    public ActivityResultLauncher<Intent> openDocLauncher;
    /**
     * Result code returned to the launching activity; set to 0 once the server
     * is explicitly stopped.
     */
    public int resultCode = 13;
    /** Set before the system document picker is launched. */
    public int requestCode = REQUEST_NONE;
    /**
     * Set on each connect from the server entry's field 8; null when that field's first part is
     * the literal text "null".
     */
    public Uri uri;
    /**
     * Sole consumer of statusQueue; onResume replaces it with a new thread when it has ended.
     */
    public Thread listenerThread;
    /**
     * Set to this in onCreate; the listener lambdas use it for runOnUiThread and to build
     * ServerReplyTask.
     */
    public FtpActivity instance;
    public FgService service;
    /**
     * Index into serverList.servers, read from the launching intent's "serverPos" extra and
     * defaulting to 0.
     */
    public int serverPos;
    /**
     * Filled by hasSelection with model paths, then read by paste, rename and the delete
     * confirmation; saved and restored across recreation.
     */
    public String[] selectedFiles;
    /**
     * One row per selected entry: the model path, then column 1 of that entry; built only by the
     * download action.
     */
    public String[][] downloadItems;
    /** A cut is pending: paste moves the selection into the current folder. */
    public boolean cutPending = false;
    /**
     * Consumed by the service's session; this file sends "c" plus a path, "M" plus source, newline
     * and target folder, "S" plus a query, "o" plus a row index, "." and bare paths.
     */
    public BlockingQueue<String> commandQueue;
    /**
     * Besides status strings it carries "exit", which onDestroy puts to end the listener loop.
     */
    public BlockingQueue<String> statusQueue;
    /** True once we are bound to the {@link FgService}. */
    public boolean bound;
    /**
     * Created once and reused by every confirm call, so each call overwrites its buttons and
     * message.
     */
    public AlertDialog.Builder dialogBuilder = null;
    public ServerList serverList;
    /**
     * The session's shared model from the service: the adapter renders it and the service fills
     * it. It is null until the first successful connect.
     */
    public FileListModel model = null;
    /**
     * Starts as "."; onBackPressed treats any one-character path as the top level.
     */
    public String currentPath = ".";
    /**
     * Restored in onCreate and put back into the SearchView by onCreateOptionsMenu.
     */
    public String searchQuery;
    public RecyclerView recyclerView = null;
    public FileListAdapter adapter;
    public Handler handler;
    public String pendingText = "";
    public ProgressBar progressBar = null;
    public HorizontalScrollView scrollView = null;
    public SwipeRefreshLayout swipeRefresh;
    public TextView headerText = null;
    /**
     * Last clicked row; onPrepareActionMode reads its type to decide whether menu item 4 shows for
     * a single selection.
     */
    public int clickedPos;
    public Intent viewIntent;
    public Uri cacheUri = null;
    {
        // The instance initializer runs in the constructor, before onCreate, so the launcher and
        // both callbacks are ready when onStart and the selection code first use them.
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        openDocLauncher = registerForActivityResult(contract, new ActivityClickListener(this));
        this.serviceConnection = new ServiceConnection() {
            /**
             * Binds to the foreground service and restores whatever session state
             * already exists for the chosen server. If a worker thread is still
             * running for this server we attach to its queues; otherwise we spawn a
             * fresh FTP or FTPS session and start listing the home directory.
             */
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder is the service's LocalBinder, so the service object is reached
                // directly in the same process.
                service = ((FgService.LocalBinder) iBinder).getService();
                bound = true;
                serverList = service.loadServers();
                Objects.requireNonNull(getSupportActionBar()).setTitle(serverList.getName(serverPos));
                String serverName = serverList.getName(FtpActivity.this.serverPos);
                // A server with no recorded thread counts as not running, the same as a thread
                // that has ended.
                boolean isAlive = service.threads.get(serverName)==null?false:service.threads.get(serverName).isAlive();
                if(isAlive) {
                    // There is already a session for the server
                    commandQueue = service.getQueue(serverName);
                    // Reuses the live session's model, so entries, path, selection and
                    // multi-select state survive the activity being recreated.
                    model = service.sessions.get(serverName);
                    statusQueue = service.getQueue(serverName+"statusQueue");
                    currentPath = model.path;
                    // The header shows the path and the entry count, e.g. "/pub (12)" for twelve
                    // entries.
                    headerText.setText(currentPath + " (" + model.entries.size() + ")");
                    // A visible progress bar, restored from saved state, means a command is still
                    // running, so only an idle session is sent a "c" reload of the current path.
                    if(progressBar.getVisibility() != View.VISIBLE) {
                        sendCommand("c"+currentPath);
                    }
                }else {
                    // Queues and model are fetched only when connect reports success for this
                    // position.
                    boolean pass = service.connect(serverPos);
                    if(pass){
                        commandQueue = service.getQueue(serverName);
                        statusQueue = service.getQueue(serverName+"statusQueue");
                        model = service.sessions.get(serverName);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setIndeterminate(true);
                        // "." asks the new session for its starting folder; the bar stays visible
                        // until a "cd" status hides it.
                        sendCommand(".");
                    }
                }
                // Rebuilds the action bar after recreation when the model is still in multi-select
                // or a move is waiting to be pasted.
                if(model.multiSelect || cutPending){
                    updateActionMode();
                }
                // setupList needs the model and statusQueue set above, because the adapter renders
                // the model and the listener thread takes from the queue.
                try {
                    setupList();
                } catch (InterruptedException ignored) {}
                // Field 8 may hold several parts joined by "<>"; only the text before the first
                // separator is parsed.
                String uriString = serverList.servers.get(serverPos).get(8).split("\\<\\>")[0];
                if (uriString.matches("null")) {
                    uri = null;
                } else {
                    uri = Uri.parse(uriString);
                }
                // Field 9 gets the connect time in whole seconds since the epoch, as text; field
                // 10 becomes "t", and stopServer later sets it to "f".
                long time = System.currentTimeMillis()/1000; //current time
                String str = String.valueOf(time);
                serverList.servers.get(serverPos).set(9, str);
                serverList.servers.get(serverPos).set(10, "t");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Called only when the service connection is lost unexpectedly; a normal unbind
                // does not call it.
                bound = false;
            }
        };

        this.actionModeCallback = new ActionMode.Callback() {
            /**
             * Handles clicks on the contextual action bar items.
             */
            @Override
            public final boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case R.id.OptClear: {
                        model.selected.clear();
                        adapter.notifyDataSetChanged();
                        // Finishing the bar runs onDestroyActionMode, which resets cutPending and clears
                        // selection mode.
                        actionMode.finish();
                        return true;
                    }
                    case R.id.OptCut: {
                        // hasSelection fills selectedFiles and shows a toast when nothing is
                        // selected; the bar then stays as it is.
                        if(!hasSelection()) return true;
                        // Item 5 is paste; shown before invalidating, onPrepareActionMode then hides
                        // every other item.
                        actionMode.getMenu().getItem(5).setVisible(true);
                        actionMode.setSubtitle("Move");
                        actionMode.invalidate();
                        // The paths are already held in selectedFiles, so the row highlights can
                        // go while paste still knows what to move.
                        clearSelection();
                        cutPending = true;
                        return true;
                    }
                    case R.id.OptDelete:
                        // The bar is finished first and its selection reset, but selectedFiles was
                        // filled just before, so confirm can still count the items.
                        if(!hasSelection()) return true;
                        actionMode.finish();
                        confirm("Delete");
                        return true;
                    case R.id.OptDownload: {
                        // Each row is filled from model.selected in iteration order; e.g. three
                        // selected entries give a 3 by 2 array.
                        String entries[][] = new String[model.selected.size()][2];
                        int idx = 0;
                        for (int pos: model.selected) {
                            entries[idx][0] = model.getPath(pos, false);
                            entries[idx][1] = model.entries.get(pos)[1];
                            idx++;
                        }
                        downloadItems = entries;
                        // A zero-length array means nothing was selected; the toast replaces the
                        // confirmation and the bar stays open.
                        if (downloadItems == null || downloadItems.length == 0) {
                            Toast.makeText(getApplicationContext(),"0 items in selection", Toast.LENGTH_LONG).show();
                            return true;
                        }
                        actionMode.finish();
                        confirm("Download");
                        return true;
                    }
                    case R.id.OptPaste: {
                        // One "M" command per file, source then newline then target folder; the
                        // trailing re-listing of currentPath is queued after all moves, so it runs
                        // once they have been handed over.
                        for (String file : selectedFiles) {
                            navigate("M" + file + "\n" + currentPath);
                        }
                        navigate(currentPath);
                        // Cleared before finish so the bar ends as a normal selection;
                        // onDestroyActionMode clears it again.
                        cutPending = false;
                        actionMode.finish();
                        return true;

                    }
                    case R.id.OptRename: {
                        if(!hasSelection()) return true;
                        actionMode.finish();
                        AlertDialog.Builder builder = new AlertDialog.Builder(FtpActivity.this);
                        builder.setTitle("Name");

                        final EditText input = new EditText(FtpActivity.this);

                        // Only the first selected path is offered for rename; a folder path such
                        // as "docs/" is shown as "docs".
                        String origName = selectedFiles[0];
                        if (origName.endsWith("/")) {
                            origName = selectedFiles[0].substring(0, selectedFiles[0].length() - 1);
                        }
                        input.setText(origName);

                        builder.setView(input);
                        DialogInterface.OnClickListener ocl =
                            new RenameClickListener(FtpActivity.this, origName, input);
                        builder.setPositiveButton(builder.getContext().getText(android.R.string.ok), ocl);
                        DialogCancelListener cl = new DialogCancelListener(2);
                        builder.setNegativeButton(builder.getContext().getText(android.R.string.cancel), cl);
                        builder.create().show();
                        return true;
                    }
                    case R.id.Optselectall:
                        // The item's checked state is the toggle. When checked, the selection
                        // empties and the bar closes. Otherwise every index is added, e.g. 4
                        // entries give {0,1,2,3} and title "4".
                        model.setMultiSelect(true);
                        if (item.isChecked()) {
                            item.setIcon(R.drawable.ic_select);
                            item.setChecked(false);
                            model.selected.clear();
                            actionMode.setTitle(Integer.toString(model.selected.size()));
                            adapter.notifyDataSetChanged();
                            actionMode.finish();
                        } else {
                            item.setIcon(R.drawable.ic_selectall_checked);
                            item.setChecked(true);
                            model.selected.clear();
                            int size = model.entries.size();
                            for (int i = 0; i < size; i++) {
                                model.selected.add(i);
                            }
                            actionMode.setTitle(Integer.toString(size));
                            adapter.notifyDataSetChanged();
                            // Invalidating makes onPrepareActionMode hide item 4 once two or more
                            // entries are selected.
                            actionMode.invalidate();
                        }
                        return true;
                    default:
                        return false;
                }
            }


            @Override
            public final boolean onPrepareActionMode(ActionMode actionMode, Menu builder) {
                // With a move waiting, the title and subtitle show the number of files to paste;
                // e.g. three files give title "3" and subtitle "Move3".
                if(cutPending) {
                    actionMode.getMenu().getItem(5).setVisible(true);
                    actionMode.setTitle(Integer.toString(selectedFiles.length));
                    actionMode.setSubtitle("Move" + Integer.toString(selectedFiles.length));
                }
                // A visible paste item means paste-only mode: everything is hidden and then paste
                // alone is shown again.
                if (builder.getItem(5).isVisible()) {
                    for (int i = 0; i < builder.size(); i++) {
                        builder.getItem(i).setVisible(false);
                    }
                    builder.getItem(5).setVisible(true);
                }else {
                    // A single selection shows item 4 only when the clicked row's type char is 'd'
                    // or '-'; two or more selections always hide it.
                    if (model.selected.size() == 1) {
                        char typeChar = model.getType(clickedPos);
                        boolean isDir = typeChar=='d'||typeChar=='-';
                        builder.getItem(4).setVisible(isDir);
                    }else if (model.selected.size() >= 2) {
                        builder.getItem(4).setVisible(false);
                    }
                }
                return false;
            }

            /**
             * Tears down selection-related state when the action bar is dismissed.
             */
            @Override
            public final void onDestroyActionMode(ActionMode actionMode) {
                // Runs for every way the bar ends, so a pending move is dropped unless paste or a
                // new bar takes it over.
                cutPending = false;
                actionMode.setSubtitle("");
                FtpActivity.this.actionMode = null;
                clearSelection();
            }

            /**
             * Inflates the CAB menu resource once selection actions are requested.
             */
            @Override
            public final boolean onCreateActionMode(ActionMode actionMode, Menu builder) {
                // Called once per startSupportActionMode; later menu changes go through
                // onPrepareActionMode via invalidate.
                actionMode.getMenuInflater().inflate(R.menu.action_mode_menu, builder);
                return true;
            }

            // Rebuilds selectedFiles from model.selected on each call, so it always reflects the
            // latest selection; returns false with a toast when it is empty.
            public final boolean hasSelection() {
                String[] names = new String[model.selected.size()];
                int i = 0;
                for (int pos : model.selected) {
                    names[i] = model.getPath(pos, false);
                    i++;
                }
                selectedFiles = names;
                if (selectedFiles == null || selectedFiles.length == 0) {
                    Toast.makeText(getApplicationContext(),"0 items in selection", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        };
    }

    /**
     * Starts action mode if not already running, and syncs its checked-item count.
     */
    public final void updateActionMode() {
        // A pending cut ends the current mode, so a new one runs onPrepareActionMode again in
        // paste-only form.
        if(cutPending) {
            if(actionMode != null) actionMode.finish();
        }
        if (actionMode == null) {
            // actionMode stays set until onDestroyActionMode runs, which stops a second mode from being
            // started.
            actionMode = startSupportActionMode(actionModeCallback);
        }
        // The title is the selection size, e.g. "2" for two selected rows.
        actionMode.setTitle(Integer.toString(model.selected.size()));
    }

    /** Wires up the RecyclerView adapter and scroll listener and starts the status listener thread. */
    public final void setupList() throws InterruptedException {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FileListAdapter(this, model, this);
        recyclerView.setAdapter(adapter);
        // Adds an item decoration built from this activity and the value 60 to the list.
        recyclerView.addItemDecoration(new ScrollListener(this, 60));
        // Each status string gets a trailing space before matching, so "cd" is compared as "cd ".
        // The untouched string goes to ServerReplyTask.
        listenerThread = new Thread(() -> {
            while (true) {
                try {
                    // The model reference is read before each blocking take, and the "cd" handler
                    // reads path and entries from that reference.
                    FileListModel m = model;
                    String stat = statusQueue.take();
                    // matches is a whole-string regex test, so only a status that is exactly
                    // "exit" ends the loop; nothing after it is processed.
                    if(stat.matches("exit")) break;
                    final String status = stat + " ";
                    // Views may only be touched on the main thread, so every status is handled in
                    // a posted runnable, in queue order.
                    instance.runOnUiThread(() -> {
                        // After a folder change the list is made visible, the header shows the
                        // model's path and count, and both progress indicators stop.
                        if (status.equals("cd ")) { //Successful change directory
                            if(recyclerView.getVisibility() != View.VISIBLE) {
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                            currentPath = m.path;
                            headerText.setText(currentPath + " (" + m.entries.size() + ")");
                            adapter.notifyDataSetChanged();
                            progressBar.setVisibility(View.GONE);
                            swipeRefresh.setRefreshing(false);
                        }
                        else if (status.matches("cd Error ")) {
                            Toast.makeText(getApplicationContext(),status.substring(3), Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                            swipeRefresh.setRefreshing(false);
                        }
                        else if(status.matches("DownloadOk ")){
                            Toast.makeText(getApplicationContext(), status.substring(10), Toast.LENGTH_SHORT).show();
                        } else if (status.matches("Downloading ")) {
                            progressBar.setVisibility(View.VISIBLE);
                        } else if (status.startsWith("UploadOk")) {
                            String item = status.substring(8);
                            Toast.makeText(getApplicationContext(), item, Toast.LENGTH_SHORT).show();
                            sendCommand(currentPath);
                        } else if (status.startsWith("MkdirOk")) {
                            String item = status.substring(8);
                            Toast.makeText(getApplicationContext(), item, Toast.LENGTH_SHORT).show();
                            sendCommand(currentPath);
                        }else if (status.matches("Rename Error ")) {
                            Toast.makeText(getApplicationContext(),status.substring(11), Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                        }else if (status.matches("MoveOk ")) {
                            String parent = status.substring(7);
                            if(parent.matches("null")){
                                parent = model.path;
                            }
                            sendCommand("c" + parent);
                        }else if (status.matches("Cp ")) {
                            progressBar.setVisibility(View.VISIBLE);
                        }else if (status.matches("CpOk ")) {
                            Toast.makeText (getApplicationContext(), status.substring(5), Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                        }
                        else if (status.matches("CpErr ")) {
                            Toast.makeText (getApplicationContext(), status.substring(5), Toast.LENGTH_LONG).show();
                            progressBar.setVisibility(View.GONE);
                        }else if(status.matches("Err ")) {
                            Toast.makeText(getApplicationContext(), status.substring(3), Toast.LENGTH_LONG).show();
                        } else {
                            // Any other status is a server reply: its marker character is its kind.
                            new ServerReplyTask(instance, stat, Character.digit(stat.charAt(0), 10)).run();
                        }
                    });
                } catch (InterruptedException ignored) {
                }
            }
        });
        listenerThread.start();
    }

    /**
     * Indices are copied into an array first, so the loop never walks the live set while notifyItemChanged
     * runs.
     */
    public final void clearSelection() {
        FileListModel m = model;
        int selSize = m.selected.size();
        if(selSize != 0){
            int arr[];
            arr = new int[selSize];
            int ctr = 0;
            for(int i:m.selected){
                arr[ctr] =i;
                ctr++;
            }
            for(int i = 0; i < arr.length; i++) {
                adapter.notifyItemChanged(arr[i]);
            }
        }
        // Multi-select is switched off only after the old rows are redrawn, and it is switched off
        // even when nothing was selected.
        model.setMultiSelect(false);
    }

    /**
     * Accepts a picked document tree only if it has a name, is writable, and a probe folder can be
     * created in it and then deleted.
     */
    public final boolean checkFolder(Uri uri) {
        DocumentFile folder = DocumentFile.fromTreeUri(this, uri);
        // A folder whose getName() is null is rejected with a message before any other check.
        if(folder.getName() == null) {
            Toast.makeText(this, "Can't use this folder, create a new one in it or choose another ", Toast.LENGTH_LONG).show();
            return false;
        }
        // A tree that is not writable is rejected without a toast.
        if(!folder.canWrite()) return false;
        // The folder is usable only if an entry named "txtxtx" can be obtained and its delete() returns
        // true.
        DocumentFile entry = folder.createDirectory("txtxtx");
        if (entry != null) {
            return entry.delete();
        }
        Toast.makeText(this, "Can't use this folder, create a new or choose another", Toast.LENGTH_LONG).show();
        return false;
    }

    @Override
    public final void finish() {
        // The caller gets 13 by default and 0 only after stopServer closed the server without
        // throwing. The folder shown goes back as "selectedDir" to the host form's folder picker.
        setResult(resultCode, new Intent().setData(Uri.parse(currentPath)).putExtra("selectedDir", currentPath));
        super.finish();
    }

    // Back cancels a running command, otherwise moves up one folder.
    @Override
    public final void onBackPressed() {
        // A visible bar means a command is still running; a "c" reload of the current folder is
        // queued and the bar is hidden at once.
        if(progressBar.getVisibility() == View.VISIBLE){ // If in middle of a command
            sendCommand("c"+currentPath);
            progressBar.setVisibility(View.INVISIBLE);
        }else{
            // A one-character path such as "." or "/" leaves the activity; any longer path such as
            // "/pub/" goes to "/pub/..".
            if(currentPath.length() == 1){
                super.onBackPressed();
            } else {
                navigate(currentPath+"..");
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftp);
        Toolbar toolbar = findViewById(R.id.common_toolbar_ftp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        instance = this;
        // A missing "serverPos" extra falls back to the first saved server.
        serverPos = getIntent().getIntExtra("serverPos", 0);

        progressBar = findViewById(R.id.progressBar1);
        // Restores the selection, pending move, search text, bar visibility and clicked row saved
        // by onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            selectedFiles = savedInstanceState.getStringArray("selectedFiles");
            cutPending = savedInstanceState.getBoolean("cut");
            searchQuery = savedInstanceState.getString("mSearchQuery");
            progressBar.setVisibility(savedInstanceState.getInt("progressBar1"));
            progressBar.setIndeterminate(false);
            clickedPos = savedInstanceState.getInt("clickedPos");
        }
        scrollView = findViewById(R.id.hScrollView);
        scrollView.setSmoothScrollingEnabled(true);
        headerText = findViewById(R.id.headerTextView);
        recyclerView = findViewById(R.id.listView);
        handler = new Handler(Looper.getMainLooper());
        swipeRefresh = findViewById(R.id.swipeRefresh);
        // Pull-to-refresh is handled by the same ActivityClickListener class that receives picker
        // results.
        swipeRefresh.setOnRefreshListener(new ActivityClickListener(this));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ftp_act_menu, menu);
        MenuItem item = menu.findItem(R.id.doc_search);
        SearchView searchView = (SearchView) item.getActionView();
        // A restored query reopens the search field with that text, without submitting it again.
        if (searchQuery != null){
            searchView.setIconified(true);
            searchView.onActionViewExpanded();
            searchView.setQuery(searchQuery, false);
            searchView.setFocusable(true);
            progressBar.setIndeterminate(true);
        }
        searchView.setOnCloseListener(() -> false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String query) {
                return false;
            }

            // A submitted query is remembered for recreation and sent as "S" plus the text.
            // Returning false lets the SearchView carry out its default submit handling.
            public boolean onQueryTextSubmit(String query) {
                if (query != null) {
                    searchQuery = query;
                    sendCommand("S" + query);
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        try {
            // "exit" ends the listener loop; it is only put when a session queue was obtained.
            if (statusQueue != null) statusQueue.put("exit");
        } catch (InterruptedException ignored) {
        }
        // Unbinds only if still bound, because stopServer may already have unbound.
        if(bound) {
            getApplicationContext().unbindService(serviceConnection);
            bound = false;
        }
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The search item's action view handles it, so the click is consumed here.
        if(id == R.id.doc_search) {
            return true;
        }
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.host_disc:
                stopServer();
                return true;
            case R.id.doc_sort: {
                // The eight labels are in the order of model.sortMode values, so the current mode
                // is preselected. The one-element array lets the choice listener write the picked
                // index for the Done handler.
                CharSequence[] cs = new CharSequence[]{"File name (A to Z)", "File name (Z to A)", "Modified (newest first)", "Modified (oldest first)", "Type (A to Z)", "Type (Z to A)", "Size (largest first)", "Size (smallest first)"};
                final int[] sortFlag = {model.sortMode};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Sort by");
                builder.setCancelable(true);
                int i = model.sortMode;
                SortOptionListener sol = new SortOptionListener(sortFlag, 0);
                builder.setSingleChoiceItems(cs, i, sol);
                DialogInterface.OnClickListener ocl = new DialogClickListener(this,sortFlag,0);
                builder.setPositiveButton("Done", ocl);
                DialogCancelListener cl = new DialogCancelListener(0);
                builder.setNegativeButton("Cancel", cl);
                builder.create().show();
                break;
            }
            case R.id.doc_new_dir: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Name");

// Set up the input
                final EditText input = new EditText(this);

                builder.setView(input);
                DialogInterface.OnClickListener ocl =
                        new DialogClickListener(this, input,1);
                builder.setPositiveButton(builder.getContext().getText(android.R.string.ok), ocl);
                DialogCancelListener cl = new DialogCancelListener(1);
                builder.setNegativeButton(builder.getContext().getText(android.R.string.cancel), cl);
                builder.create().show();
                break;
            }
            // Selecting this item does nothing beyond consuming the click.
            case R.id.doc_new:
                break;
            case R.id.doc_new_up:
            {
                // The picker accepts any MIME type and lets several documents be chosen at once;
                // requestCode is set before launch so the result handler can see which request it
                // is.
                requestCode = 23;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setType("*/*");
                openDocLauncher.launch(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // service is set only after a connect, so this runs on resumes after the first bind. A
        // listener that ended, e.g. after "exit", is replaced with an identical loop on the same
        // queue.
        if (service != null) {
            // If the listener isn't working, start a new one
            if(!listenerThread.isAlive()) {
                listenerThread = new Thread(() -> {
                    while (true) {
                        try {
                            FileListModel m = model;
                            String stat = statusQueue.take();
                            if (stat.matches("exit")) break;
                            final String status = stat + " ";
                            instance.runOnUiThread(() -> {
                                if (status.equals("cd ")) { //Successful change directory
                                    if (recyclerView.getVisibility() != View.VISIBLE) {
                                        recyclerView.setVisibility(View.VISIBLE);
                                    }
                                    currentPath = m.path;
                                    headerText.setText(currentPath + " (" + m.entries.size() + ")");
                                    adapter.notifyDataSetChanged();
                                    progressBar.setVisibility(View.GONE);
                                    swipeRefresh.setRefreshing(false);
                                } else if (status.matches("cd Error ")) {
                                    Toast.makeText(getApplicationContext(), status.substring(3), Toast.LENGTH_LONG).show();
                                    progressBar.setVisibility(View.GONE);
                                    swipeRefresh.setRefreshing(false);
                                } else if (status.matches("DownloadOk ")) {
                                    Toast.makeText(getApplicationContext(), status.substring(10), Toast.LENGTH_SHORT).show();
                                } else if (status.matches("Downloading ")) {
                                    progressBar.setVisibility(View.VISIBLE);
                                } else if (status.startsWith("UploadOk")) {
                                    String item = status.substring(8);
                                    Toast.makeText(getApplicationContext(), item, Toast.LENGTH_SHORT).show();
                                    sendCommand(currentPath);
                                } else if (status.startsWith("MkdirOk")) {
                                    String item = status.substring(8);
                                    Toast.makeText(getApplicationContext(), item, Toast.LENGTH_SHORT).show();
                                    sendCommand(currentPath);
                                } else if (status.matches("Rename Error ")) {
                                    Toast.makeText(getApplicationContext(), status.substring(11), Toast.LENGTH_LONG).show();
                                    progressBar.setVisibility(View.GONE);
                                } else if (status.matches("MoveOk ")) {
                                    String parent = status.substring(7);
                                    if (parent.matches("null")) {
                                        parent = model.path;
                                    }
                                    sendCommand("c" + parent);
                                } else if (status.matches("Cp ")) {
                                    progressBar.setVisibility(View.VISIBLE);
                                } else if (status.matches("CpOk ")) {
                                    Toast.makeText(getApplicationContext(), status.substring(5), Toast.LENGTH_LONG).show();
                                    progressBar.setVisibility(View.GONE);
                                } else if (status.matches("CpErr ")) {
                                    Toast.makeText(getApplicationContext(), status.substring(5), Toast.LENGTH_LONG).show();
                                    progressBar.setVisibility(View.GONE);
                                } else if (status.matches("Err ")) {
                                    Toast.makeText(getApplicationContext(), status.substring(3), Toast.LENGTH_LONG).show();
                                } else {
                                    // Any other status is a server reply: its marker character is its kind.
                                    new ServerReplyTask(instance, stat, Character.digit(stat.charAt(0), 10)).run();
                                }
                            });
                        } catch (InterruptedException ignored) {
                        }
                    }
                });
                listenerThread.start();
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
        save.putStringArray("selectedFiles", selectedFiles);
        save.putBoolean("cut", cutPending);
        save.putString("mSearchQuery", searchQuery);
        // The bar's visibility constant is saved, so onCreate can tell whether a command was still
        // running.
        save.putInt("progressBar1", progressBar.getVisibility());
        save.putInt("clickedPos", clickedPos);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Intent i = new Intent(this, FgService.class);
        // Binding is requested on every start with BIND_AUTO_CREATE, which creates the service if
        // needed; bound records whether the request was accepted.
        bound = getApplicationContext().bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * Click handler for the up control: goes one folder up and ends the bar, unless a move is
     * waiting to be pasted in the new folder.
     */
    public void pressBack(View view) {
        navigate(currentPath+"..");
        if(actionMode != null && !cutPending) actionMode.finish();
    }

    /**
     * resultCode becomes 0 only if closeServer returns normally; field 10 is set to "f" and the
     * activity unbinds and finishes either way.
     */
    public final void stopServer() {
        int pos = serverPos;
        try {
            service.closeServer(pos);
            resultCode = 0;
        } catch (Exception e1) {
            Toast.makeText(this, "stopFTP"+ e1.getMessage(), Toast.LENGTH_LONG).show();
        }
        serverList.servers.get(serverPos).set(10, "f");
        if(bound) {
            getApplicationContext().unbindService(serviceConnection);
            bound = false;
        }
        finish();
    }

    /**
     * Shows the busy bar and blanks the model's path and entries so the list is empty until the
     * "cd" status arrives. With cacheContent set, a new list replaces the old one instead of
     * clearing it.
     */
    public final void navigate(String newPath) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        model.path = "";
        if(model.cacheContent) model.entries = new ArrayList<>(1);
        else model.entries.clear();
        adapter.notifyDataSetChanged();
        sendCommand(newPath);
    }

    /**
     * put waits while the queue has no room; if the wait is interrupted, the command is dropped
     * without notice.
     */
    public final void sendCommand(String cmd) {
        try {
            commandQueue.put(cmd);
        } catch (InterruptedException ignored){}
    }

    /**
     * The message is built from the current arrays, e.g. "Delete 3 items ?"; any other type keeps
     * the previous message. Cancelling is turned off, so only Yes or No closes the dialog.
     */
    public final void confirm(String type) {
        if(dialogBuilder == null) dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(false);
        DialogInterface.OnClickListener ocl = new DialogClickListener(this, type,2);
        dialogBuilder.setPositiveButton("Yes", ocl);
        DialogCancelListener cl = new DialogCancelListener(3);
        dialogBuilder.setNegativeButton("No", cl);
        if(type.matches("Delete")) {
            dialogBuilder.setMessage(type +" " + selectedFiles.length + " items ?");
        }else if(type.matches("Download")) {
            dialogBuilder.setMessage(type +" " + downloadItems.length + " items ?");
        }
        dialogBuilder.create().show();
    }

    @Override
    public void onItemClick(int position, boolean isDirectory) {
        // Saved before anything else so onPrepareActionMode sees the row that changed the
        // selection.
        clickedPos = position;
        if(model.multiSelect) {
            updateSelection(position, isDirectory);
        } else {
            char type = model.getType(position);
            // Rows of type 'd' or 'l' are opened as folders using the model's full path. Any other
            // row is sent as "o" plus its index, e.g. "o7".
            if(type == 'd' || type == 'l'){
                navigate(model.getPath(position, true));
            } else {
                sendCommand("o" + position);
            }
        }
    }

    /**
     * Adds or removes one index and keeps the bar in step. Reaching two invalidates it, dropping
     * to one invalidates it so item 4 depends on the clicked row again, and reaching zero finishes
     * it.
     */
    public final void updateSelection(int pos, boolean checked) {
        int i = pos;
        if (checked){
            FileListModel m = model;
            m.selected.add(i);
            int size = m.selected.size();
            // Going from one item to two invalidates the bar so onPrepareActionMode hides item 4.
            if(size == 2) actionMode.invalidate();
            actionMode.setTitle(Integer.toString(size));
        } else {
            FileListModel m = model;
            m.selected.remove(i);
            int size = m.selected.size();
            actionMode.setTitle(Integer.toString(size));
            if(size <= 1) {
                if(size == 0) actionMode.finish();
                else actionMode.invalidate();
            }
        }
    }

}
