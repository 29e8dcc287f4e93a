/*
 * A viewer for one large image identified by a key, driven by "show" events arriving through
 * onNotify. The bitmap comes from Imaginerium's cache when present. Otherwise, if connected, it is
 * requested and shown once onImagesReceived returns a one-image collection with the same key.
 * Tapping the image opens a context menu to save or close, and the options menu offers save once a
 * bitmap is loaded. The key, name and waiting flag survive recreation through onGetState and
 * onSetState, which reload the cached bitmap.
 */
package com.ixmeno.lib.gui.common.google;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixmeno.lib.R;
import com.ixmeno.lib.files.Image;
import com.ixmeno.lib.files.ImageCollection;
import com.ixmeno.lib.service.IxmenoServiceBase.EConnectionStatus;
import com.ixmeno.lib.utils.Imaginerium;

public class ImageActivity extends GrandActivityBase {
    
    /**
     * The bitmap last loaded; saveImage and the options menu act only when it is non-null.
     */
    private Bitmap bitmap;
    private ImageView imageView;
    private boolean waitingServer = false;
    private ProgressBar progressBar;
    private String imageKey;
    private String imageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.image_activity);
        
        // Both views are assigned before super.onCreate runs; displayImage and showProgress
        // dereference them.
        imageView = (ImageView) findViewById(R.id.imgImage);
        progressBar = (ProgressBar) findViewById(R.id.prbImage);
        
        imageView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // Registration repeats on every tap, and the context menu then opens at once
                // instead of waiting for a long press.
                registerForContextMenu(view);
                view.showContextMenu();
            }
        });
        
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onNotify(String sEventType,
            EConnectionStatus eConnectionState, 
            String sImageKey, String sImageName, 
            long nData1, long nData2) {
        if (sEventType.equals("show")) {
            Image image = new Image(sImageKey, Image.EImageSize.IS_BIG);
            imageKey = sImageKey;
            // With no name supplied, the key is also the name saveImage passes on.
            imageName = sImageName!=null ? sImageName : imageKey;
            // A cache hit displays at once with no request, so a key already cached shows without
            // the progress bar.
            bitmap = Imaginerium.getCachedImage(image);
            if (bitmap!=null) {
                image.setBitmap(bitmap);
                displayImage(image);
            } else {
                // Without a connection, the progress bar stays visible and onNotConnected decides
                // what happens next.
                if (eConnectionState==EConnectionStatus.ECS_CONNECTED) {
                    showProgress();
                    ImageCollection images = new ImageCollection(image);
                    // The result comes back through onImagesReceived.
                    Imaginerium.requestImages(this, this, images);
                } else {
                    showProgress();
                    onNotConnected();
                }
            }
        }
        super.onNotify(sEventType, eConnectionState, sImageKey, sImageName,
                nData1, nData2);
    }

    private void displayImage(Image image) {
        bitmap = image.getBitmap();
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
    
    private void showProgress() {
        imageView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onImagesReceived(ImageCollection aImages) {
        // Only a single-image result whose key matches the current one is displayed, so other
        // results are ignored here; super still gets every result.
        if(aImages.size()==1) {
            Image image = aImages.get(0);
            if (imageKey.equals(image.getKey())) {
                displayImage(image);
            }
        }
        super.onImagesReceived(aImages);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The save item is added only if a bitmap exists when the menu is built.
        if (bitmap!=null)
            menu.add(0, R.id.om_save_image, 0, R.string.menu_save_image)
                    .setIcon(android.R.drawable.ic_menu_save);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.om_save_image) {
            saveImage();
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        menu.add(0, R.id.cm_save_image, 0, getResources().getString(R.string.menu_save_image));
        menu.add(0, R.id.cm_close, 0, getResources().getString(R.string.menu_close));
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == R.id.cm_save_image) {
            saveImage();
        } else if (itemId == R.id.cm_close) {
            // Close just finishes the activity.
            finish();
        }
        return super.onContextItemSelected(item);
    }
    
    private void saveImage() {
        // Without a bitmap, save does nothing.
        if (bitmap!=null)
            Imaginerium.saveImage(this, bitmap, imageName);
    }
    
    @Override
    protected void onGetState(Bundle savedState) {
        // These keys must match the ones read in onSetState.
        savedState.putBoolean("bWaitingServer", waitingServer);
        savedState.putString("sName", imageName);
        savedState.putString("sKey", imageKey);
        super.onGetState(savedState);
    }
    
    @Override
    protected void onSetState(Bundle savedState) {
        waitingServer = savedState.getBoolean("bWaitingServer");
        imageName = savedState.getString("sName");
        imageKey = savedState.getString("sKey");
        
        // A pending server request restores only the progress bar; no new request is made here.
        if (waitingServer) {
            showProgress();
        }
        // если картинка не получена с сервера, то пробуем ее достать из внутреннего хранилища
        else {
            // The cache lookup uses the key just restored from the saved state.
            Image image = new Image(imageKey, Image.EImageSize.IS_BIG);
            bitmap = Imaginerium.getCachedImage(image);
            if (bitmap!=null) {
                image.setBitmap(bitmap);
                displayImage(image);
            }
        }
        
        super.onSetState(savedState);
    }
}
