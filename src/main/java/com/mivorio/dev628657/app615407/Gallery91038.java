/*
 * Shows a grid of photo thumbnails taken from bundled assets, opens a detail screen when a photo
 * is tapped, and offers a long-press menu to set a photo as wallpaper or share it. onCreate sizes
 * square thumbnails from the display and wires a PhotoAdapter, whose view holders report taps back
 * to this activity through PhotoClickListener. A wallpaper request first passes a storage
 * permission check in onContextItemSelected; pendingPosition carries the chosen photo until
 * onRequestPermissionsResult resumes with it. Setting a wallpaper either copies the asset into
 * public Pictures storage and hands a media-store URI to a "set as" chooser, or streams the asset
 * straight to WallpaperManager. The wallpaperPending flag links that direct path to a receiver,
 * registered in onCreate and unregistered in onDestroy, that shows a toast when the system reports
 * the change.
 */
package com.mivorio.dev628657.app615407;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery91038 extends MivorioActivity implements PhotoClickListener {

	/**
	 * Both flags are static because PhotoViewHolder, a static nested class, reads them when
	 * deciding whether to offer a context menu and which items to add; the wallpaper flag is
	 * computed once, when the class loads.
	 */
	private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private static boolean shareEnabled = true;

    /**
     * Shared by every instance of this activity and used only by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navHelper = new MivorioActivity.NavigationHelper();
    /**
     * The value -1 means no theme has been chosen yet, so onCreate substitutes the default theme
     * id.
     */
    int themeId = -1;
    private int selectedIndex = -1;
    /**
     * Set to true just before a direct WallpaperManager.setStream call and cleared on failure or
     * by the receiver, so wallpaper changes made elsewhere do not show the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Holds 2 while a wallpaper permission request is in flight; the rationale dialog's listener
     * reads it later, and onRequestPermissionsResult matches on the same value.
     */
    int permissionRequestCode;
    /**
     * Adapter position of the photo waiting for the storage permission result before its wallpaper
     * can be applied.
     */
    private int pendingPosition;
	/**
	 * As an inner-class instance, the receiver reads and clears this activity's own
	 * wallpaperPending flag.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;
    private int thumbnailSize = 0; // in pixels
    private int spanCount = 0; // columns in grid view of the images
    private int layoutType = 1; // 0 - linear, 1 - grid
    
    /**
     * Receives ACTION_WALLPAPER_CHANGED broadcasts through the filter built in onCreate.
     */
    final class WallpaperReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// When the flag is false, the wallpaper change was not started through setStream here,
			// and no toast is shown.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
		
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy; removing either call leaks the receiver or
        // makes the unregister call throw IllegalArgumentException.
        this.registerReceiver(wallpaperReceiver, intentFilter);

        if (themeId == -1) {
            this.themeId = DefaultNameProvider.getDefaultThemeId(this);
        }

        // set the fixed title
        setToolbarTitle(R.string.Gallery91038_activity_title);

        // If the layout has no view with this id, thumbnail sizing and the adapter are skipped,
        // and only the ad banner below is set up.
        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // determine the number of thumbnails that can reasonably fit into the available width
            thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);
            // Integer division rounds down here; the next line rounds up instead whenever the
            // width leaves a remainder.
            spanCount = display.getWidth() / thumbnailSize;
            // Example: on a 1000x1600 display the size is min(333, 533) = 333, and 1000 / 333 = 3
            // is less than 3.003, so 4 columns are used and the size becomes 1000 / 4 = 250; on
            // 1080x1920 the result is exactly 3 columns of 360.
            if (spanCount < (double)display.getWidth() / thumbnailSize) spanCount++;
            // resize the thumbnails to exactly fit the available width
            thumbnailSize = display.getWidth() / spanCount;

            // The RecyclerView's own size does not change when items change, so RecyclerView can
            // skip a full relayout on item updates.
            recyclerView.setHasFixedSize(true);

            // With the initial value of 1, a grid of spanCount columns is built; any value other
            // than 1 falls back to a vertical list.
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);
            // Passing this activity as the click listener routes thumbnail taps to
            // onPhotoSelected.
            adapter = new PhotoAdapter(this, thumbnailSize, this);
            if (layoutType == 1) {
            	// The spacing decoration is added only for the grid layout.
            	recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }

        // The same banner load is repeated in onDelayedAdLoad, so the layout must keep the
        // contentAdLayout id.
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, adLayout, AdSettings.AdPlacement.CONTENT);
    }

	private Uri saveImage(int position, boolean wallpaper) {
		Uri imageUri = null;
		String srcPath = getAssetPath(position);
		if (srcPath != "") {
			imageUri = Uri.parse(srcPath);
			if (imageUri != null) {
				String fileName = imageUri.getLastPathSegment();
				// The extension keeps its dot, so "beach.jpg" gives ".jpg".
				String ext = fileName.substring(fileName.lastIndexOf("."));
				// Wallpaper copies drop the asset's name and become wallpaper.jpg, wallpaper1.jpg
				// and so on, keeping the original extension.
				if (wallpaper) {
				    if (fileName == null || "".equals(fileName)) {
	                    fileName = "wallpaper";    
	                    ext = ".jpg";
	                } else {    
	                    ext = fileName.substring(fileName.lastIndexOf("."));
	                    fileName = "wallpaper"; 
	                }
	            } else {
	                if (fileName == null || "".equals(fileName)) {
	                	fileName = "image";    
                        ext = ".jpg";
	                }
	            }
				File dir;
				// getExternalStoragePublicDirectory exists from API 8 on; older devices build the
				// same Pictures/Saved Photos path by hand from the storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Saved Photos");
				} else {
					dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Saved Photos");
				}
				// Creates the folder on first save, together with any missing parent folders.
				if (!dir.exists()) dir.mkdirs();
				String destPath = dir.getAbsolutePath();
				if (destPath != null) {
				    // Example: if photo.jpg and photo1.jpg already exist, the copy becomes
				    // photo2.jpg.
				    destPath = buildUniqueFilePath(destPath, fileName, ext);
				}
	            Uri uri = null;
				File file = null;
				if (destPath != null) {
					uri = Uri.parse(destPath);
					if (uri != null) {
						file = new File(uri.getPath());
					}
				}
				if (file != null) {
					try {
						// openFd throws for assets stored compressed in the APK; that IOException
						// lands in the catch below like any other copy failure.
						copyAssetToFile(getResources().getAssets().openFd(srcPath), file);
						// The scan broadcast lets MediaStore and gallery apps pick up the new
						// file.
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		                sendBroadcast(intent);
					} catch (IOException ioe) {
						ioe.printStackTrace();
						// Deletes the partly written copy so no truncated image remains in the
						// public folder.
						file.delete();
					}
				}
				// The URI is returned whether or not the copy succeeded. A failed copy leaves no
				// file, and getMediaStoreUri checks that the file exists before inserting a row.
				return uri;
			}
		}
		return null;
	}
	
	/**
	 * Looks up the MediaStore row whose DATA column equals the file's absolute path and returns
	 * its content URI; if there is no row, it inserts one when the file exists and returns null
	 * otherwise. A content URI is what the "set as" intent in setAsWallpaper hands to other apps.
	 */
	private static Uri getMediaStoreUri(Context context, File imageFile) {
	    String filePath = imageFile.getAbsolutePath();
	    Cursor cursor = context.getContentResolver().query(
	            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
	            new String[] { MediaStore.Images.Media._ID },
	            MediaStore.Images.Media.DATA + "=? ",
	            new String[] { filePath }, null);

	    if (cursor != null && cursor.moveToFirst()) {
	        // _ID is the only column in the projection, so this reads the first matching row's id.
	        int id = cursor.getInt(cursor
	                .getColumnIndex(MediaStore.MediaColumns._ID));
	        cursor.close();
	        Uri baseUri = Uri.parse("content://media/external/images/media");
	        return Uri.withAppendedPath(baseUri, "" + id);
	    } else {
	        if (cursor != null) cursor.close();
	        if (imageFile.exists()) {
	            ContentValues values = new ContentValues();
	            values.put(MediaStore.Images.Media.DATA, filePath);
	            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	        } else {
	            return null;
	        }
	    }
	}
	
	private static String buildUniqueFilePath(String dir, String fileName, String ext) {
        String fname = fileName + ext;
        File file = new File(dir, fname);
        int i = 0;
        while (file.exists()) {
            i++;
            fname = fileName + i + ext;
            file = new File(dir, fname);
        }
        return "file://" + dir + File.separator + fname;
    }
	
	
	/**
	 * Streams the asset into dest in 8 KB chunks until read returns -1. Errors are printed and
	 * then rethrown so that saveImage can delete the partial file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFD, File dest) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buffer = new byte[8192];
			in = new BufferedInputStream(assetFD.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));
            int readBytes;
            // Writing exactly readBytes matters because the last chunk is usually shorter than the
            // buffer, and the bytes left over from the previous chunk must not be written.
            while ((readBytes = in.read(buffer)) != -1) {
                out.write(buffer, 0, readBytes);
            }
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		finally 
		{
			// Closing the buffered output also flushes its last bytes to the file, so an error
			// here can still mean an incomplete copy, and it is rethrown.
			try {
	            if (in != null) in.close();
	            if (out != null) out.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				throw ioe;
			}
        }
	}

	/**
	 * Maps a grid position to an asset path through the Gallery91038_photo_files array, returning
	 * "" for an empty entry. The thumbnails come from the Gallery91038_photo_index_files array, so
	 * the code relies on both arrays having the same order and length; a position past the end
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private String getAssetPath(int position) {
		String path = "";
		String[] assets = getResources().getStringArray(R.array.Gallery91038_photo_files);
		if (assets[position].length() > 0) {
			path = "Gallery91038/gallery_1/" + assets[position];
		} 
		return path;
	}

	/**
	 * On Gingerbread and later, or when WallpaperHelper prefers the intent route, the work goes
	 * through setAsWallpaper, which copies the file and opens a chooser; on older devices the
	 * asset is streamed directly to WallpaperManager.
	 */
	private void applyWallpaper(final int position) {
		if (wallpaperEnabled) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.prefersSetAsIntent()) {
						setAsWallpaper(position);
					} else {
						String assetPath = getAssetPath(position);
						if (assetPath != "") {
							try {
								// The flag is set before setStream so that the change broadcast
								// that follows finds it true, and it is reset if opening or
								// streaming the asset fails.
								wallpaperPending = true;
								InputStream source = getResources().getAssets().open(assetPath);
								WallpaperManager.getInstance(Gallery91038.this).setStream(source);
								source.close();
								getActivityTitleForAnalytics();
							}
							catch (IOException ioe) {
								wallpaperPending = false;
								Toast.makeText(Gallery91038.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							}
						}
					}
		}
	}
	
	/**
	 * Saves a copy named after "wallpaper" (wallpaperEnabled is true inside this branch), resolves
	 * it to a MediaStore URI and offers it through an ACTION_ATTACH_DATA chooser. If no activity
	 * can handle the chooser, it falls back to WallpaperHelper's alternate setter, and failing
	 * that to a direct setStream like the one in applyWallpaper.
	 */
	private void setAsWallpaper(final int position) {
		if (wallpaperEnabled) {
			String assetPath = getAssetPath(position);
			if (assetPath != "") {
				Uri uri = saveImage(position, wallpaperEnabled);
				File file = new File(uri.getPath());
				Uri wallpaperUri = getMediaStoreUri(Gallery91038.this, file);
				if (wallpaperUri != null) {
					Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
		        	intent.setDataAndType(wallpaperUri, "image/*");
		            intent.putExtra("mimeType", "image/*");
		        	// The read and write grants let the app the user picks open the content URI.
		        	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
		            // NEW_TASK starts the chosen app in a task of its own.
		            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	getActivityTitleForAnalytics();
		        	try {
			        	startActivity(chooser);
			        } catch (ActivityNotFoundException anfe) {
			        	// no intent fits the requirements for us - fall back to this approach
			        	if (WallpaperHelper.hasAlternateSetter()) {
		                    WallpaperHelper.launchAlternateSetter(this);
		                } else {
							try {
								if (assetPath != "") {
									try {
										wallpaperPending = true;
										InputStream source = getResources().getAssets().open(assetPath);
										WallpaperManager.getInstance(Gallery91038.this).setStream(source);
										source.close();
										getActivityTitleForAnalytics();
									}
									catch (IOException ioe) {
										wallpaperPending = false;
										Toast.makeText(Gallery91038.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException npe) {
								// do nothing
							}
		                }
			        }
		        } 
			}
		}
	}
	
	@Override
	public final void onPhotoSelected(int index) {
		Class<?> clazz = null;
        try {
            clazz = Class.forName("com.mivorio.dev628657.app615407.Gallery91038_Content");
            Intent intent = new Intent(this, clazz);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", index);
            ActivityLauncher.launch(this, intent);
        } catch (ClassNotFoundException cnfe) {
            // do nothing
        }
	}

    @Override
	protected void setContentView() {
        // The layout must contain the recycler and contentAdLayout views that onCreate looks up.
        setContentView(R.layout.photo_index_main);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 2 is the wallpaper storage request made in onContextItemSelected; any other
		// code is passed to the superclass.
		switch(requestCode) {
		case 2:
			// An empty result array, as produced by an interrupted request, is treated as a
			// denial, and no wallpaper is set.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				applyWallpaper(pendingPosition);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery91038_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared navigation helper, passing the fixed key "material".
		return navHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
	    super.onDelayedAdLoad();
	    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
	    AdBannerLoader.loadBanner(this, adLayout, AdSettings.AdPlacement.CONTENT);
	}
	
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Supplies one square thumbnail per entry of Gallery91038_photo_index_files. As a static
	 * class, it reaches the activity only through the click listener it is given.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
	    
	    String[] assets;
	    Resources resources;
	    private int thumbSize;
        private final LayoutInflater inflater;
        private PhotoClickListener clickListener;

        private ThumbnailCache thumbnailCache = null;
        int photoArrayRes;
	    
	    public PhotoAdapter(Context context, int thumbSize, PhotoClickListener clickListener) {
	        this.photoArrayRes = R.array.Gallery91038_photo_index_files;
	        this.inflater = LayoutInflater.from(context);
	        // Thumbnails are looked up in the cache returned by ThumbnailCache.getInstance rather
	        // than in a cache owned by this adapter.
	        this.thumbnailCache  =  ThumbnailCache.getInstance(context);
	        this.resources = context.getResources();
	        assets = resources.getStringArray(this.photoArrayRes);
            this.thumbSize = thumbSize;
	        this.clickListener = clickListener;
	    }

        @Override
        public final int getItemCount() {
            return assets.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            if (photoHolder != null && photoHolder.thumbnailView != null) {
                // Uses the same asset folder prefix as getAssetPath, but indexes the index-files
                // array.
                String itemUrl = "Gallery91038/gallery_1/" + assets[position];
                ThumbnailLoadTask thumbnailLoadTask = new ThumbnailLoadTask(photoHolder.thumbnailView, itemUrl);
                photoHolder.thumbnailView.setTag(itemUrl);
                BitmapDrawable thumbnail = thumbnailCache.getOrLoad(itemUrl, thumbnailLoadTask);
                if(thumbnail != null) {
                    photoHolder.thumbnailView.setImageDrawable(thumbnail);
                    photoHolder.thumbnailView.setTag(null); // cached thumbnail shown, nothing left to load
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching to the parent; RecyclerView attaches the view itself.
            final View itemLayoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoAdapter.PhotoViewHolder(itemLayoutView, thumbSize, clickListener);
        }

        /**
         * Forwards taps to the listener's onPhotoSelected and builds the long-press menu whose
         * group and item ids onContextItemSelected decodes.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnailView = null;
            private PhotoClickListener listener;

            public PhotoViewHolder(View layout, int thumbSize, PhotoClickListener itemClickListener) {
                super(layout);
                this.listener = itemClickListener;
                layout.setOnClickListener(this);
                // The long-press menu is attached only when at least one of its two actions is
                // enabled.
                if (wallpaperEnabled || shareEnabled) {
                    layout.setOnCreateContextMenuListener(this);
                }
                thumbnailView = layout.findViewById(R.id.thumbnail);
                if (thumbnailView != null) {
                    // give every thumbnail the same square size
                    thumbnailView.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
                }
            }

            @Override
            public final void onClick(View view) {
                if (listener != null) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while a layout
                    // is pending; that value is passed on unchanged.
                    int position = getAdapterPosition();
                    listener.onPhotoSelected(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                // The item id carries the adapter position, and the group carries the action: 1
                // for wallpaper and 3 for share.
                if (wallpaperEnabled) menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                if (shareEnabled) menu.add(3, position, 0, R.string.photo_context_menu_share);
            }
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    return super.onOptionsItemSelected(item);
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // The code and position are stored before any asynchronous permission step
                        // so that the dialog listener and onRequestPermissionsResult can use them
                        // later.
                        permissionRequestCode = 2;
                        pendingPosition = position;
                        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED)  {
                            // explain why the permission is needed before asking again
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String dialogMessage = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int button) {
                                        if (button == DialogInterface.BUTTON_POSITIVE) {
                                            ActivityCompat.requestPermissions(Gallery91038.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                        }
                                    }
                                };
                                final AlertDialog permissionDialog = new AlertDialog.Builder(this)
                                        .setMessage(dialogMessage)
                                        .setPositiveButton(android.R.string.ok, dialogListener)
                                        .setNegativeButton(android.R.string.cancel, dialogListener)
                                        .create();
                                permissionDialog.show();
                            } else {
                                // resume processing this action once the user dismisses the permission dialog
                                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
                            }
                        } else {
                            // The permission has already been granted, so the wallpaper is applied
                            // at once.
                            applyWallpaper(pendingPosition);
                        }
                    }
                    break;
                // Group 2 is accepted and reported as handled, but no action is taken for it.
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent chooserIntent = null;
                        if (shareEnabled) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            // The MIME type is set to image/jpeg for every asset, whatever its
                            // extension.
                            shareIntent.setType("image/jpeg");
                            String assetPath = getAssetPath(position);
                            if (assetPath != "") {
                                // Points the receiving app at the asset through this app's
                                // FileAssetProvider authority with the asset path appended, so
                                // sharing needs no copy in external storage.
                                String shareUri =  "content://com.mivorio.dev628657.app615407.provider.FileAssetProvider/" + assetPath;
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(shareUri));
                                chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            }
                        }
                        // The chooser is null when the asset path is empty; in that case nothing
                        // is started, but the item still counts as handled.
                        if (chooserIntent != null) {
                            startActivity(chooserIntent);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
    	super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
		// Matches the registerReceiver call in onCreate.
		this.unregisterReceiver(wallpaperReceiver);
    }
    
}
