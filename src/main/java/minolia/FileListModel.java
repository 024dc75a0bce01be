/*
 * Holds one directory listing as string arrays and builds full paths for its entries against the
 * current folder path. In each array, field 0 starts with the type letter, field 1 holds the size,
 * field 2 the date text and field 3 the name. The date format is static, so creating any model
 * resets it for all of them.
 */
package minolia;

import android.webkit.MimeTypeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

public final class FileListModel {
  public static SimpleDateFormat dateFormat;
  public boolean cacheContent = false;
  public String lastExtension = "none";
  public String mimeType = "none";
  public MimeTypeMap mimeMap;
  public int sortMode;

  public String path = "";
  public boolean multiSelect = false;
  public HashSet<Integer> selected = new HashSet<>();

  public ArrayList<String[]> entries = new ArrayList<>();

  public FileListModel() {
    dateFormat = new SimpleDateFormat("MMM dd yyyy hh:mm", Locale.US);
    this.sortMode = 2;
    mimeMap = MimeTypeMap.getSingleton();
    cacheContent = Boolean.parseBoolean(ServerList.settings.get("cacheContent"));
  }

  public void addEntries(ArrayList<String[]> list) {
    this.entries.addAll(list);
  }

  /**
   * Folders get a trailing slash. In folder "/pub/", a link entry "ln -> sub" gives "/pub/sub"
   * when followed and "/pub/ln" when not. A target starting with "/" is returned unchanged.
   */
  public String getPath(int position, boolean followSymLinks) {
    String path = this.entries.get(position)[3];
    switch (this.entries.get(position)[0].charAt(0)) {
      case 'd':
        return this.path + path + "/";
      case 'l':
        int pos = path.indexOf(" -> ");
        if (pos == -1) {
          return this.path + path;
        }
        if (followSymLinks) {
          String target = path.substring(pos + 4);
          // An absolute link target is returned as it is
          if(target.charAt(0) == '/'){
            return target;
          }
          return this.path + target;
        } else {
          return this.path + path.substring(0, pos);
        }

      default:
        return this.path + path;
    }
  }

  public String getName(int position) {
    return entries.get(position)[3];
  }

  public long getSize(int position) {
    // A size field that is not a whole number makes parseLong throw NumberFormatException.
    return Long.parseLong(entries.get(position)[1]);
  }

  public void setMultiSelect(boolean value) {
    if (value) {
      multiSelect = true;
    } else {
      // Leaving multi-select mode also drops every selected position.
      multiSelect = false;
      selected.clear();
    }
  }

  public Character getType(int position) {
    return entries.get(position)[0].charAt(0);
  }

  public void setPath(String path) {
    this.path = path;
  }
}
