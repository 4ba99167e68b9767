package com.melbezo.newtoplib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the categories in the grid, one row layout each, and filters them by name.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ItemRowHolder> implements Filterable {

    private final Context mContext;
    private final ArrayList<ItemCategory> dataList;
    private ArrayList<ItemCategory> filteredList;
    private final int rowLayout;

    public CategoryAdapter(Context context, ArrayList<ItemCategory> dataList, int rowLayout, RecyclerView recyclerView) {
        this.mContext = context;
        this.dataList = dataList;
        this.filteredList = dataList;
        this.rowLayout = rowLayout;
    }

    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(rowLayout, parent, false);
        return new ItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(ItemRowHolder holder, int position) {
        holder.text.setText(filteredList.get(position).getCategoryName());
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                ArrayList<ItemCategory> result = new ArrayList<>();
                for (ItemCategory item : dataList) {
                    if (item.getCategoryName().toLowerCase(Locale.ROOT).contains(query)) {
                        result.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredList = (ArrayList<ItemCategory>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    static class ItemRowHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ItemRowHolder(View view) {
            super(view);
            text = view.findViewById(R.id.text);
        }
    }
}
