/*
 * Shows a single-choice list of languages in a RecyclerView, one row per Language with its name
 * and a radio button. The caller hands the list in through setItems. Tapping a row rewrites the
 * checked flag of every item and redraws all rows. About 300 ms later it reports the tapped
 * language and its radio state to the fragment's listener. There is no header row, so adapter
 * positions map straight onto list indexes.
 */
package space.booster.models.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import space.booster.R;
import space.booster.models.Language;
import space.booster.models.RunningApp;
import space.booster.ui.fragments.FragmentLanguages;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ItemViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ITEM = 1;

    private Context mContext;
    private List<Language> mItems = new ArrayList<>();
    private PackageManager packageManager;
    FragmentLanguages.ListActionListener mListActionListener;

    public LanguageAdapter(Context ctx, FragmentLanguages.ListActionListener listActionListener) {
        mContext = ctx;
        packageManager = mContext.getPackageManager();
        mListActionListener = listActionListener;
        // Stable ids come from getItemId, so RecyclerView can match rows by id across
        // notifyDataSetChanged.
        setHasStableIds(true);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return  new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_language, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder viewHolder,final int position) {

            final Language item = mItems.get(position);
            viewHolder.mName.setText(item.getName());
            viewHolder.mRadio.setChecked(item.isChecked());
            viewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Selection is matched by name, not by object: every language whose name
                    // equals the tapped one becomes checked and all others unchecked, so two
                    // entries with the same name would both end up checked.
                    for (Language language : mItems) {
                        if (!language.getName().equals(item.getName())) {
                            language.setChecked(false);

                        } else {
                            language.setChecked(true);
                        }
                    }
                    // Rebinding all rows is what moves the radio marks, since changing item fields
                    // alone does not touch the views.
                    notifyDataSetChanged();

                    // The listener call runs 300 ms later on a Handler for the current thread's
                    // looper; the checked flag it passes is read from the holder's radio at that
                    // moment, after the rebind has set it from item.isChecked().
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListActionListener.onClick(item, viewHolder.mRadio.isChecked());
                            Log.d("onClick", item.getName() + " " + viewHolder.mRadio.isChecked());
                        }
                    }, 300);
                }
            });

    }


    @Override
    public long getItemId(int i) {
        Language item = mItems.get(i);
        // The id is the item's hashCode widened to long; a null entry gets id 0.
        return item != null ? item.hashCode() : 0;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private void removeItemFromList(int position, RunningApp item) {
        //update recycler view with animation
        notifyItemRemoved(position + 1);
    }

    public void setItems(List<Language> items) {
        // The given list is kept by reference, not copied, so later changes by the caller show up
        // here but only redraw after another notify call.
        mItems = items;
        notifyDataSetChanged();
    }

    public void trashItems() {
        // A fresh empty list replaces the old one, leaving the caller's list untouched.
        mItems = new ArrayList<>();
        notifyDataSetChanged();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout root;
        private TextView mName;
        private RadioButton mRadio;

        public ItemViewHolder(View itemView) {
            super(itemView);
            root = ((LinearLayout) itemView.findViewById(R.id.root));
            mRadio = ((RadioButton) itemView.findViewById(R.id.radio));
            mName = ((TextView) itemView.findViewById(R.id.tv_language));

        }
    }
}
