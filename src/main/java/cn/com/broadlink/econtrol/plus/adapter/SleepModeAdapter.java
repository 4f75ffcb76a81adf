/*
 * Renders a list of mode options, each a name with an icon, and highlights the chosen entry. The
 * chosen state lives in each item's isChoosed flag and is only read when a row is bound, so a
 * changed flag shows once that row is bound again.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.data.BLAcModeInfo;
import cn.com.broadlink.econtrol.plus.view.recyclerview.BLBaseRecyclerAdapter;
import cn.com.broadlink.econtrol.plus.view.recyclerview.BLBaseViewHolder;

import java.util.List;

public class SleepModeAdapter extends BLBaseRecyclerAdapter<BLAcModeInfo> {


       private  Context  mContext ;


    public SleepModeAdapter(Context context ,  List<BLAcModeInfo> data) {
        super(data, R.layout.item_sleep_param);
         this.mContext = context;
    }

    @Override
    public void onBindViewHolder(BLBaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder != null) {
            ImageView icon = (ImageView) holder.itemView.findViewById(R.id.icon);
            TextView name = (TextView) holder.itemView.findViewById(R.id.name);
            name.setText(getItem(position).getName());
           // Chosen items use the sleep_blue text colour and all others use color_555.
           name.setTextColor(mContext.getResources().getColor(getItem(position).isChoosed() ? R.color.sleep_blue:R.color.color_555));

            // Index 0 of the item's icon array is the chosen icon and index 1 the unchosen one, so
            // every item needs at least two icon resources.
            icon.setImageResource(getItem(position).getIcons()[getItem(position).isChoosed() ? 0:1]);

        }
     }

}
