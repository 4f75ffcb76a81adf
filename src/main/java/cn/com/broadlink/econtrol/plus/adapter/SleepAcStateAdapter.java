/*
 * Binds each sleep-curve point into a list row. The row shows the point's time as zero-padded
 * hours and minutes, then either an "off" label or the temperature with mode and fan-speed text.
 * The two private lookups turn the point's integer mode and wind codes into localized strings,
 * using the Context given at construction. onBindViewHolder calls them only for points whose
 * temperature is non-zero.
 */
package cn.com.broadlink.econtrol.plus.adapter;

import android.content.Context;

import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.db.data.AcSleepCurvePointInfo;
import cn.com.broadlink.econtrol.plus.view.recyclerview.BLBaseRecyclerAdapter;
import cn.com.broadlink.econtrol.plus.view.recyclerview.BLBaseViewHolder;

import java.util.List;

public class SleepAcStateAdapter  extends BLBaseRecyclerAdapter<AcSleepCurvePointInfo> {

     private  BLIrdaConProduct  mBLIrdaConProduct ;

    private  Context  mContext ;


    public SleepAcStateAdapter(Context context ,BLIrdaConProduct blIrdaConProduct,  List<AcSleepCurvePointInfo> data) {
        super(data, R.layout.item_sleep_ac_state);
         this.mContext = context;
        this.mBLIrdaConProduct =   blIrdaConProduct ;
    }

    /**
     * Maps mode codes 0 to 4 onto their resource strings. Any other code falls back to the cool
     * string set before the switch, so a mode of 7 shows the same text as 1.
     */
    private  String   getModeStr(int mode){
        String   modeStr  =  mContext.getString(R.string.str_ac_mode_cool) ;
        switch (mode){
            case 0 :
                modeStr  =   mContext.getString(R.string.str_ac_mode_auto) ;
                break;
            case 1 :
                modeStr  =   mContext.getString(R.string.str_ac_mode_cool) ;
                break;
            case  2 :
                modeStr  =   mContext.getString(R.string.str_ac_mode_arefaction) ;
                break;
            case 3:
                modeStr  =   mContext.getString(R.string.str_ac_mode_ventilate) ;
                break;
            case  4 :
                modeStr  =   mContext.getString(R.string.str_ac_mode_hot) ;
                break;
        }
        return  modeStr ;
    }

    /**
     * Maps wind codes 0 to 3 onto the auto, low, mid and high strings. Any other code keeps the
     * auto string set before the switch, the same result as 0.
     */
    private   String  getWindStr(int wind){
        String   windStr  =  mContext.getString(R.string.str_rm_ac_sleep_wind_auto) ;
        switch (wind){
            case 0 :
                windStr  =   mContext.getString(R.string.str_rm_ac_sleep_wind_auto) ;
                break;
            case 1 :
                windStr  =  mContext.getString(R.string.str_rm_ac_sleep_wind_low) ;
                break;
            case  2 :
                windStr  =    mContext.getString(R.string.str_rm_ac_sleep_wind_mid);
                break;
            case 3:
                windStr  =   mContext.getString(R.string.str_rm_ac_sleep_wind_high);
                break;
        }
        return  windStr ;
    }

    @Override
    public void onBindViewHolder(BLBaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (holder != null) {
            // Hour and minute are zero-padded to two digits, so hour 7 and min 5 show as "07:05".
            holder.setTextView(R.id.tv_time, String.format("%02d:%02d", mBeans.get(position).hour, mBeans.get(position).min));
            // A temperature of 0 marks the point as off. Mode and wind are set to null so that a
            // reused row does not keep text from an earlier point.
            if(mBeans.get(position).tem == 0){
                holder.setTextView(R.id.tv_temp,mContext.getString(R.string.sleep_ac_off));
                holder.setTextView(R.id.tv_mode,null);
                holder.setTextView(R.id.tv_wind,null);
            }else {
                // The temperature is shown as an integer with the Celsius sign, so a tem of 26
                // shows "26℃".
                holder.setTextView(R.id.tv_temp, String.format("%d℃", mBeans.get(position).tem));
                holder.setTextView(R.id.tv_mode, getModeStr(mBeans.get(position).mode));
                holder.setTextView(R.id.tv_wind, getWindStr(mBeans.get(position).wind));
            }
        }
    }

}
