/*
 * Lists equalizer bands, one row each, showing band number, frequency, Q factor and gain, with a
 * seek bar and a check box for changing the gain. setEqList fills the adapter's own list, and each
 * bound EqItemViewHolder wires listeners that modify the shared EqItem objects (their selected
 * flag and eq.eqGain) and report changes to the OnEqItemViewListener. Gain and seek bar progress
 * differ by a fixed offset, progress = gain + 18. Selecting a band marks every item whose position
 * field equals the tapped row's position and clears the flag on all others.
 */
package com.cyvotra.zapco.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.entity.Eq;
import com.cyvotra.zapco.entity.EqItem;
import com.cyvotra.zapco.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class EqItemRecyclerAdapter extends RecyclerView.Adapter {
    private static final String TAG = EqItemRecyclerAdapter.class.getSimpleName();
    private static final int VIEW_TYPE_RECORD_LIST = 1;
    private List<EqItem> eqList = new ArrayList<>();
    private OnEqItemViewListener onEqItemViewListener;
    /**
     * When true, frequency and Q text use the main color instead of gray; setReferenceEq redraws
     * all rows to apply it.
     */
    private boolean isReferenceEq = false;

    public EqItemRecyclerAdapter() {
    }

    public void setReferenceEq(boolean referenceEq) {
        isReferenceEq = referenceEq;
        notifyDataSetChanged();
    }

    public void setOnEqItemViewListener(OnEqItemViewListener onEqItemViewListener) {
        this.onEqItemViewListener = onEqItemViewListener;
    }

    /**
     * Copies the items into the adapter's own list, so later adds or removes on the caller's list
     * leave the adapter unchanged, though the EqItem objects themselves are shared and get
     * modified by the row listeners.
     */
    public void setEqList(List<EqItem> _list) {
        eqList.clear();
        for (EqItem eqItem : _list) {
            eqList.add(eqItem);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the internal list itself, which carries the current selected flags and any gains
     * changed by dragging.
     */
    public List<EqItem> getEqList() {
        return eqList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        Context context = parent.getContext();
        if (viewType == VIEW_TYPE_RECORD_LIST) {
            View view = View.inflate(context, R.layout.item_equalizer_control, null);
            viewHolder = new EqItemViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_RECORD_LIST) {
            ((EqItemViewHolder) holder).setDataToView(position, eqList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return eqList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_RECORD_LIST;
    }

    /**
     * eqGainChanged receives changeModifyGain true when the gain comes from dragging the seek bar
     * and false when it comes from toggling the check box.
     */
    public interface OnEqItemViewListener {
        void eqSelected(int position);

        void eqGainChanged(int position, int gain, boolean changeModifyGain);

        void onSeekBarTouch(boolean isTouch);
    }

    private class EqItemViewHolder extends RecyclerView.ViewHolder {
        private CheckBox eqControlTitle;
        private SeekBar eqSeekBar;//调节增益
        private TextView frequencyValue;//频率值
        private TextView QValueText;//q值
        private TextView eqGain;//增益值
        private View eqChLayout;
        private Context context;

        public EqItemViewHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            eqControlTitle = (CheckBox) itemView.findViewById(R.id.eqControlTitle);
            eqSeekBar = (SeekBar) itemView.findViewById(R.id.verticalSeekBar);
            frequencyValue = (TextView) itemView.findViewById(R.id.frequencyValue);
            QValueText = (TextView) itemView.findViewById(R.id.QValueText);
            eqGain = (TextView) itemView.findViewById(R.id.eqGain);
            eqChLayout = itemView.findViewById(R.id.eqChLayout);
        }

        public void setDataToView(int position, final EqItem eqItem) {
            final Eq eq = eqItem.eq;
            int eqGain = eqItem.eq.eqGain;
            //增益偏移18后作为滚动条进度
            int progress = eqGain + 18;
            eqSeekBar.setProgress(progress);
            this.eqGain.setText(String.valueOf(eqGain));
            eqControlTitle.setText(String.valueOf(position + 1));
            //设置频率值
            frequencyValue.setText(String.valueOf(eq.freq));
            QValueText.setText(String.valueOf(eq.eqFactor));

            if (isReferenceEq) {
                frequencyValue.setTextColor(context.getResources().getColor(R.color.main_color));
                QValueText.setTextColor(context.getResources().getColor(R.color.main_color));
            } else {
                frequencyValue.setTextColor(context.getResources().getColor(R.color.appGrayColor));
                QValueText.setTextColor(context.getResources().getColor(R.color.appGrayColor));
            }
            // The box shows checked whenever the band has a nonzero gain.
            eqControlTitle.setChecked(eqGain != 0);
            // Listeners are set again on every bind because a holder is reused for different rows;
            // the new ones capture the current position and item.
            setTitleCheckedListener(position, eqItem, eqControlTitle, eqSeekBar);
            setSeekBarListener(position, eqItem, eqControlTitle, eqSeekBar);

            if (eqItem.selected) {
                eqChLayout.setBackgroundResource(R.drawable.shape_eq_ch_layout_bg_active);
            } else {
                eqChLayout.setBackgroundResource(R.drawable.shape_eq_ch_layout_bg);
            }
            // Tapping the whole band layout selects the band without changing its gain.
            setEqOnClickListener(position, eqChLayout);
        }


        /**
         * 设置CheckBox点击事件
         */
        private void setTitleCheckedListener(final int position, final EqItem eqItem, final CheckBox eqControl, final SeekBar seekBar) {
            eqControl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked already holds the new state, since a CheckBox toggles itself
                    // before its click listener runs.
                    boolean isChecked = eqControl.isChecked();
                    for (EqItem eqGrid : eqList) {
                        if (eqGrid.position == position) {
                            eqGrid.selected = true;
                        } else {
                            eqGrid.selected = false;
                        }
                    }
                    onEqItemViewListener.eqSelected(position);
                    int eqGain = 0;
                    // Checking restores the band's stored modifyGain; if that is 0 there is
                    // nothing to restore, so the box is unchecked again and no gain is sent.
                    // Unchecking sends gain 0. Example: modifyGain 5 and checking gives gain 5 and
                    // progress 23.
                    if (isChecked) {
                        if (eqItem.modifyGain == 0) {
                            eqControl.setChecked(false);
                            return;
                        }
                        eqGain = eqItem.modifyGain;
                    }
                    LogUtil.d(TAG, "isChecked = " + isChecked + ",eqGain=" + eqGain);
                    int progress = eqGain + 18;
                    seekBar.setProgress(progress);
                    EqItemViewHolder.this.eqGain.setText(String.valueOf(eqGain));
                    onEqItemViewListener.eqGainChanged(position, eqGain, false);
                }
            });
        }

        /**
         * 设置滚动条 点击事件
         */
        private void setSeekBarListener(final int position, final EqItem eqItem, final CheckBox eqControl, final SeekBar seekBar) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // User moves are accepted only within 4 steps of the stored gain's
                        // progress, and each accepted move updates the stored gain, so a drag
                        // advances gradually. Example: stored gain 3 means progress 21 and an
                        // accepted range of 17 to 25; a jump to 26 snaps back to 21, while 24 sets
                        // gain 6.
                        if (progress <= (eqItem.eq.eqGain + 18 + 4) && (progress >= (eqItem.eq.eqGain + 18 - 4))) {
                            EqItemViewHolder.this.eqGain.setText(String.valueOf(progress - 18));
                            onEqItemViewListener.eqGainChanged(position, progress - 18, true);
                            eqItem.eq.eqGain = progress - 18;
                            eqControl.setChecked(progress - 18 != 0);
                        } else {
                            // This setProgress is not from the user, so the callback it triggers
                            // falls outside the fromUser branch and changes nothing.
                            seekBar.setProgress(eqItem.eq.eqGain + 18);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    LogUtil.d(TAG, "onStartTrackingTouch");
                    onEqItemViewListener.onSeekBarTouch(true);
                    // Resets the bar to the stored gain when a touch begins; a touch landing more
                    // than 4 steps away is then rejected by onProgressChanged.
                    seekBar.setProgress(eqItem.eq.eqGain + 18);
                    // Marks the band selected in the data, but eqSelected is only reported once
                    // the touch ends.
                    for (EqItem eqGrid : eqList) {
                        if (eqGrid.position == position) {
                            eqGrid.selected = true;
                        } else {
                            eqGrid.selected = false;
                        }
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    LogUtil.d(TAG, "onStopTrackingTouch");
                    onEqItemViewListener.onSeekBarTouch(false);
                    // Tells the listener which band was adjusted after the drag is over.
                    onEqItemViewListener.eqSelected(position);
                }
            });
        }

        private void setEqOnClickListener(final int position, View view) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (EqItem eqItem : eqList) {
                        if (eqItem.position == position) {
                            eqItem.selected = true;
                        } else {
                            eqItem.selected = false;
                        }
                    }
                    onEqItemViewListener.eqSelected(position);
                }
            });
        }
    }
}
