/*
 * Lists saved servers in a RecyclerView, each row a label with the host name over a smaller gray
 * line holding a protocol URL and a relative last-change time. Each server is a list of strings
 * read by fixed index. Two of those fields are flags that choose the status icon and the selected
 * highlight. Rows use HostViewHolder with the same listener and model, so click handling sees the
 * list this adapter draws.
 */
package com.soldaro.openftpc;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import minolia.ServerList;

public final class HostListAdapter extends RecyclerView.Adapter {

    public final Context context;

    public final ServerList model;

    public HostItemListener listener;

    /**
     * Both callbacks receive the row position and whether the row just became selected.
     */
    public interface HostItemListener {
        void onItemClick(int position, boolean isSelected);

        void onItemLongClick(int position, boolean isSelected);
    }

    public HostListAdapter(Context context, ServerList model, MainActivity listener) {
        this.context = context;
        this.model = model;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        HostViewHolder holder = (HostViewHolder) viewHolder;
        String hostname = this.model.getName(position);
        String serverDetails = this.model.servers.get(position).get(0).toLowerCase();
        serverDetails = serverDetails + "://";
        serverDetails = serverDetails + this.model.servers.get(position).get(2);
        serverDetails = serverDetails + "    ";
        // Index 9 is in seconds; multiplying by 1000 gives the milliseconds DateUtils expects,
        // shown relative to now, such as "5 minutes ago".
        String lastModTime = DateUtils.getRelativeTimeSpanString(Long.parseLong(this.model.servers.get(position).get(9))*1000).toString();
        serverDetails = serverDetails + lastModTime;
        SpannableString spanString = new SpannableString(hostname + "\n" + serverDetails);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.GRAY);
        // Starting at the name's length covers the newline and the whole details line.
        spanString.setSpan(span, hostname.length(), spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spanString.setSpan(new RelativeSizeSpan(0.85f), hostname.length(), spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Only the exact string "t" counts as true, here for the check icon and below for the
        // selected state.
        if (this.model.servers.get(position).get(10).equals("t")) {
            ((HostViewHolder) viewHolder).label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_check_circle_24, 0, 0, 0);
        } else {
            ((HostViewHolder) viewHolder).label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_do_disturb_24, 0, 0, 0);
        }
        (holder).label.setText(spanString);
        (holder).label.setSelected((this.model.servers.get(position).get(11)).equals("t"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.context).inflate(R.layout.document_list, parent, false);
        return new HostViewHolder(v, this.listener, this.model);
    }

    @Override
    public int getItemCount() {
        if (null == model) {
            return 0;
        } else {
            return model.servers.size();
        }
    }
}
