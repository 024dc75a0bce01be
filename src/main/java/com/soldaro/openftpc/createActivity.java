/*
 * Form screen for adding, editing or copying a server entry, chosen by the "option" extra and kept
 * across recreation by onSaveInstanceState. Each server is stored in the "sii" SharedPreferences
 * under its name as one "||"-joined string. populateFields splits that string into the form, and
 * saveData validates the form and writes it back in the same field order. One result launcher
 * serves the FtpActivity remote-directory picker and the document-tree pickers for the local and
 * sync folders; picking a sync folder then offers a sync schedule. Only a successful save sets
 * result code 10, 11 or 12 and finishes.
 */
package com.soldaro.openftpc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.util.Objects;
import java.util.StringTokenizer;

import minolia.DialogCancelListener;
import minolia.DialogClickListener;
import minolia.SortOptionListener;

public class createActivity extends AppCompatActivity {
    /**
     * Store named "sii"; the keys are server names and the values are the "||" entry strings built
     * in saveData.
     */
    public SharedPreferences prefs;
    /**
     * One of "NEW_HOST", "EDIT_HOST" or "COPY_HOST"; also shown as the toolbar title.
     */
    public String action;
    /**
     * Set by selectSyncDirectory so the next picked tree becomes the sync folder; takeFolder
     * clears it.
     */
    public boolean syncMode = false;
    public Uri localUri = null;
    public Uri syncUri = null;
    public String serverName;
    /** The name in the form when the sync schedule is offered: the scheduled job's key. */
    public String configName;
    /**
     * 10 for a new host, 11 for an edit, 12 for a copy; copied to resultCode only once a save
     * succeeds.
     */
    public int pendingResult;
    private static final int RESULT_NONE = RESULT_OK;
    /**
     * Stays RESULT_OK until a save succeeds; onDestroy passes it to setResult.
     */
    public int resultCode = RESULT_NONE;
    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity starts. Results from FtpActivity carry a "selectedDir" extra and document-tree
     * results do not, which is how the callback tells them apart.
     */
    public ActivityResultLauncher<Intent> directoryPicker =  registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A folder tree (local or sync folder) comes without "selectedDir".
                Intent picked = result.getData();
                // Nothing happens when the picker returns no Intent, as on cancel.
                if (picked == null)
                    return;
                if (picked.getData() != null && !picked.hasExtra("selectedDir")) {
                    takeFolder(picked.getData());
                    return;
                }
                // Appends the part of the chosen path beyond the field's current text, adding "/"
                // only when that text is non-empty and does not end with one. For example, field
                // "/pub/" with path "/pub/docs" gives "/pub/docs", and an empty field takes the
                // whole path. The path must be at least as long as the trimmed text, or substring
                // throws.
                if(picked.getData() != null) {
                    String d=picked.getStringExtra("selectedDir");
                    if (((EditText) findViewById(R.id.remote_dir)).getText().toString().trim().endsWith("/")||
                            ((EditText) findViewById(R.id.remote_dir)).getText().toString().trim().equals(""))
                        ((EditText) findViewById(R.id.remote_dir)).setText(
                                ((EditText) findViewById(R.id.remote_dir)).getText().toString().trim() +
                                        d.substring(((EditText) findViewById(R.id.remote_dir)).getText().toString().trim().length()));
                    else
                        ((EditText) findViewById(R.id.remote_dir)).setText(
                                ((EditText) findViewById(R.id.remote_dir)).getText().toString().trim() +
                                        "/" + d.substring(((EditText) findViewById(R.id.remote_dir)).getText().toString().trim().length()));
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create);
        Toolbar toolbar = findViewById(R.id.common_toolbar_create);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.prefs = getSharedPreferences(
                "sii", Context.MODE_PRIVATE);
        // Saved state takes priority over the launch Intent, so a recreated screen keeps its
        // server and mode; one of the two must supply these extras.
        Bundle extras = savedInstanceState != null ?
                savedInstanceState : getIntent().getExtras();
        this.serverName = extras.getString("server");
        this.action = extras.getString("option");

