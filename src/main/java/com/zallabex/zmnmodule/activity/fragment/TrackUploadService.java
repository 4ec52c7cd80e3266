package com.zallabex.zmnmodule.activity.fragment;

/**
 * The page behind the middle ("添加") tab of the patrol home. Its indicator opens AddPopupWindow
 * instead of switching to it, so the page stays the plain empty page of the other tabs' host.
 */
public class TrackUploadService extends EmptyFragment {
}
