/*
 * Lists the device images whose stored path contains the download_path string, newest first by
 * DATE_TAKEN, and opens a tapped one in an external image viewer. onCreateView inflates the layout
 * and calls init_phone_image_grid, which queries MediaStore once to rescan each matching file and
 * then queries again to keep imageCursor and its row count. The adapter and the click listener
 * both move that one cursor and share image_column_index, so each reads its column right after
 * positioning. The cursor lives from onCreateView until onDestroyView closes it.
 */
package com.selverel;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class ImagesFragment extends Fragment{ // Fragment of photos

	private Cursor imageCursor;
	private int image_column_index;
	int count;
	ListView imagesList;
	View view;
	

	public ImagesFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                Bundle savedInstanceState) {
	 // view must be assigned before init_phone_image_grid runs, because that method finds the
	 // ListView through it, and imagesList must exist before registerForContextMenu.
	 view = inflater.inflate(
	                R.layout.fragment_images, container, false);
	
		init_phone_image_grid();
		
		registerForContextMenu(imagesList);
		
		
		// Builds the download folder as external storage root plus download_path with a slash on
		// each side; the scan runs asynchronously and its empty callback does not requery the list
		// built above.
		File dir = new File(Environment.getExternalStorageDirectory() + "/"
				+ getResources().getString(R.string.download_path) + "/");
	
	
		MediaScannerConnection.scanFile(getActivity(),
				new String[] { dir.getAbsolutePath() }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
					}
				});
	
		
		return view;
	
	}

	private void init_phone_image_grid() {

		System.gc();

		String[] img = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA,MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.SIZE };
		
		
 // Wraps download_path in % wildcards, so the LIKE selection matches it anywhere in the DATA path,
 // not only as a whole folder name.
 String[] where = {"%"+getResources().getString(R.string.download_path)+"%"};
		
		// This first cursor only drives a rescan of every matching file and is closed after the
		// loop; the list itself uses the second query below.
		Cursor cursor = getActivity().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, img,MediaStore.Images.Media.DATA +" like?", where,
				MediaStore.Images.Media.DATE_TAKEN + " DESC");
		if (cursor != null) {
			
			
			 // moveToFirst returns false on an empty result, which skips the do-while so it never
			 // reads a row that is not there.
			 boolean isDataPresent = cursor.moveToFirst();
		
		if(isDataPresent)
		{
			do{
				
				int id = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				
				final String path = cursor.getString(id);
				
				MediaScannerConnection.scanFile(getActivity(), new String[] {path}, null,
			            new MediaScannerConnection.OnScanCompletedListener() {
			        public void onScanCompleted(String path, Uri uri) {
			   
			        }
			});
				
				
			}while(cursor.moveToNext());
		}
		      if (cursor != null) cursor.close();
			  
			}
		
					
		// Same projection, selection and DATE_TAKEN DESC order as the first query; this cursor
		// stays open because the adapter and click listener read it by position.
		imageCursor = getActivity().getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, img,MediaStore.Images.Media.DATA +" like?", where,
				MediaStore.Images.Media.DATE_TAKEN + " DESC");
		// count is read once here, and getCount returns this snapshot, so rows added later show
		// only after the view is rebuilt.
		count = imageCursor.getCount();
		imagesList = (ListView) view.findViewById(R.id.latest_grid);
		imagesList.setAdapter(new ImageAdapter(getActivity()));
		imagesList.setOnItemClickListener(ImageGridListener);

	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Closes the cursor opened in init_phone_image_grid once the list that reads from it is
		// gone.
		imageCursor.close();
	}
	
	
	private AdapterView.OnItemClickListener ImageGridListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v, int position,
				long id) {
			System.gc();
	
			image_column_index = imageCursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			imageCursor.moveToPosition(position);

			
			
			String path = imageCursor.getString(image_column_index);

			Intent in = new Intent();
			in.setAction(Intent.ACTION_VIEW);
			in.setDataAndType(Uri.parse("file://" + path), "image/*");
			startActivity(in);
		}
	};
	
	/**
	 * Serves one row per cursor record; getItem and getItemId both return the position itself.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context vContext;

		public ImageAdapter(Context c) {
			
			vContext = c;
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		
		/**
		 * Positions the shared cursor at the row, reads display name and DATA path, and sets the
		 * name as the title. It then finds the image's _ID by exact path and loads its micro
		 * thumbnail.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			System.gc();
			View v = null;
			
			if (v == null) {
				v = LayoutInflater.from(vContext).inflate(R.layout.dowloads_list, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.txtTitle = (TextView) v.findViewById(R.id.txtTitle);
				holder.thumbImage = (ImageView) v.findViewById(R.id.imgIcon);
			
				
				image_column_index = imageCursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);

				imageCursor.moveToPosition(position);

				String filename = imageCursor.getString(image_column_index);
				
				image_column_index = imageCursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);

				imageCursor.moveToPosition(position);
				
				String filesize = imageCursor.getString(image_column_index);
				
				String path = imageCursor.getString(imageCursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				
				holder.txtTitle.setText(filename);

				String[] imageColumns = { MediaStore.Images.Media._ID,MediaStore.Images.Media.DISPLAY_NAME,
						MediaStore.Images.Media.DATA };

				// Looks the image up again by its DATA path, so the row's own _ID supplies the
				// thumbnail.
				Cursor idCursor = getActivity().managedQuery(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						imageColumns, MediaStore.Images.Media.DATA+"=?",
						new String[] { path }, null);

				// The lookup uses DATA = path, so for a file listed by the main cursor it yields
				// that same image's row.
				idCursor.moveToFirst();
				long imageId = idCursor.getLong(idCursor
						.getColumnIndex(MediaStore.Images.Media._ID));

				ContentResolver crThumb = getActivity().getContentResolver();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 1 decodes the thumbnail at its stored size; MICRO_KIND asks for
				// the smallest thumbnail kind.
				options.inSampleSize = 1;
				Bitmap curThumb = MediaStore.Images.Thumbnails.getThumbnail(
						crThumb, imageId, MediaStore.Images.Thumbnails.MICRO_KIND,
						options);

				holder.thumbImage.setImageBitmap(curThumb);
			
				
				
				
			}
			return v;
		}
	}
	
	/**
	 * Holds the title and thumbnail views of one inflated row.
	 */
	static class ViewHolder {
		ImageView thumbImage;
		TextView txtTitle;
	}


}
