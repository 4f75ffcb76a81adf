package cn.com.broadlink.econtrol.plus.activity.imagelib.view.fragment;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.FileInfo;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.FilterInfo;

/***********************************************************************
 * common content fragment, how contain UI and deal events
 * event:filter params and refrush status <br>
 *************************************************************************/
public abstract class ContentFragment extends Fragment {
    /**
     * delete the current fragment image
     */
    public View.OnClickListener delListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is whatever the adapter set on the view. In the image grid it is the Integer
            // cell position.
            onDel(v.getTag());
        }
    };

    //初始化添加图片
    public View.OnClickListener addListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The view's tag is ignored, because the "add" cell has no item behind it.
            onAdd();
        }
    };

    // click on an image
    public View.OnClickListener cliListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // In the image grid the tag is the image url in the selectable statuses.
            onCli(v.getTag());
        }
    };

    /***********************************************************************
     * refresh the content <br>
     *
     * @param onRefresh
     * @return void
     *************************************************************************/
    abstract public void onRefrush(boolean onRefresh);

    /***********************************************************************
     * context :delete Image show <br>
     *
     * @param flag
     * @return void
     *************************************************************************/
    abstract public void onDel(Object flag);
    /**
     * Handles a tap on an image. flag is the tag of the tapped view.
     */
    abstract public void onCli(Object flag);

    /***********************************************************************
     * context : when the add image is clicked
     *
     * @return void
     *************************************************************************/
    abstract public void onAdd();

    /***********************************************************************
     * type:switch img status <br>
     *
     * @return void
     *************************************************************************/
    abstract public void switchStatus();

    abstract public Bitmap dealBitmap(Bitmap bitmap);

    /**
     * Created with the fragment so it is never null before setFilterInfo runs.
     */
    public FilterInfo filterInfo = new FilterInfo();

    abstract public void setFilterInfo();

    /**
     * Created with the fragment so it is never null before setFileInfo runs.
     */
    public FileInfo fileInfo = new FileInfo();

    abstract public void setFileInfo();
}
