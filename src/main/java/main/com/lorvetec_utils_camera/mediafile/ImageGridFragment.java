/*
 * Lists device images in a selectable grid and reports each selection change to the host Activity.
 * A loader queries MediaStore for external images, newest first. The results are filtered and
 * given to ImageGridAdapter, and on the first non-empty load they are also grouped into Folder
 * entries by parent directory. A tap toggles the image's path in selectedPaths, limited by
 * maxCount, then updates the preview button and calls ImageSelectCallback. Column width is worked
 * out from the grid's measured width once after the first layout and again after each
 * configuration change. The arguments bundle supplies the limit, the starting count and any
 * preselected paths.
 */
package main.com.mapzone_utils_camera.mediafile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;

import com.lorvetec_utils_camera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.com.mapzone_utils_camera.model.ImageItem;

/**
 * 图片选择Fragment
 */
public class ImageGridFragment extends Fragment {

	private GridView gridView;
	private ImageGridAdapter adapter;
	private ListPopupWindow folderPopup;

	/**
	 * Upper limit from the arguments; a new selection is refused once selectedCount is equal to or
	 * above it.
	 */
	private int maxCount ;
	/**
	 * Counted apart from selectedPaths.size() and seeded from "media_select_default_num", so
	 * preset selections count toward the limit even when no paths are passed.
	 */
	private int selectedCount ;
	/**
	 * Replaced by the argument list when that list is non-empty; from then on the argument's own
	 * list object is changed in place.
	 */
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	/**
	 * Filled only while foldersLoaded is false; contains and indexOf match entries through
	 * Folder.equals.
	 */
	private ArrayList<Folder> folders = new ArrayList<Folder>();
	private boolean foldersLoaded = false;

	private ImageSelectCallback callback;
	/**
	 * Measured grid size, recorded by the first global-layout pass.
	 */
	private int gridHeight;
	private int gridWidth;
	private TextView timelineView;
	private TextView categoryButton;
	private Button previewButton;
	private boolean showCamera = false;

	private androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks =
			new androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>() {

				// Column order matters: below, index 0 is the file path, 1 the name, 2 the date
				// added and 4 the size in bytes.
				final String[] projection = new String[]{
						MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.DATE_ADDED, MediaStore.MediaColumns._ID,
						MediaStore.MediaColumns.SIZE,
						MediaStore.MediaColumns.MIME_TYPE};

				@Override
				public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
					// No selection clause, so every external image is returned, sorted by
					// DATE_ADDED newest first.
					return new androidx.loader.content.CursorLoader(
							getActivity(),
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							projection, null, null, projection[2] + " DESC");
				}

				@Override
				public void onLoadFinished(androidx.loader.content.Loader<Cursor>
										loader, Cursor data) {
					// A null or empty cursor leaves the adapter untouched and foldersLoaded false.
					if (data != null) {
						List<ImageItem> tempImages = new ArrayList<ImageItem>();
						if (data.getCount() > 0) {
							data.moveToFirst();
							do {
								String name = data.getString(data
										.getColumnIndexOrThrow(projection[1]));
								long size = data.getLong(data
										.getColumnIndexOrThrow(projection[4]));
								String path = data.getString(data
										.getColumnIndexOrThrow(projection[0]));
								long dateTime = data.getLong(data
										.getColumnIndexOrThrow(projection[2]));
								Log.d("tag", "文件类型:"+name+"-->地址:"+path);
								if (new File(path).exists()) {
									// Bytes to megabytes; 20,971,520 bytes gives exactly 20.0 and
									// is skipped.
									double fileMb = (size/1024.00/1024.00);
									// 跳过 20MB 及以上的图片
									if (fileMb >= 20.0){
										// Inside the do-while, continue jumps to moveToNext(), so
										// the remaining rows are still read.
										continue;
									}
									ImageItem image = new ImageItem(path, name, dateTime);
									tempImages.add(image);
									// Folders are built only on the first load that has rows;
									// later reloads refresh the grid but not the folder list.
									if (!foldersLoaded) {
										File imageFile = new File(path);
										File folderFile = imageFile.getParentFile();
										Folder folder = new Folder();
										folderFile.getName();
										folder.path = folderFile.getAbsolutePath();
										// The first image in a directory creates its Folder, and
										// later images from the same directory are added to it.
										if (!folders.contains(folder)) {
											List<ImageItem> imageList = new ArrayList<ImageItem>();
											imageList.add(image);
											folder.images = imageList;
											folders.add(folder);
										} else {
											Folder f = folders.get(folders.indexOf(folder));
											f.images.add(image);
										}
									}
								}

							} while (data.moveToNext());

							// Replaces the adapter's whole item list with this pass's filtered
							// images.
							adapter.setItems(tempImages);

							// Reapplies the current selection so checked cells stay checked after
							// a reload.
							if (selectedPaths != null && selectedPaths.size() > 0) {
								adapter.setSelectedPaths(selectedPaths);
							}

							foldersLoaded = true;
						}
					}
				}

