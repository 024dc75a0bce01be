/*
 * Handles taps and long presses on one file row by toggling the label's selected state and
 * reporting to the listener. A tap toggles only while the model is in multi-select and otherwise
 * reports false. A long press always toggles and records the position on the FtpActivity. If
 * multi-select is already on, it updates the selection; otherwise it adds the position, turns
 * multi-select on and refreshes the action mode.
 */
package com.soldaro.openftpc;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import minolia.FileListModel;

public final class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
    public TextView label;
    /**
     * Must be an FtpActivity, since onLongClick casts it.
     */
    public FileListAdapter.FileItemListener listener;
    public FileListModel model;

    public FileViewHolder(View v, FileListAdapter.FileItemListener listener, FileListModel model) {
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
        if (this.model.multiSelect) {
            if (this.label.isSelected()) {
                this.label.setSelected(false);
            } else {
                this.label.setSelected(true);
                s=true;
            }
        }
        // The position is read with getAdapterPosition at event time rather than stored at bind
        // time.
        listener.onItemClick(getAdapterPosition(),s);
    }

    @Override
    public boolean onLongClick(View v) {
        if (this.label.isSelected()) {
            this.label.setSelected(false);
            ((FtpActivity) listener).clickedPos=getAdapterPosition();
            // When multi-select is already on, only this position is passed on, with false since
            // the row was just cleared.
            if (((FtpActivity) listener).model.multiSelect){
                ((FtpActivity) listener).updateSelection(getAdapterPosition(), false);
                return true;
            }
            ((FtpActivity) listener).model.selected.add(getAdapterPosition());
            ((FtpActivity) listener).model.setMultiSelect(true);
            ((FtpActivity) listener).updateActionMode();
        } else {
            this.label.setSelected(true);
            ((FtpActivity) listener).clickedPos=getAdapterPosition();
            if (((FtpActivity) listener).model.multiSelect){
                ((FtpActivity) listener).updateSelection(getAdapterPosition(), true);
                return true;
            }
            ((FtpActivity) listener).model.selected.add(getAdapterPosition());
            ((FtpActivity) listener).model.setMultiSelect(true);
            ((FtpActivity) listener).updateActionMode();
        }
        return true;
    }
}
