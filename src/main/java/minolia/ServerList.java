package minolia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The saved hosts, one row each, as FgService reads them from the "sii" preferences. Fields of a
 * row: 0 type, 1 name (also the preference key and the session key), 2 host, 3 port, 4 user,
 * 5 password, 6 remote folder, 7 local flag, 8 local and sync folder joined by "<>", 9 last used
 * in seconds, 10 connected, 11 selected ("t" or "f"), 12 connection id.
 */
public final class ServerList {
    /** The settings, as strings, that FgService reads from the default preferences. */
    public static final HashMap<String, String> settings = new HashMap<>();

    public final ArrayList<List<String>> rows = new ArrayList<>();
    /** The same list of rows, under the names FgService and the adapters use. */
    public final ArrayList<List<String>> servers = rows;
    public final ArrayList<List<String>> entries = rows;
    public boolean selectionMode = false;
    public int selectedCount = 0;
    /** The host that a share goes to without asking; -1 for none. */
    public int defaultPosition = -1;

    /** The host's name, field 1: the preference key and the session key too. */
    public String getName(int position) {
        return rows.get(position).get(1);
    }

    public String getServer(int position) {
        return getName(position);
    }

    public String getKey(int position) {
        return getName(position);
    }

    public void add(int position, String row) {
        addServer(position, row);
    }

    /**
     * Parses one "||"-separated row into the list at the position. A row as createActivity saves
     * it gets the flags 10 and 11 as "f" and the connection id, the sum of the name's char codes;
     * a full row keeps its id and only has its flags reset.
     */
    public void addServer(int position, String row) {
        String[] fields = row.split("\\|\\|");
        ArrayList<String> d = new ArrayList<>(Arrays.asList(fields));
        if (d.size() < 13) {
            int connectionId = 0;
            for (int i = 0; i < fields[1].length(); i++) {
                connectionId += fields[1].charAt(i);
            }
            d.add(10, "f");
            d.add(11, "f");
            d.add(12, Integer.toString(connectionId));
        } else {
            d.set(10, "f");
            d.set(11, "f");
        }
        rows.add(position, d);
    }

    /** The selected rows, last first, so that a caller may remove each as it goes. */
    public int[] getSelectedPositions() {
        int[] positions = new int[rows.size()];
        int count = 0;
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).get(11).equals("t")) {
                positions[count++] = i;
            }
        }
        return Arrays.copyOf(positions, count);
    }

    public void clearSelection() {
        for (List<String> row : rows) {
            row.set(11, "f");
        }
    }
}