				@Override
				public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {

				}
			};

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loader id 0; initLoader reuses a loader that already exists and delivers its last result
		// again instead of querying anew.
		getActivity().getSupportLoaderManager().initLoader(0, null,
				loaderCallbacks);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement ImageSelectCallback; any other Activity fails here with a
			// ClassCastException.
			callback = (ImageSelectCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("The Activity must implement MultiImageSelectorFragment.Callback interface...");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_image_fragment_multi_image, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// getInt returns 0 for a missing key; with maxCount 0, every tap shows the limit toast
		// because 0 == 0.
		maxCount = getArguments().getInt("media_select_max_num");
		selectedCount = getArguments().getInt("media_select_default_num");
		ArrayList<String> defaultList = getArguments().getStringArrayList("media_select_default_list");


		if(defaultList != null && defaultList.size()>0){
			selectedPaths = defaultList;
		}
		adapter = new ImageGridAdapter(getActivity(), showCamera);

		{
			// The camera cell is turned on here whatever value showCamera passed to the
			// constructor.
			adapter.setShowCamera(true);
		}

		view.findViewById(R.id.footer);
        timelineView = (TextView) view.findViewById(R.id.timeline_area);
        // The timeline label stays hidden until the grid flings.
        timelineView.setVisibility(View.GONE);

		{
            categoryButton = (TextView) view.findViewById(R.id.category_btn);
            categoryButton.setText(R.string.folder_all);
            categoryButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
        }

        previewButton = (Button) view.findViewById(R.id.preview);
        if(selectedPaths != null && selectedPaths.size()>0){

		}else{
			// With no preset selection the button starts disabled and is enabled by the first
			// pick.
			previewButton.setText(R.string.preview);
			previewButton.setEnabled(false);
		}

        previewButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }
        );

		gridView = (GridView) view.findViewById(R.id.grid);
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Shown only while flinging and hidden at rest; a touch scroll leaves it as it
				// was.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					timelineView.setVisibility(View.GONE);
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					timelineView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onScroll(AbsListView absListView,
								 int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (timelineView.getVisibility() == View.VISIBLE) {
					// Labels the item after the first visible one, clamped to the last;
					// firstVisible 3 gives 4, and firstVisible 9 with 10 items gives 9.
					int index = firstVisibleItem + 1 == absListView.getAdapter().getCount()
							? absListView.getAdapter().getCount() - 1 : firstVisibleItem + 1;
					ImageItem item = (ImageItem) absListView.getAdapter().getItem(index);
					if (item != null) {
						timelineView.setText(AdjunctConstants.getTimelineLabel(item.path));
					}
				}


			}
		});

		gridView.setAdapter(adapter);
		// Sizes are known only after layout; the listener removes itself, so this runs once.
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onGlobalLayout() {
				// 得到gridview的宽和高信息
				int width = gridView.getWidth();
				int height = gridView.getHeight();
				gridWidth = width;
				gridHeight = height;
				// 每个item横向间隔
				int space = getResources().getDimensionPixelOffset(R.dimen.space_size);
				// 每个item的宽高
				int itemWidth = getResources().getDimensionPixelOffset(R.dimen.image_size);
				// Example: width 1080 and image_size 340 give 3 columns; with space 10, (1080 −
				// 20) / 3 = 353 px per column.
				int numCount = width / (itemWidth);
				itemWidth = (width - space * (numCount - 1)) / numCount;
				adapter.setColumnWidth(itemWidth);

				// removeOnGlobalLayoutListener exists from API 16; older releases use the
				// deprecated name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps are acted on only when adapter.isCamera() is false.
				if (!adapter.isCamera()) {
					ImageItem item = (ImageItem) parent.getAdapter().getItem(position);
					selectImageFromGrid(item, 0);
				}
			}
		});
	}




	/**
	 * 选择图片操作
	 */
	private void selectImageFromGrid(ImageItem image, int mode) {
		if(image == null)
			return;

		// Toggle: a path already selected is removed, otherwise it is added if the limit allows.
		if (selectedPaths.contains(image.path)) {
			selectedCount--;
			selectedPaths.remove(image.path);
			// The button shows the count, e.g. "Preview(2)", and is disabled again when nothing is
			// left.
			if (selectedPaths.size() != 0) {
				previewButton.setEnabled(true);
				previewButton.setText(getResources().getString(R.string.preview)+"("+selectedPaths.size()+")");
			} else {
				previewButton.setEnabled(false);
				previewButton.setText(R.string.preview);
			}
			if (callback != null) {
				callback.onImageUnselected(image.path);
			}
		}else{
			// Example: maxCount 9 with selectedCount 9 shows the toast formatted with 9, and
			// nothing changes.
			if (maxCount == selectedCount || maxCount < selectedCount) {
				String msg = String.format(getString(R.string.msg_amount_limit), ""+maxCount);
				Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				return;
			}

			selectedCount++;
			selectedPaths.add(image.path);
			previewButton.setEnabled(true);
			previewButton.setText(getResources().getString(R.string.preview)+"("+selectedPaths.size()+")");

			if (callback != null) {
				callback.onImageSelected(image.path);
			}
		}

		// Refreshes just this image's cell so its check state matches selectedPaths.
		adapter.updateItem(image);
	}

	/**
	 * 图片选择回调接口
	 */
	public interface ImageSelectCallback {
		/** 图片被选择 */
		void onImageSelected(String path);

		/** 图片取消选择 */
		void onImageUnselected(String path);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		Log.d("MultiImageSelector", "on change");

		// Any open folder popup is dismissed before the grid is laid out again.
		if (folderPopup != null && folderPopup.isShowing()) {
			folderPopup.dismiss();
		}

		// Sizes are read after the next layout pass, using the same column formula as the first
		// layout.
		gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onGlobalLayout() {
				int h = gridView.getHeight();
				int desireSize = getResources().getDimensionPixelOffset(R.dimen.image_size);
				Log.d("MultiImageSelector", "Desire Size = " + desireSize);
				int numCount = gridView.getWidth() / desireSize;
				Log.d("MultiImageSelector", "Grid Size = " + gridView.getWidth());
				Log.d("MultiImageSelector", "num count = " + numCount);
				int columnSpace = getResources().getDimensionPixelOffset(R.dimen.space_size);
				int columnWidth = (gridView.getWidth() - columnSpace * (numCount - 1)) / numCount;
				adapter.setColumnWidth(columnWidth);
				if (folderPopup != null) {
					// Popup height is five eighths of the grid height; a 1600 px grid gives 1000
					// px.
					folderPopup.setHeight(h * 5 / 8);
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});

		super.onConfigurationChanged(newConfig);
	}
}
