/*
 * RecyclerView adapter that shows each SheetItem as a bottom_sheet_item row with its title and
 * icon and passes row taps to the MainActivity given at construction. Each ViewHolder registers
 * itself as its row's click listener and remembers the item last bound to it, so onClick reports
 * whichever item the recycled row currently shows. The activity serves both as the click target
 * and as the source of icon drawables.
 */
package com.valrolia.automaticramcleaner;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrolia.automaticramcleaner.bean.SheetItem;

import java.util.List;

class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

    private List<SheetItem> mItems;

    private MainActivity mListener;

    /**
     * The raw List is stored as given; its elements must be SheetItem or binding fails with a
     * ClassCastException.
     */
    ItemAdapter(List items, MainActivity listener){
        mItems = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot false lets RecyclerView attach the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.bottom_sheet_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        SheetItem item = mItems.get(position);
        holder.setData(item);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    /**
     * Declares the click callback shape; the adapter itself calls MainActivity.onItemClick
     * directly.
     */
    interface ItemListener {
        void onItemClick(SheetItem item);
    }


    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView textView;
        ImageView imageView;
        SheetItem item;


        /**
         * The listener is set once per holder; the item it reports is updated by setData on each
         * bind.
         */
        ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            textView = itemView.findViewById(R.id.text);
            imageView = itemView.findViewById(R.id.image);
        }


        /**
         * item.getDrawable() is a resource id, resolved through the activity.
         */
        void setData(SheetItem item) {
            this.item = item;
            textView.setText(item.getTitle());
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Do something for lollipop and above versions
                imageView.setImageDrawable(mListener.getDrawable(item.getDrawable()));
            } else{
                // do something for phones running an SDK before lollipop
                imageView.setImageDrawable(mListener.getResources().getDrawable(item.getDrawable()));
            }
        }

        @Override
        public void onClick(View v) {
            // Skips the callback when the adapter was given a null activity.
            if (mListener != null) {
                mListener.onItemClick(item);
            }
        }
    }


}
