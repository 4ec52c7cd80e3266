/*
 * Stores a mutable list of toolbar items that subclasses fill in init and act on in doOption. The
 * add and remove methods change that one list, and getExtraOptions returns the list itself, so
 * callers see any later changes.
 */
package cn.dradavo.mapzone.config;

import android.content.Context;
import android.view.View;

import cn.dradavo.mapzone.wiget.ToolbarItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ExtraOptions {
	
	protected List<ToolbarItem> extraOptions = new ArrayList<ToolbarItem>();
	
	public ExtraOptions() {
		// init runs from the base constructor. extraOptions already exists by then, but fields
		// declared in a subclass have not been initialized yet.
		init();
	}
	/**初始化设置*/
	public abstract void init();
	
	public abstract void doOption(Context context, String featureClassName, View view);
	
	public void addExtraOption(ToolbarItem extraOption){
		extraOptions.add(extraOption);
	}
	
	public void addExtraOptions(List<ToolbarItem> toolbarItems){
		extraOptions.addAll(toolbarItems);
	}
	
	public List<ToolbarItem> getExtraOptions(){
		return extraOptions;
	}
	
	public void removeExtraOption(ToolbarItem toolbarItem){
		extraOptions.remove(toolbarItem);
	}
}
