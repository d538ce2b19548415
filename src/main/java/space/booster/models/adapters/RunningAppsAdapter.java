/*
 * Lists running apps under a single optimization header in a RecyclerView. Adapter position 0 is
 * the header and position n shows mItems[n - 1], so getItemCount, getItemViewType, getItemId and
 * onBindViewHolder all apply the same one-row offset. Each app row shows icon, name and uptime.
 * When the stop button's ripple finishes, the row hands its RunningApp to the cooling fragment's
 * listener. The header's switch and three shade images show the optimization flag kept in Prefs
 * and also write it back.
 */
package space.booster.models.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import space.booster.R;
import space.booster.models.RunningApp;
import space.booster.ui.fragments.FragmentCooling;
import space.booster.ui.widgets.FontTextView;
import space.booster.ui.widgets.RippleEffectFrameLayout;
import space.booster.utils.Prefs;
import space.booster.utils.Utils;

public class RunningAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row types returned by getItemViewType and checked in onCreateViewHolder; any type other than
     * the header builds an app row.
     */
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ITEM = 1;

    private Context mContext;
    private List<RunningApp> mItems = new ArrayList<>();
    private PackageManager packageManager;
    FragmentCooling.ListActionListener mListActionListener;

    public RunningAppsAdapter(Context ctx, FragmentCooling.ListActionListener listActionListener) {
        mContext = ctx;
        packageManager = mContext.getPackageManager();
        mListActionListener = listActionListener;
        // Stable ids come from getItemId, letting RecyclerView keep rows matched across
        // notifyDataSetChanged.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == VIEW_TYPE_HEADER) {
            return new HeaderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.header_cool_app, viewGroup, false), mContext);
        } else {
            return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cool_app, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ItemViewHolder) {
            // Subtract one for the header: position 1 binds the first app, position 3 the third.
            final RunningApp item = mItems.get(position - 1);
            ItemViewHolder holder = (ItemViewHolder) viewHolder;

            // The package may be gone since the list was built. The row then shows the default
            // icon, not the one the recycled holder last showed.
            try {
                holder.mIcon.setImageDrawable(packageManager.getApplicationIcon(item.getPackageName()));
            } catch (PackageManager.NameNotFoundException ignored) {
                holder.mIcon.setImageDrawable(packageManager.getDefaultActivityIcon());
            }
            holder.mName.setText(item.getApplicationName());
            // Uptime goes through Utils.msecToNormalTime, so getUpTime is treated as milliseconds.
            holder.mUpTime.setText(Utils.msecToNormalTime(item.getUpTime()));

            // The listener is set on every bind, so a recycled holder reports the app it now
            // shows, not the one it was first bound to.
            holder.mBtnStop.setOnRippleCompleteListener(new RippleEffectFrameLayout.OnRippleCompleteListener() {
                @Override
                public void onComplete(RippleEffectFrameLayout rippleView) {
                    mListActionListener.onClick(item);
                }
            });
        } else {
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;

            // Binding sets the header's look straight from the stored flag: the shades are fully
            // visible and the switch is on when optimization is enabled, and they are hidden and
            // off otherwise. When setChecked changes the switch state, it also fires the listener
            // in HeaderViewHolder, which plays the fades and writes the same value back to Prefs.
            if (Prefs.isOptimization(mContext)) {
                holder.imgCpu.setAlpha(1f);
                holder.imgBattery.setAlpha(1f);
                holder.imgScreen.setAlpha(1f);
                holder.switchOptimiztion.setChecked(true);
            } else {
                holder.imgCpu.setAlpha(0f);
                holder.imgBattery.setAlpha(0f);
                holder.imgScreen.setAlpha(0f);
                holder.switchOptimiztion.setChecked(false);
            }
        }
    }


    @Override
    public long getItemId(int i) {
        // Position 0 is the header, with id 0.
        RunningApp item = i > 0 ? mItems.get(i - 1) : null;
        return item != null ? item.hashCode() : 0;
    }

    @Override
    public int getItemCount() {
        // The header comes only with apps, so an empty list stays empty.
        return mItems.isEmpty() ? 0 : mItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; with three apps, positions 1 to 3 are items.
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    private void removeItemFromList(int position, RunningApp item) {
        //update recycler view with animation
        notifyItemRemoved(position + 1);
    }

    public void setItems(List<RunningApp> items) {
        // The list is kept by reference, not copied; the header and offset rows appear only if it
        // is non-empty.
        mItems = items;
        notifyDataSetChanged();
    }

    public void trashItems() {
        mItems = new ArrayList<>();
        notifyDataSetChanged();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView mIcon;
        private TextView mName;
        private TextView mUpTime;
        private RippleEffectFrameLayout mBtnStop;

        public ItemViewHolder(View itemView) {
            super(itemView);

            mIcon = ((ImageView) itemView.findViewById(R.id.img_icon));
            mName = ((TextView) itemView.findViewById(R.id.tv_app_name));
            mUpTime = ((TextView) itemView.findViewById(R.id.tv_app_uptime));
            mBtnStop = (RippleEffectFrameLayout) itemView.findViewById(R.id.btn_stop);

        }
    }

    /**
     * Header row holding the optimization switch and the CPU, battery and screen shade images.
     * fadeIn and fadeOut are loaded once per holder and reused on every toggle.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private FontTextView tvOptimization;
        private SwitchCompat switchOptimiztion;
        private ImageView imgCpu;
        private ImageView imgBattery;
        private ImageView imgScreen;
        private FontTextView tvCPU;
        private FontTextView tvBattery;
        private FontTextView tvScreen;
        private Animation fadeIn;
        private Animation fadeOut;

        public HeaderViewHolder(View itemView, final Context ctx) {
            super(itemView);
            tvOptimization = ((FontTextView) itemView.findViewById(R.id.tv_sup_optimization));
            switchOptimiztion = ((SwitchCompat) itemView.findViewById(R.id.sc_optimization));
            imgCpu = ((ImageView) itemView.findViewById(R.id.img_shad_cpu));
            imgBattery = ((ImageView) itemView.findViewById(R.id.img_shad_battery));
            imgScreen = ((ImageView) itemView.findViewById(R.id.img_shad_screen));
            fadeIn = AnimationUtils.loadAnimation(ctx, R.anim.fade_in);
            fadeOut = AnimationUtils.loadAnimation(ctx, R.anim.fade_out);

            switchOptimiztion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning on first sets the shades opaque so fade_out plays from full view;
                    // turning off only plays fade_in over whatever alpha the views already have.
                    if (isChecked) {
                        imgCpu.setAlpha(1f);
                        imgBattery.setAlpha(1f);
                        imgScreen.setAlpha(1f);
                        imgCpu.startAnimation(fadeOut);
                        imgBattery.startAnimation(fadeOut);
                        imgScreen.startAnimation(fadeOut);
                    } else {
                        imgCpu.startAnimation(fadeIn);
                        imgBattery.startAnimation(fadeIn);
                        imgScreen.startAnimation(fadeIn);
                    }
                    // Each toggle, whether by the user or by a bind's setChecked, stores the new
                    // state, and the next bind reads it back.
                    Prefs.setOptimization(ctx, isChecked);
                }
            });

        }
    }
}
