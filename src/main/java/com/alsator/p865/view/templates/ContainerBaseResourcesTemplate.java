/*
 * Gets a photo for a template, either from the gallery or from the camera, and passes it to
 * subclasses as a single file, capture.jpg, in the app files directory. A camera request first
 * goes through the container's permission command. When the container then reports a "permissions"
 * change, the capture is retried without that step and, if the camera permission is held, starts a
 * capture intent that writes to the file through a FileProvider URI. Results reach
 * onActivityResult through the shared MainActivity, which copies a gallery pick onto the same file
 * and then calls baseResourcesTemplateDidSelectResource.
 */
package com.alsator.p865.view.templates;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.alsator.p865.MainActivity;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;

import java.beans.PropertyChangeEvent;
import java.io.File;

public class ContainerBaseResourcesTemplate extends ContainerBaseTemplate implements MainActivity.MainActivityResultListener {

    /**
     * Any action other than the gallery value is handled as a camera capture.
     */
    protected final int ResourceActionValueCapture = 1;
    protected final int ResourceActionValueGallery = 2;

    private File _capturedPhotoFile;

    public ContainerBaseResourcesTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    protected void initialize(Object parameters) {
        super.initialize(parameters);
        // Every selection reuses this one file, so each new result overwrites the previous one.
        _capturedPhotoFile = new File(Globals.directoryFiles(), "capture.jpg");
    }

    protected void baseResourcesTemplateSelectResourceWithAction(int action) {
        baseResourcesTemplateSelectResourceWithAction(action, true);
    }

    private void baseResourcesTemplateSelectResourceWithAction(int action, boolean checkPermissions) {
        // The listener is registered first, so it is set even when only the permission step runs.
        MainActivity.getSharedActivity().setActivityResultListener(this);
        Intent intent = null;
        if (action == ResourceActionValueGallery) {
            intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
        } else if (checkPermissions) {
            if (_container.getCommandPermission() != null && _container.getCommandPermission().canExecute(Manifest.permission.CAMERA)) {
                _container.getCommandPermission().execute(Manifest.permission.CAMERA);
            }
            return;
        } else if (_container.permissionGet(Manifest.permission.CAMERA)) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            final Uri uri = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", _capturedPhotoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        if (intent != null) {
            // The request code is always 1; onActivityResult does not check it.
            MainActivity.getSharedActivity().startActivityForResult(intent, 1);
        }
    }

    /**
     * Reads the DATA column from the first row of the query. If the query returns no cursor or the
     * value is null, the URI's own path is used instead.
     */
    private String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContext().getContentResolver().query(uri, projection, null, null, null);
        String path = null;
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(columnIndex);
        }
        return path != null ? path : uri.getPath();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return;
        // A camera capture already wrote to the output file, so only a result that carries a
        // content URI needs copying.
        if (data != null && data.getData() != null) {
            // Gallery
            Uri uri = data.getData();
            String path = getPath(uri);
            Globals.copy(new File(path), _capturedPhotoFile, true);
        }

        baseResourcesTemplateDidSelectResource(_capturedPhotoFile);
    }

    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);
        // Only "permissions" changes from this template's own container restart the capture, this
        // time without the permission step.
        if (event.getSource() == _container && "permissions".equals(event.getPropertyName())) {
            baseResourcesTemplateSelectResourceWithAction(ResourceActionValueCapture, false);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    }

    protected void baseResourcesTemplateDidSelectResource(File file) {
    }
}
