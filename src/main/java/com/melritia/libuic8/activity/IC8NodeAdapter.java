/*
 * Lets a RecyclerView adapter work through its holder type: create it from a view, bind an
 * IC8Node, refresh its view, expose its image.
 */
package com.melritia.libuic8.activity;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.melritia.libcentric8.model.IC8Node;

public interface IC8NodeAdapter<VH extends RecyclerView.ViewHolder>
{
    void updateItemView(final VH holder);
    void setup(final VH holder, final IC8Node node);
    VH getHolder(final View view);
    ImageView getImageView(final VH holder);
}