        Objects.requireNonNull(getSupportActionBar()).setTitle(this.action);
        if (this.action.matches("EDIT_HOST")) {
            pendingResult = 11;
            this.populateFields(serverName);
        } else if (this.action.matches("COPY_HOST")) {
            pendingResult = 12;
            this.populateFields(serverName);
        } else {
            pendingResult = 10;//Adding new host 10
        }
    }

    @Override
    public void onDestroy() {
        setResult(resultCode);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("server", this.serverName);
        outState.putString("option", this.action);
    }

    /**
     * Fills the form from the stored entry. Field 0 is the type, 2 the host, 3 the port, 4 the
     * user, 5 the password, 6 the remote dir, 7 the mode flag and 8 the folders; fields 1 (name)
     * and 9 (time) are not read here.
     */
    public void populateFields(String serverName) {
        EditText serverNameEditText  = findViewById(R.id.server);
        // Editing keeps the name fixed because it is the storage key; a copy gets a "_copy" suffix
        // so that saving creates a new key.
        if (this.action.matches("EDIT_HOST")) {
            serverNameEditText.setText(serverName);
            serverNameEditText.setEnabled(false);//Disabling editing
        }
        else
            serverNameEditText.setText(serverName + "_copy");//Copying

        TextView hostDetailsTextView = findViewById(R.id.host);
        TextView passwordTextView = findViewById(R.id.password);
        TextView remoteDirTextView = findViewById(R.id.remote_dir);
        SwitchCompat switchCompat = findViewById(R.id.mode);

        // The pipes are escaped because split takes a regex. A missing key yields a single empty
        // field, so reading the later fields would throw; the entry must exist with at least nine
        // fields.
        String[] serverDetails = prefs.getString(serverName, "").split("\\|\\|");//Splitting with ||
        String netType = serverDetails[0];
        RadioGroup radioGroup = findViewById(R.id.radio_group);
        int id;
        // Any type other than "FTP" or "FTPS" selects the FTPES button.
        if(netType.matches("FTP"))
            id = R.id.ftp_button;
        else if(netType.matches("FTPS"))
            id = R.id.ftps_button;
        else
            id = R.id.ftpes_button;
        radioGroup.check(id);
        // Rebuilt in the user@host:port form that saveData parses back.
        hostDetailsTextView.setText(serverDetails[4] + "@" + serverDetails[2] + ":" + serverDetails[3]);
        passwordTextView.setText(serverDetails[5]);
        remoteDirTextView.setText(serverDetails[6]);
        switchCompat.setChecked(Boolean.parseBoolean(serverDetails[7]));
        String[] folders=serverDetails[8].split("\\<\\>");
        // The first part is the local Uri; a second part is the sync Uri.
        if(folders.length>1){
            // The text "null" is the marker saveData writes for an absent folder.
            if(!(folders[1].matches("null")))
                syncUri= Uri.parse(folders[1]);
        }
        if(!(folders[0].matches("null")))
            localUri= Uri.parse(folders[0]);
    }

    /**
     * This function is called when the save button is pressed.  It saves the data to the internal storage.
     */
    public void saveData(View view) {
        // A button must be checked, since its label becomes the stored type; the labels must read
        // "FTP" and "FTPS" for populateFields to restore those choices.
        RadioGroup radioGroup = findViewById(R.id.radio_group);
        int checkedRadioButtonId = radioGroup.getCheckedRadioButtonId();
        RadioButton radioButton = radioGroup.findViewById(checkedRadioButtonId);
        String netType = radioButton.getText().toString().trim();


        EditText serverName = findViewById(R.id.server);
        EditText hostDetailsEditText = findViewById(R.id.host);
        EditText passwordEditText = findViewById(R.id.password);
        EditText remoteDirEditText = findViewById(R.id.remote_dir);
        SwitchCompat switchCompat = findViewById(R.id.mode);

        String name = serverName.getText().toString().trim();
        Boolean proceed;
        if (name.equals("")) {
            Toast.makeText(this, name + " !! Empty Name ",
                    Toast.LENGTH_LONG).show();
            return;
        }


        String hostDetails = hostDetailsEditText.getText().toString().trim();
        // The last "@" splits user from host, so "a@b@host:21" gives user "a@b".
        int index = hostDetails.lastIndexOf("@");
        if (index == -1) {
            Toast.makeText(this, "Invalid Entry : username@hostname:port",
                    Toast.LENGTH_LONG).show();
            return;
        }


        String hostName;
        String port;
        String userName;

        index = index + 1;
        // Rejects an entry ending in "@", which has no host part.
        if (index == hostDetails.length()) {
            Toast.makeText(this, "Invalid Entry : username@hostname:port",
                    Toast.LENGTH_LONG).show();
            return;
        }
        userName = hostDetails.substring(0, index - 1);
        StringTokenizer str = new StringTokenizer(hostDetails.substring(index), ":");
        // Exactly two ':'-separated tokens are needed. StringTokenizer merges adjacent colons, so
        // "host::21" passes while "host" and "host:21:x" are rejected.
        if (str.countTokens() != 2) {
            Toast.makeText(this, "Invalid Entry : username@hostname:port",
                    Toast.LENGTH_LONG).show();
            return;
        }
        hostName = "";
        port = "21";
        // Runs once because of the two-token check, so the defaults above are always replaced.
        while (str.hasMoreTokens()) {
            hostName = str.nextToken();
            port = str.nextToken();
        }

        String password = passwordEditText.getText().toString().trim();
        if (password.equals("")) {
            Toast.makeText(this, password + " !! Empty Password ",
                    Toast.LENGTH_LONG).show();
            return;
        }

        String remoteDir = remoteDirEditText.getText().toString().trim();
        boolean localDir = switchCompat.isChecked();
        // The result is "local", "local<>sync", "null<>sync" or "null", matching what
        // populateFields splits.
        String folders="null";
        if(localUri!=null){
            folders=localUri.toString();
            if(syncUri!=null)
                folders+="<>"+ syncUri.toString();
        }else if(syncUri!=null){
            folders+="<>"+ syncUri.toString();
        }

        // Saved in seconds since the epoch.
        long time = System.currentTimeMillis() / 1000;
        // The field order here must match the indices populateFields reads, and no value may
        // contain "||", since reading splits on it.
        String entry=netType + "||" + name + "||" + hostName + "||" + port + "||" + userName + "||" + password +
                "||" + remoteDir + "||" + localDir + "||" + folders + "||" + time;
        proceed=true;
        // Only new and copied hosts are checked for an existing key; an edit overwrites its own
        // entry.
        if (this.action.matches("NEW_HOST") || this.action.matches("COPY_HOST")) {
            if (!(this.prefs.getString(name, "Nothing").matches("Nothing"))) {
                proceed=false;
                Toast.makeText(this, name + " !! Already Exists ",
                        Toast.LENGTH_LONG).show();
            }
        }

        if(proceed) {
            SharedPreferences.Editor editor = this.prefs.edit();
            try {
                editor.putString(name, entry);
                editor.commit();
            } catch (Exception e) {
                proceed=false;
                Toast.makeText(this, "Incorrect Entry :" + e.getMessage(),
                        Toast.LENGTH_LONG).show();
            }
        }

        if(proceed){
            // The caller receives the name and the full entry string under "server" and "data".
            Intent resultIntent = new Intent();
            resultIntent.putExtra("server", name);
            resultIntent.putExtra("data",entry);
            // Also stored in resultCode so onDestroy repeats the same code.
            resultCode = pendingResult;
            setResult(resultCode, resultIntent);
            finish();
        }
    }

    /**
     * Keeps access to a picked folder tree and stores it as the local folder, or as the sync
     * folder after selectSyncDirectory, which then offers the sync schedule.
     */
    public void takeFolder(Uri tree) {
        // Keeps read and write access across restarts; this needs the persistable grant flag set
        // in selectLocalDirectory.
        getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (!syncMode) {
            localUri = tree;
            return;
        }
        syncMode = false;
        syncUri = tree;
        configName = ((EditText) findViewById(R.id.server)).getText().toString().trim();
        // A one-element array lets the dialog listeners share and change the choice; 1 preselects
        // "Every day".
        final int[] choice = {1};
        new AlertDialog.Builder(this)
                .setTitle("Sync schedule")
                .setSingleChoiceItems(new CharSequence[]{"Every hour", "Every day", "Every 30 days", "Every 10800 days"},
                        choice[0], new SortOptionListener(choice, 1))
                .setPositiveButton("Schedule", new DialogClickListener(this, choice, 3))
                .setNegativeButton("Not now", new DialogCancelListener(5))
                .show();
    }

    public void selectDirectory(View view) {
        // FtpActivity's result is handled by the "selectedDir" branch of directoryPicker.
        Intent in=new Intent(this, FtpActivity.class);
        directoryPicker.launch(in);
    }

    public void selectLocalDirectory(View view) {
        Intent in = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        this.directoryPicker.launch(in);
    }

    public void selectSyncDirectory(View view) {
        // Set before launching so the shared callback sends the picked tree to the sync folder.
        this.syncMode = true;
        selectLocalDirectory(view);
    }
}
