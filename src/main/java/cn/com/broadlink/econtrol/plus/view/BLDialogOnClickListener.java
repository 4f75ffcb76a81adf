/*
 * Empty positive and negative click handlers, so subclasses override only the ones they need.
 */
package cn.com.broadlink.econtrol.plus.view;

/*
 * 基础的监听适配器
 */
public abstract class BLDialogOnClickListener implements BLAlert.DialogOnClickListener {
	@Override
	public void onPositiveClick() {

	}

	@Override
	public void onNegativeClick() {

	}

}
