package cn.com.broadlink.econtrol.plus.adapter;

/**
 * Data source for TitleMoreAdapter: it supplies the row count and fills each row's holder.
 */
public  interface TitleMoreAdapterInterfacer{

    /**
     * 列表的Item个数
     */
     int getItemCount();

    /**
     * 将列表的Item渲染出来
     * @param position
     * @param holder
     */
     void getView(int position, TitleMoreAdapter.TitleViewHolder holder);
}
