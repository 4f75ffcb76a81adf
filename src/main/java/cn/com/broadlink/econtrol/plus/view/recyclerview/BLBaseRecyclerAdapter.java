package cn.com.broadlink.econtrol.plus.view.recyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * A RecyclerView adapter over a list, each row inflated from one layout into a BLBaseViewHolder;
 * subclasses fill the rows in onBindViewHolder.
 */
public abstract class BLBaseRecyclerAdapter<T> extends RecyclerView.Adapter<BLBaseViewHolder> {
    protected List<T> mBeans;
    private final int mLayoutId;

    public BLBaseRecyclerAdapter(List<T> beans, int layoutId) {
        mBeans = beans;
        mLayoutId = layoutId;
    }

    public T getItem(int position) {
        return mBeans.get(position);
    }

    @Override
    public BLBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BLBaseViewHolder(parent, mLayoutId);
    }

    @Override
    public void onBindViewHolder(BLBaseViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return mBeans == null ? 0 : mBeans.size();
    }
}
