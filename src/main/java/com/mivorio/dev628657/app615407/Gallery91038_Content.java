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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the gallery's photos one per pager page, with share, wallpaper and caption toggling from
 * the options and context menus. Photos are assets under "Gallery91038/gallery_1/", named by the
 * photo_files array.
 */
public class Gallery91038_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /** Helper used to decide whether the parent activity is reachable. */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /** The {@link PagerAdapter} that will provide fragments representing each object in a collection. */
    PhotoPagerAdapter pagerAdapter;
    
    /** The {@link ViewPager} that will host the section contents. */
    PhotoViewPager viewPager;
    
    /** The item that is currently selected. */
    int selectedIndex = -1;
    
    /** Whether to start at the index passed in the intent. */
    private boolean useIntentIndex = true;
    
    /** The request code of the pending permission request. */
    private int permissionRequestCode;
    
    /** Cached value for whether wallpaper is enabled or not. */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    
    /** Cached value for whether share is enabled or not. */
    private boolean shareEnabled = true;
    
    /** Cached value for whether there are ANY captions for this adapter. */
    private boolean captionsAvailable = false;
    
    /** Receiver notified when the wallpaper changes. */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    
    /** Internal flag for whether wallpaper has been acted on. */
    private boolean wallpaperPending = false;
    
    /** Determines whether we are showing or hiding a specific caption. */
    private boolean captionsShown = captionsAvailable;
    
    /** The grid's thumbnail cache, passed to each PhotoViewerFragment to show until its photo loads. */
    private ThumbnailCache thumbnailCache = null;
    
    /**
     * This receiver's only job is to listen out for an update to wallpaper and show a Toast for it.
     * It will only show the "Successfully set wallpaper" message when {@link wallpaperPending} is true, meaning we
     * actively initiated a wallpaper update, NOT when the user does so from another app or location.
     */
    final class WallpaperReceiver extends BroadcastReceiver
    {
        WallpaperReceiver()
        {
		}
        
		/**
		 * Catches {@code ACTION_WALLPAPER_CHANGED} and shows a Toast to inform the user that it has been set.
		 * It will only show the "Successfully set wallpaper" message when {@link wallpaperPending} is true, meaning we
		 * actively initiated a wallpaper update, NOT when the user does so from another app or location.
		 */
		@Override
		public final void onReceive(final Context context, final Intent intent)
		{
            if (wallpaperPending)
            {
                // Wallpaper has been set, so show the Toast and clear the pending flag.
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Clearing the flag limits the Toast to one per wallpaper change started here.
                wallpaperPending = false;
            }
		}
	}

	/** Adapter for tying a PhotoViewer fragment to a ViewPager. */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter 
    {
        /**
         * Weak references keyed by page position let caption toggling reach live pages without
         * keeping destroyed fragments alive. Entries are cleared, never removed, so a present key
         * can still yield null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();
        
        public PhotoPagerAdapter(final FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

		/**
		 * Clears the weak reference so this position reads as having no live fragment. The map key
		 * stays.
		 */
		@Override
		public final void destroyItem(final ViewGroup container, final int position, final Object object)
		{
			super.destroyItem(container, position, object);
            final WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
            	fragmentRef.clear();
            }
		}
        
		/**
         * Return the number of views available.
         */
        @Override
        public final int getCount() 
        {
            // The page count follows photo_files only. The titles and captions arrays must be at
            // least as long, because getItem indexes all three with the same i.
            return getResources().getStringArray(R.array.Gallery91038_photo_files).length;
        }

        /**
         * Return the {@link Fragment} to be displayed at index {@param i}.
         */
        @Override
        public final Fragment getItem(final int i) 
        {
            final Resources res = getResources();
            if (res != null)
            {
                final String[] photoArray = res.getStringArray(R.array.Gallery91038_photo_files);
                final String[] titleArray = res.getStringArray(R.array.Gallery91038_photo_titles);
                final String[] captionArray = res.getStringArray(R.array.Gallery91038_photo_captions);
                if (photoArray != null && titleArray != null && captionArray != null)
                {
                    // This path must match the one getPhotoPath builds, since sharing and
                    // wallpaper open the asset by that path.
                    return PhotoViewerFragment.newInstance("Gallery91038/gallery_1/" + photoArray[i], titleArray[i], captionArray[i], captionsShown, thumbnailCache);
                }
            }
            
            // Fallthrough for all error cases.
            return null;
        }

        /**
         * The result is cast to PhotoViewerFragment, so getItem must only return that type. Any
         * earlier record for the position is cleared and replaced.
         */
        @Override
        public final Object instantiateItem(final ViewGroup container, final int position)
        {
        	final Object newFrag = super.instantiateItem(container, position);
            if (newFrag != null) {
            	final PhotoViewerFragment newFragment = (PhotoViewerFragment) newFrag;
            	final WeakReference<Fragment> fragmentRecord = fragmentRefs.get(position);
                if (fragmentRecord != null) {
                	fragmentRecord.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(newFragment));
            }
            return newFrag;
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery91038_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_main);
	}

	@Override
    protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	/**
	 * Unpinned detail styles map to their pinned variants. Any other style is returned unchanged.
	 */
	@Override
	protected int getDetailOverridesResId() {
		int ret = super.getDetailOverridesResId();
		
		// Map certain overrides to specific Photo versions for coloring.
		if (ret == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			ret = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (ret == R.style.DetailOverrides_UnpinnedNoImage) {
			ret = R.style.DetailOverrides_PinnedNoImage;
		}
		
		return ret;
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
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
        return navigationHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
    public boolean onContextItemSelected(final MenuItem item)
    {
		// With no current page there is nothing to share or set, so the menu item goes to the
		// superclass.
		final int currentItem = viewPager.getCurrentItem();
		if (currentItem == -1) {
			return super.onContextItemSelected(item);
		}
		
        // Group ids match onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2 is consumed
        // without action.
        switch(item.getGroupId())
        {
            case 3:

            	if (shareEnabled) {
            		final Intent intent = createShareChooser(currentItem);
            		if (intent != null) startActivity(intent);
            	}
            	break;
            	
            case 2:
            	break;
            	
            case 1:

            	if (wallpaperEnabled) {
            		setWallpaperWithPermission();
            	}
                break;
        	
            default:return super.onContextItemSelected(item);
        }
        
        return true;
    }

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Set the title at the top of the screen.
		setToolbarTitle(R.string.Gallery91038_activity_title);
		
		// Captions are available when any photo has a non-empty caption.
		for (final String caption : getResources().getStringArray(R.array.Gallery91038_photo_captions)) {
			captionsAvailable |= !caption.isEmpty();
		}

		// See if the state specifies whether to show captions.
		captionsShown = (savedInstanceState != null) ? savedInstanceState.getBoolean("CaptionState", true) : captionsAvailable;
        
		thumbnailCache = ThumbnailCache.getInstance(this);
        
        // Subscribe to the wallpaper change notification to inform the user on completion.
		final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Registered here and unregistered in onDestroy. The two must stay paired, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(wallpaperReceiver, intentFilter);

        // ViewPager and its adapters use support library fragments, so use getSupportFragmentManager.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        // Converts 16dp to pixels. At density 2.0 that is 32 px, and the cast truncates fractions.
        final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        viewPager.setPageMargin(margin);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        
        // Use intent index if available to pick the selected page.
        if (useIntentIndex) {
            // Get whatever is specified in the Intent.
            final Bundle extras = getIntent().getExtras();
            int index = -1;
            if (extras != null) {
            	// See if we've been sent an index field to tell us where to start.
            	index = extras.getInt("index_position", -1);
            }
            // -1 means the intent gave no "index_position", so the pager keeps its starting page.
            if (index != -1) {
            	viewPager.setCurrentItem(index, false);
            }
        }
        
        // The banner is loaded here and again in onDelayedAdLoad.
        AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}
	
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		super.onCreateContextMenu(menu, view, contextMenuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
        	menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
        	menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        
        // Removes items for features that are off. The captions item stays only when some caption
        // exists.
        if (menu != null) {
            if (!captionsAvailable) {
            	menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
            	menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        
        // The share item is added in code with id R.id.share so that onOptionsItemSelected handles
        // it like a resource item.
        if (shareEnabled) {
	        // Add the share functionality if possible.
	        final MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
	        if (item != null) {
	        	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (item != null) {
	        		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		item.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
        }
        
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdBannerLoader.loadBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Unsubscribe from the wallpaper change notification.
        unregisterReceiver(wallpaperReceiver);
	}

	@Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.share:
            	final Intent shareChooser = createShareChooser(viewPager.getCurrentItem());
            	if (shareChooser != null) startActivity(shareChooser);
                return true;

            case R.id.set_as_wallpaper:
            	setWallpaperWithPermission();
                return true;
            
            case R.id.captions:
            	
            	// Only the current page animates the caption change. The loop below updates the
            	// other live pages without animation.
            	captionsShown = !captionsShown;
            	final int currentItem = viewPager.getCurrentItem();
            	refreshFragment(currentItem, captionsShown, true);
                
                // Refresh the currently-selected fragment first, then the other cached pages.
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                	final WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
                	final PhotoViewerFragment fragment = (PhotoViewerFragment) ((fragmentRef != null) ? fragmentRef.get() : null);
                    // Skips the current page, which was already refreshed, and positions whose
                    // fragment was destroyed or collected.
                    if (i != currentItem && fragment != null) {
                    	fragment.setCaptionVisible(captionsShown, false);
                    }
                }
            	
            	return true;
                
            default:
            {
            	return super.onOptionsItemSelected(item);
            }
        }
    }
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
	    switch (requestCode)
	    {
	        // Code 2 is the request code setWallpaperWithPermission uses. The wallpaper comes from
	        // the page current when the result arrives, not when the request was made.
	        case 2:
	        {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	                setWallpaper(viewPager.getCurrentItem());
	            }
	            break;
	        }
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		if (savedInstanceState != null) {
			// Defaults to showing captions when the key is absent, as onCreate does.
			captionsShown = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
	    super.onSaveInstanceState(outState);
	    if (outState != null) {
	    	// "CaptionState" is the key read back in onCreate and onRestoreInstanceState.
	    	outState.putBoolean("CaptionState", captionsShown);
	    }
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Passes the caption state to the fragment at the given position, if it is in range.
	 * @param fragIndex The position of the fragment in the list.
	 * @param showCaptions Whether captions are shown.
	 * @param animate Whether the change is animated.
	 */
    private void refreshFragment(final int fragIndex, final boolean showCaptions, final boolean animate) {
    	// Out-of-range indexes are ignored, so callers may pass position + 1 on the last page or
    	// -1.
    	if (fragIndex >= 0 && fragIndex < pagerAdapter.getCount()) {
            final PhotoViewerFragment pageFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, fragIndex);
            if (pageFragment != null) {
            		pageFragment.setCaptionVisible(showCaptions, animate);
            }
    	}
    }
    
    /**
     * Copies the asset descriptor's stream to dst in 8 KiB chunks. An IOException is printed and
     * then rethrown to the caller.
     */
    private static void copyAssetToFile(final AssetFileDescriptor src, final File dst) throws IOException {
    	InputStream in = null;
    	OutputStream out = null;
    	try {
	    	final byte[] buf = new byte[8192];
	    	in = new BufferedInputStream(src.createInputStream());
	    	out = new BufferedOutputStream(new FileOutputStream(dst));
	    	int len;
	    	while ((len = in.read(buf)) != -1) {
	    	    out.write(buf, 0, len);
	    	}
    	} catch (final IOException e) {
    		e.printStackTrace();
    		throw e;
    	} finally {
    		try { if (in != null) in.close(); if (out != null) out.close(); } catch (final IOException e) { e.printStackTrace(); throw e; }
    	}
    }
    
    /**
     * Copies the asset into the app's files dir as <currentTimeMillis><ext>, e.g. "pic.png"
     * becomes "<millis>.png", then shares it as a FileProvider URI. Any exception yields null
     * instead of an intent.
     */
    private Intent buildShareIntent(final int index) {
    	if (!shareEnabled) {
    		return null;
    	}
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        final String filename = getPhotoPath(index);
        if (filename != "") {
            String extension = filename.substring(filename.lastIndexOf("."));
    		final String tempName = System.currentTimeMillis() + extension;
			final File externalFile = new File(getFilesDir(), tempName);
			InputStream in = null;
			FileOutputStream fout = null;
			try {
			    in = this.getAssets().open(filename);
			    byte[] buff = new byte[1024];
			    int read = 0;

			    fout = new FileOutputStream(externalFile);
			    while ((read = in.read(buff, 0, buff.length)) > 0) {
			        fout.write(buff, 0, read);
			    }
			    
			    fout.close();
			    in.close();
			    // The authority "<package>.provider" must match the provider declared for this
			    // app, or no URI is produced.
			    final Uri photoUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", externalFile);
			    // Without this grant the receiving app cannot open the content URI.
			    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    intent.putExtra(Intent.EXTRA_STREAM, photoUri);
	            return intent;
			} catch( final Exception e ) {
			    try { if (in != null) in.close(); if (fout != null) fout.close(); } catch (final IOException e2) { }
			    return null;
			}
        }
        return null;
    }

	private Intent createShareChooser(final int currentItem) {
    	if (!shareEnabled) {
    		return null;
    	}
		final Intent intent = buildShareIntent(currentItem);
		if (intent != null) {
			return Intent.createChooser(intent, getString(R.string.share_using));
		}
		return null;
	}

	/**
	 * Returns "" for an index outside the array or an empty entry, and callers test for "". For
	 * example, index 0 with "a.jpg" gives "Gallery91038/gallery_1/a.jpg".
	 */
	private String getPhotoPath(final int index) {
    	final String photoArray[] = getResources().getStringArray(R.array.Gallery91038_photo_files);
    	if (index >= 0 && index < photoArray.length && photoArray[index].length() > 0) {
    		return "Gallery91038/gallery_1/" + photoArray[index];
    	}
    	return "";
	}

	/**
     * Requests the user's permission for write access to external storage, then sets the current photo as
     * wallpaper if it has been granted.
     */
    private void setWallpaperWithPermission()
    {
        // Stored so the rationale dialog's callback requests with the same code that
        // onRequestPermissionsResult handles.
        permissionRequestCode = 2;
    	// Check if the write permission has been granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Make sure we tell them why we are doing this first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which)
                    {
                        // Only the positive button triggers the request. Any other button leaves
                        // the permission unrequested.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            ActivityCompat.requestPermissions(Gallery91038_Content.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                        }
                    }
                });
            }
            else
            {
                // The write permission has not been granted, so make a request in-app.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
            }
        }
        else
        {
        	// The permission is already held, so the current page is set right away.
        	setWallpaper(viewPager.getCurrentItem());
        }
    }

    /**
     * Shows a dialog with the given message, using the listener for its buttons.
     */
    private void showRationaleDialog(final String message, final DialogInterface.OnClickListener clickListener)
    {
        // Create a dialog with the provided Context, then set its value and the click listener.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener);
        // Call "show" to be able to actually see the dialog, too.
        builder.create().show();
    }

	/**
	 * Below API 9, unless the helper prefers the set-as intent, the asset stream goes straight to
	 * WallpaperManager. Otherwise a set-as chooser is launched.
	 */
	private void setWallpaper(final int index) {
        if (wallpaperEnabled) {
	        // Check if set wallpaper should be launched on this platform.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.prefersSetAsIntent()) {
				final String photoPath = getPhotoPath(index);
				if (photoPath != "") {
	                try {
	                	// Set before setStream so the resulting ACTION_WALLPAPER_CHANGED broadcast
	                	// shows the success Toast. It is reset on failure so later outside changes
	                	// stay silent.
	                	wallpaperPending = true;
						InputStream is = getResources().getAssets().open(photoPath);
						WallpaperManager.getInstance(this).setStream(is);
						is.close();
	                    getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
	        } else {
	            launchSetAsIntent(index);
	        }
        }
	}

	/**
	 * Exports the photo to public Pictures, finds or creates its MediaStore row, and offers
	 * ACTION_ATTACH_DATA with that content URI. It returns silently when no MediaStore URI is
	 * available.
	 */
	private void launchSetAsIntent(final int index) {
        if (!wallpaperEnabled) return;
		final String pathname = getPhotoPath(index);
        if (pathname == "") return;
		final Uri sdcardUri = exportPhoto(index, wallpaperEnabled);
        final Uri mediaStoreUri = getMediaStoreUri(this, new File(sdcardUri.getPath()));
        if (mediaStoreUri == null) return;
        
        // Build the "set as" intent for the exported photo.
        final Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
        attachIntent.setDataAndType(mediaStoreUri, "image/*");
        attachIntent.putExtra("mimeType", "image/*");
        
        // Grant read and write access to the URI.
        attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Launch the chooser.
        Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivityTitleForAnalytics();
        try {
            startActivity(chooserIntent);
        } catch (final ActivityNotFoundException ex) {
        	if (WallpaperHelper.hasAlternateSetter()) { // try our alternate
        		WallpaperHelper.launchAlternateSetter(this);
        	} else {
                // Fall back to setting the wallpaper directly.
        		try {
        	        if (pathname != "") {
        	            try {
        	            	wallpaperPending = true;
        					InputStream is = getResources().getAssets().open(pathname);
        					WallpaperManager.getInstance(this).setStream(is);
        					is.close();
        	                getActivityTitleForAnalytics();
        				} catch (IOException e) {
        					wallpaperPending = false;
        					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        				}
        	        }
        		} catch (final NullPointerException ex2) { }
        	}
        }
	}

	/**
	 * Matches the row by absolute path in the DATA column, and an existing row gives
	 * EXTERNAL_CONTENT_URI/<id>, e.g. id 42 gives ".../42". Otherwise it inserts a new row only if
	 * the file exists, and returns null when the file is missing.
	 */
	private static Uri getMediaStoreUri(Context context, final File imageFile) {
	    final String filePath = imageFile.getAbsolutePath();
	    final Cursor cursor = context.getContentResolver().query(
	            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
	            MediaStore.Images.Media.DATA + "=? ",
	            new String[] { filePath }, null);
	    if (cursor != null && cursor.moveToFirst()) {
	        final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
	        cursor.close();
	        return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
	    }
	    if (cursor != null) cursor.close();
	    if (imageFile.exists()) {
	        final ContentValues values = new ContentValues();
	        values.put(MediaStore.Images.Media.DATA, filePath);
	        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    } else {
	        return null;
	    }
	}

	private Uri exportPhoto(final int position, final boolean forWallpaper) {
		final String pathname = getPhotoPath(position);
        if (pathname == "") return null;
        
		final Uri inputUri = Uri.parse(pathname);
		
		// No return if the path is bogus.
		if (inputUri == null) {
			return null;
		}
		
		// By default the copy is named after the source file and keeps its extension.
		final String sourceFilename = inputUri.getLastPathSegment();
		String filetypeExt = sourceFilename.substring(sourceFilename.lastIndexOf("."));
		String filenameBase = sourceFilename;
		// Wallpaper copies take the base "wallpaper" with the source extension, so "photo.png"
		// becomes "wallpaper.png" and buildUniquePath numbers any repeats.
		if (forWallpaper) {
	    	if (sourceFilename != null && !"".equals(sourceFilename)) {
	    		filetypeExt = sourceFilename.substring(sourceFilename.lastIndexOf("."));
	    		filenameBase = "wallpaper";
	    	} else {
	    		filenameBase = "wallpaper"; // default if source has no name
	    		filetypeExt = ".jpg"; // default if source has no type-extension
	    	}
		} else if (sourceFilename == null || "".equals(sourceFilename)) {
			filenameBase = "image";
			filetypeExt = ".jpg";
		}
		
		// Prepare the new location path to store our copy in the Pictures directory.
		final File externalPicsDir;
		// getExternalStoragePublicDirectory exists from API 8 (FROYO). Older builds assemble the
		// same Pictures path by hand.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			externalPicsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Sample Album");
		} else {
			externalPicsDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Sample Album");
		}
		
		// Create the directory if it doesn't already exist.
		if (!externalPicsDir.exists()) {
			externalPicsDir.mkdirs();
		}
		
		// Get the directory path to prepare for our new filename.
		String outputPath = externalPicsDir.getAbsolutePath();
		if (outputPath != null) {
			outputPath = buildUniquePath(outputPath, filenameBase, filetypeExt);
		}
		
		// Extract the output filepath, create the URI and convert it to a File object so that we can use it.
		final Uri outUri = (outputPath != null) ? Uri.parse(outputPath) : null;
		final File pictureFile = (outUri != null) ? new File(outUri.getPath()) : null;
			
		// If we successfully established a file path, copy our source asset to it.
		if (pictureFile != null) {
			try {
				copyAssetToFile(getResources().getAssets().openFd(pathname), pictureFile);
        
		        // Ask the media scanner to pick up the new file.
		        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outUri);
		        this.sendBroadcast(mediaScanIntent);
			} catch (final IOException e) {
				e.printStackTrace();
				// A partial copy is no photo: without the file, no MediaStore row is made for it.
				pictureFile.delete();
			}
		}
		
        return outUri;
	}

	private static String buildUniquePath(String outputPath, String filenameBase, final String filetypeExt) {
		// This file test logic zeroes in to the first NON-existing file in the series base, base1, base2, base3...
	    File newFile;
	    String sep = File.separator;
	    String filePrefix = "";
		int fileCount = 0;
		String filename = filenameBase + filetypeExt;
        newFile = new File(outputPath, filename);
	    while (newFile.exists()) {
	    	fileCount++;
	    	filePrefix = filenameBase + fileCount;
	    	filename = filePrefix + filetypeExt;
	        newFile = new File(outputPath, filename);
	    }
	    outputPath = "file://" + outputPath + sep + filename;
		return outputPath;
	}

	@Override
	public final void onPageSelected(final int position) {
	}

	@Override
	public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    	// Brings both the page at position and the next page into line with captionsShown, without
    	// animation.
    	refreshFragment(position, captionsShown, false);
    	refreshFragment(position + 1, captionsShown, false);
	}

	@Override
	public final void onPageScrollStateChanged(final int state) {
    	// The argument is a scroll state, not a page: the current page is brought into line.
    	refreshFragment(viewPager.getCurrentItem(), captionsShown, false);
	}
}
