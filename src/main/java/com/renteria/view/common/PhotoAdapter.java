/*
 * Feeds a GridView of local image thumbnails from a list of file paths, with an optional camera
 * cell in front. isCamera and getItem share the offset that mIsOnlyPhoto decides, and getView
 * sizes each thumbnail to the grid's column width.
 */
package com.renteria.view.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renteria.R;
import com.renteria.unit.BitmapLoader;
import com.renteria.view.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册图片网格适配器：每格一张本地图片的缩略图，可在第0格放拍照按钮
 */
public class PhotoAdapter extends BaseAdapter {
	private static final int DEFAULT_THUMB_SIZE = 200;

	private BaseActivity mActivity;
	private GridView mGridView;
	private List<String> mPaths = new ArrayList<String>();
	private boolean mIsOnlyPhoto = true;

	public PhotoAdapter(BaseActivity activity, GridView gridView) {
		mActivity = activity;
		mGridView = gridView;
	}

	/**
	 * 重设图片
	 * @param paths 图片文件路径
	 * @param isOnlyPhoto true 时只有图片；false 时第0格为拍照，图片从第1格开始
	 */
	public void reload(List<String> paths, boolean isOnlyPhoto) {
		// Copies the list, so later changes to the caller's list don't reach the grid.
		mPaths = new ArrayList<String>(paths);
		mIsOnlyPhoto = isOnlyPhoto;
	}

	private boolean isCamera(int position) {
		return !mIsOnlyPhoto && position == 0;
	}

	@Override
	public int getCount() {
		// Five paths with the camera cell give six cells.
		return mPaths.size() + (mIsOnlyPhoto ? 0 : 1);
	}

	/** 图片文件路径；拍照格为 null */
	@Override
	public String getItem(int position) {
		if (isCamera(position))
			return null;
		// The camera cell shifts every photo by one, so position 3 reads path 2.
		return mPaths.get(mIsOnlyPhoto ? position : position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.item_photo, null);
		}
		ImageView imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);
		TextView txvText = (TextView) convertView.findViewById(R.id.txvText);
		// Rows are recycled, so both branches set the image and the text's visibility.
		if (isCamera(position)) {
			imgPhoto.setImageBitmap(null);
			txvText.setVisibility(View.VISIBLE);
		} else {
			// Column width is 0 before the grid has laid out, and 200 pixels are used then.
			int size = mGridView.getColumnWidth() > 0 ? mGridView.getColumnWidth() : DEFAULT_THUMB_SIZE;
			imgPhoto.setImageBitmap(BitmapLoader.getBitmapFromFile(getItem(position), size, size));
			txvText.setVisibility(View.GONE);
		}
		return convertView;
	}
}
