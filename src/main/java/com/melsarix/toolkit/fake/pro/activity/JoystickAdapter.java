/*
 * Shows a list of images as rows with one radio button checked at a time, and saves which row is
 * chosen. The selected index is loaded from JoystickPreferences in the constructor. A click on
 * either a row's image or its radio button goes to selectPosition, which saves the new index,
 * passes it to the activity's showVersionLayout, and rebinds the old and new rows so the check
 * mark moves.
 */
package com.melsarix.toolkit.fake.pro.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import java.util.List;

import app.favorites.JoystickPreferences;

public class JoystickAdapter extends RecyclerView.Adapter {
    private final JoystickActivity activity;
    /**
     * Raw list whose elements must be Integer drawable resource ids, because bindItem casts each
     * one to Integer.
     */
    private final List items;
    /**
     * Compared only by equality in bindItem, so a stored index outside the list leaves every row
     * unchecked.
     */
    private int selectedPosition;

    public JoystickAdapter(JoystickActivity activity, List items) {
        this.activity = activity;
        this.items = items;
        this.selectedPosition = JoystickPreferences.getSelectedJoystick(activity);
    }

    private void onRadioClick(JoystickViewHolder holder, View view) {
        selectPosition(holder);
    }

    private void onImageClick(JoystickViewHolder holder, View view) {
        selectPosition(holder);
    }

    /**
     * Saves the choice first, then updates the activity, then refreshes the rows.
     */
    private void selectPosition(JoystickViewHolder holder) {
        int previousSelected = this.selectedPosition;
        this.selectedPosition = holder.getAdapterPosition();

        JoystickPreferences.setSelectedJoystick(activity, selectedPosition);
        activity.showVersionLayout(selectedPosition);

        // Both rows are refreshed so the old one unchecks and the new one checks. Clicking the row
        // that is already selected simply rebinds that same row twice.
        notifyItemChanged(previousSelected);
        notifyItemChanged(selectedPosition);
    }

    public void bindItem(JoystickViewHolder holder, int position) {
        holder.imageView.setImageResource(((Integer) items.get(position)));
        holder.radioButton.setChecked(position == selectedPosition);

        // The listeners are attached again on every bind and capture the holder rather than the
        // position, so selectPosition reads the holder's position at click time.
        holder.radioButton.setOnClickListener(view -> onRadioClick(holder, view));
        holder.imageView.setOnClickListener(view -> onImageClick(holder, view));

    }

    @Override
    public JoystickAdapter.JoystickViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(activity).inflate(R.layout.joystick_list_item, viewGroup, false);
        return new JoystickViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JoystickAdapter.JoystickViewHolder viewHolder = (JoystickAdapter.JoystickViewHolder) holder;
        bindItem(viewHolder, position);
    }

    public static class JoystickViewHolder extends RecyclerView.ViewHolder {
        AppCompatImageView imageView;
        RadioButton radioButton;

        public JoystickViewHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(R.id.imageView);
            this.radioButton = itemView.findViewById(R.id.radioButton);
        }
    }
}
