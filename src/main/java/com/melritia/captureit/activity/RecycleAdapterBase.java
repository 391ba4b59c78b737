package com.melritia.captureit.activity;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base class for recycler adapters implementing IC8RecyclerAdapter
 *
 */
public abstract class RecycleAdapterBase<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements IC8RecyclerAdapter  {

}
