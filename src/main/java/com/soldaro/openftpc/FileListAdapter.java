/*
 * Shows the model's directory entries in a RecyclerView, one two-line label per row: the name,
 * then permissions and a readable size in smaller gray text, with an icon picked by entry type.
 * Rows are inflated into FileViewHolder, which gets the same listener and model. A row is
 * highlighted only when the model's multiSelect flag is on and its selected positions contain that
 * row, so rebinding after either changes refreshes the highlight.
 */
package com.soldaro.openftpc;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import minolia.FileListModel;

import java.util.Locale;

public final class FileListAdapter extends RecyclerView.Adapter {

    public final Context context;
    public final FileListModel model;
    /**
     * Handed to every new FileViewHolder; the constructor takes an FtpActivity, which the holder's
     * long-click code casts it back to.
     */
    public FileItemListener listener;

    public interface FileItemListener {
        void onItemClick(int position, boolean isSelected);
    }

    public FileListAdapter(FtpActivity context, FileListModel model, FtpActivity listener) {
        this.context = context;
        this.model = model;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        if (null == model) {
            return 0;
        } else {
            return model.entries.size();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FileViewHolder holder = (FileViewHolder) viewHolder;
        int len;
        String options;
        Character type = this.model.getType(position);
        String name = this.model.getName(position);
        // Each entry is a String array: index 2 holds permissions and index 1 the size as digits,
        // which Double.parseDouble must accept.
        String permissions = this.model.entries.get(position)[2];
        int id = name.length();
        permissions += "   ";
        String size = this.model.entries.get(position)[1];
        double Size = Double.parseDouble(size);
        // The number of digits decides the unit shown
        if (size.length() < 4) {
            // Fewer than four digits: "512" prints as "512.0 bytes", since the value passes
            // through a double.
            size = String.valueOf(Size) + " bytes";
        } else if (size.length() < 7) {
            // Four to six digits: "2048" gives 2048 / 1024 = "2.00 KB"; Locale.US keeps the
            // decimal point a dot.
            double newSize = Size / 1024.0;
            size = String.format(Locale.US, "%.2f", new Object[]{newSize});
            size += " KB";
        } else {
            // Seven or more digits: "3145728" gives 3145728 / 1048576 = "3.00 MB".
            double newSize = Size / (1024.0 * 1024.0);
            size = String.format(Locale.US, "%.2f", new Object[]{newSize});
            size += " MB";
        }
        options = permissions + size;
        len = options.length();
        SpannableString spanString = new SpannableString(name + "\n" + options);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.GRAY);
        // id + len + 1 equals the full text length (name, newline, options), so both spans run
        // from the newline to the end.
        spanString.setSpan(span, id, id + len+1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spanString.setSpan(new RelativeSizeSpan(0.85f), id, id + len+1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        if (type=='d') {
            ((FileViewHolder) viewHolder).label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_folder_24, 0, 0, 0);
        } else if (type=='l') {
            ((FileViewHolder) viewHolder).label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_shortcut_24, 0, 0, 0);
        } else {
            ((FileViewHolder) viewHolder).label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_insert_drive_file_24, 0, 0, 0);
        }
        (holder).label.setText(spanString);
        (holder).label.setSelected(this.model.multiSelect && this.model.selected.contains(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.context).inflate(R.layout.document_list, parent, false);
        return new FileViewHolder(v, this.listener, this.model);
    }
}
