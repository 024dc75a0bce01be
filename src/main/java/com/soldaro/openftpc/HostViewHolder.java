/*
 * Turns taps and long presses on a server row into listener calls and toggles the label's selected
 * state to match. A tap toggles only while the model's selectionMode is on, but a long press
 * always toggles.
 */
package com.soldaro.openftpc;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import minolia.ServerList;

public final class HostViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
    public ServerList model;
    public TextView label;
    public HostListAdapter.HostItemListener listener;

    public HostViewHolder(View v, HostListAdapter.HostItemListener listener, ServerList model) {
        super(v);
        this.model = model;
        this.label = v.findViewById(R.id.customTextView);
        this.listener = listener;
        v.setOnClickListener(this);
        v.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
        boolean s = false;
        if (this.model.selectionMode) {
            if (this.label.isSelected()) {
                this.label.setSelected(false);
            } else {
                this.label.setSelected(true);
                s = true;
            }
        }
        // Outside selection mode the flag sent is always false.
        this.listener.onItemClick(getAdapterPosition(), s);
    }

    @Override
    public boolean onLongClick(View view) {
        boolean s = false;
        if (this.label.isSelected()) {
            this.label.setSelected(false);
        } else {
            this.label.setSelected(true);
            s = true;
        }
        this.listener.onItemLongClick(getAdapterPosition(), s);
        // Returns true only when the press selected the row; false tells Android the long click
        // was not consumed.
        return s;
    }
}
