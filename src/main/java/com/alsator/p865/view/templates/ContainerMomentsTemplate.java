/*
 * Shows a moments screen: a horizontal strip of frame images taken from the container's image
 * children, a large square that shows the selected frame with a live camera preview behind it, and
 * a capture bar. initialize picks the starting camera facing and the list of facings, and loadView
 * builds the whole layout once. show only asks for the camera permission; the preview is built
 * when the container later reports a "permissions" change. A capture rotates, flips, scales and
 * crops the photo to a square, draws the selected frame on top, writes the result as JPEG to a
 * cache file, and passes that file to the container's capture command.
 */
package com.alsator.p865.view.templates;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.velsania.ContentContainer;
import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerImage;
import com.alsator.p865.valueObjects.ContainerMoments;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class ContainerMomentsTemplate extends ContainerBaseTemplate {
    /**
     * Marks "no camera found". It differs from the CameraInfo facing constants (0 for back, 1 for
     * front), so cameraShow can detect a device with no cameras and do nothing.
     */
    private final int CAMERA_FACING_UNKNOWN = -1;

    private CustomView _cameraView;
    /**
     * Open camera, or null. surfaceCreated sets it; surfaceDestroyed, or a failure to set the
     * preview display, releases and clears it. capture does nothing while it is null.
     */
    private Camera _camera;
    /**
     * Facing of the camera to show, either a CameraInfo facing value or CAMERA_FACING_UNKNOWN.
     * initialize prefers the front camera, and the switch button cycles the value through
     * _cameraPositions.
     */
    private int _cameraPosition;
    /**
     * Clockwise degrees computed in surfaceCreated. The same value sets the preview display
     * orientation and rotates each captured photo.
     */
    private int _cameraRotation;
    /**
     * Distinct facing values in the order they first appear among the device cameras, so two back
     * cameras give a single entry.
     */
    private ArrayList<Integer> _cameraPositions;
    /**
     * Decoded frame bitmaps, indexed in step with _buttonsImages and _buttonsBorders because
     * loadView adds one thumbnail and one border per image in the same loop.
     */
    private ArrayList<Bitmap> _images;
    /**
     * Index into _images of the frame shown large and drawn over each capture. It starts at the
     * first image.
     */
    private int _indexImageSelected = 0;
    /**
     * One cache file that every capture overwrites and then passes to the capture command.
     */
    private final File _filePhotoCaptured = new File(Globals.directoryCache(), "moment.jpg");

    // Controls
    private HorizontalScrollView _viewScrollImages;
    private CustomView _viewContentImages;
    private CustomView _viewCapture;
    private ImageView _viewImageSelected;
    private ArrayList<ImageView> _buttonsImages;
    private ArrayList<View> _buttonsBorders;
    private CustomButton _buttonPositionCamera;
    private CustomButton _buttonCapture;

    public ContainerMomentsTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    // Inherited Base Class
    @Override
    protected void updateState() {
        super.updateState();

        // Marks the selected thumbnail by dropping it and its border to alpha 127 of 255 (about
        // 0.5). Every other thumbnail stays fully opaque.
        for (int i = 0; i < _buttonsImages.size(); i++) {
            ImageView button = _buttonsImages.get(i);
            int alpha = 255;
            if (i == _indexImageSelected) {
                alpha = 127;
            }
            button.setAlpha(alpha / 255.0f);
            _buttonsBorders.get(i).getBackground().setAlpha(alpha);
        }
    }
    @Override
    protected void buttonClicked(View sender) {
        super.buttonClicked(sender);

        if (sender == _buttonPositionCamera) {

            // Hide Camera & Rotate
            this.cameraHide();

            // Steps cyclically through the facings. With positions [1, 0] and a current facing of
            // 0, indexOf gives 1, the next index 2 wraps to 0, and facing 1 (front) is chosen.
            int indexNext = _cameraPositions.indexOf(_cameraPosition) + 1;
            if (indexNext >= _cameraPositions.size()) {
                indexNext = 0;
            }
            // The new facing only appears after cameraShow's permission request leads to a
            // permissions change, which builds the preview for it.
            _cameraPosition = _cameraPositions.get(indexNext);

            // Show Camera
            this.cameraShow();
        } else if (sender == _buttonCapture) {
            this.capture();
        } else if (_buttonsImages.contains(sender)) {
            // Thumbnails were added in the same order as _images, so the list index is also the
            // image index.
            _indexImageSelected = _buttonsImages.indexOf(sender);
            this.updateSelectedImage();
        }
    }

    private void updateSelectedImage() {
        // Guards an empty or short image list by leaving the large view blank. updateState still
        // runs to refresh the thumbnails.
        if (_images.size() > _indexImageSelected) {
            _viewImageSelected.setImageBitmap(_images.get(_indexImageSelected));
        }
        this.updateState();
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void capture() {
        // With no open camera (preview not created yet, or opening failed) there is nothing to
        // capture.
        if (_camera == null) {
            return;
        }

        // Only the JPEG callback is passed, so data holds the compressed photo.
        _camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The output square is at most 1000 px wide and never wider than this view. For a
                // 720 px wide view the square is 720.
                int squareSize = 1000;
                if (squareSize > getBounds().width()) {
                    squareSize = getBounds().width();
                }
                Bitmap bitmapCaptured = Styles.getBitmapFromData(data, new CustomView.Size(squareSize, squareSize));
                // The selected frame is read, not copied. Scaling below makes a new bitmap, and
                // the identity check before recycling keeps this original alive for the thumbnail
                // and the large view.
                Bitmap bitmapBorder = _images.get(_indexImageSelected);

                // Fix Rotation
                if (_cameraRotation != 0) {
                    Matrix matrix = new Matrix();
                    // Rotates about the centre. createBitmap sizes the result to the rotated
                    // bounds, so a 1333x1000 image rotated by 90 becomes 1000x1333.
                    matrix.setRotate(_cameraRotation, bitmapCaptured.getWidth() / 2, bitmapCaptured.getHeight() / 2);
                    Bitmap bitmapRotated = Bitmap.createBitmap(bitmapCaptured, 0, 0, bitmapCaptured.getWidth(), bitmapCaptured.getHeight(), matrix, true);
                    bitmapCaptured.recycle();
                    bitmapCaptured = bitmapRotated;
                }

                // Mirror Photo for Camera Front
                if (_cameraPosition == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Matrix matrix = new Matrix();
                    // Scales y by -1 about the centre, which flips the front camera image top to
                    // bottom after the rotation.
                    matrix.postScale(1, -1, bitmapCaptured.getWidth() / 2, bitmapCaptured.getHeight() / 2);
                    Bitmap bitmapMirrored = Bitmap.createBitmap(bitmapCaptured, 0, 0, bitmapCaptured.getWidth(), bitmapCaptured.getHeight(), matrix, true);
                    bitmapCaptured.recycle();
                    bitmapCaptured = bitmapMirrored;
                }

                // Scale to Max Square for Capture & Border & Image View
                if (bitmapBorder.getWidth() != squareSize) {
                    float scaleFactor = (float) squareSize / (float) bitmapBorder.getWidth();
                    bitmapBorder = Bitmap.createScaledBitmap(bitmapBorder,
                            (int) (scaleFactor * (float) bitmapBorder.getWidth()), (int) (scaleFactor * (float) bitmapBorder.getHeight()),
                            true);
                }
                if (bitmapCaptured.getWidth() != squareSize) {
                    float scaleFactor = (float) squareSize / (float) bitmapCaptured.getWidth();
                    Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmapCaptured,
                            (int) (scaleFactor * (float) bitmapCaptured.getWidth()), (int) (scaleFactor * (float) bitmapCaptured.getHeight()),
                            true);
                    bitmapCaptured.recycle();
                    bitmapCaptured = bitmapScaled;
                }

                // Crop Center Square
                if (bitmapCaptured.getHeight() > bitmapBorder.getHeight()) {
                    Bitmap bitmapCropped = Bitmap.createBitmap(bitmapCaptured, 0, (bitmapCaptured.getHeight() - bitmapBorder.getHeight()) / 2,
                            bitmapCaptured.getWidth(), bitmapBorder.getHeight());
                    bitmapCaptured.recycle();
                    bitmapCaptured = bitmapCropped;
                }

                // Create new bitmap with combined images and draw the images into that
                Bitmap bitmapFinal = Bitmap.createBitmap(bitmapCaptured.getWidth(), bitmapCaptured.getHeight(), bitmapCaptured.getConfig());
                Canvas canvas = new Canvas(bitmapFinal);
                Matrix matrix = new Matrix();
                canvas.drawBitmap(bitmapCaptured, matrix, null);
                canvas.drawBitmap(bitmapBorder, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

                // Only a scaled copy of the frame is recycled. The original stays in _images
                // because it is still displayed.
                bitmapCaptured.recycle();
                if (bitmapBorder != _images.get(_indexImageSelected)) {
                    bitmapBorder.recycle();
                }

                FileOutputStream fileStream = null;
                try {
                    fileStream = new FileOutputStream(_filePhotoCaptured);
                    // Writes JPEG at quality 90. A write failure is only logged, and the command
                    // below still runs with the same file.
                    bitmapFinal.compress(Bitmap.CompressFormat.JPEG, 90, fileStream);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (fileStream != null) {
                            fileStream.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                // The bitmap is freed once it has been compressed to disk, before the command
                // runs.
                bitmapFinal.recycle();

                // Execute Capture Command
                if (_momentsContainer.getCommandCaptured() != null && _momentsContainer.getCommandCaptured().canExecute(_filePhotoCaptured)) {
                    _momentsContainer.getCommandCaptured().execute(_filePhotoCaptured);
                }
            }
        });
    }

    private void cameraShow() {
        // Only asks for permission. cameraShow(false) builds the preview once propertyChange sees
        // the container's "permissions" change.
        this.cameraShow(true);
    }
    private void cameraShow(boolean requestPermission) {
        // initialize found no camera, so there is nothing to show or ask for.
        if (_cameraPosition == CAMERA_FACING_UNKNOWN) {
            return;
        }

        if (requestPermission) {
            // Request Permission
            if (_container.getCommandPermission() != null && _container.getCommandPermission().canExecute(Manifest.permission.CAMERA)) {
                // Returns even when no permission command exists, so in that case no preview is
                // built on this path.
                _container.getCommandPermission().execute(Manifest.permission.CAMERA);
            }
            return;
        }

        // Add Camera View
        _cameraView = new CustomView(getContext());
        // Index 0 places the preview behind the strip, the large image and the capture bar. The
        // selected frame in _viewImageSelected therefore overlays it, since both use the same
        // frame.
        _viewContent.addView(_cameraView, 0);
        _cameraView.setFrame(CustomView.Rect.fromLayoutParams(_viewImageSelected.getLayoutParams()));

        // Add Surface View
        final SurfaceView surfaceView = new SurfaceView(getContext());
        _cameraView.addView(surfaceView);
        // Starts at the camera view's full bounds. surfaceCreated resizes it once the preview size
        // is known.
        surfaceView.setLayoutParams(_cameraView.getBounds().toLayoutParams());

        // Add Surface Holder
        final SurfaceHolder holderCamera = surfaceView.getHolder();
        // The camera opens when the surface is created and is released when the surface is
        // destroyed, so its lifetime follows this SurfaceView.
        holderCamera.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                // Uses only the first camera whose facing matches. The break after the try ends
                // the search even if opening that camera threw.
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == _cameraPosition) {
                        // A RuntimeException from any step here is swallowed. If it came after
                        // Camera.open succeeded, _camera stays set and is used below.
                        try {
                            int deviceRotation = 0;
                            // Converts the display rotation constant to degrees for the formulas
                            // below.
                            switch (MainActivity.getSharedActivity().getWindowManager().getDefaultDisplay().getRotation()) {
                                case Surface.ROTATION_90:
                                    deviceRotation = 90;
                                    break;
                                case Surface.ROTATION_180:
                                    deviceRotation = 180;
                                    break;
                                case Surface.ROTATION_270:
                                    deviceRotation = 270;
                                    break;
                                default:
                                    deviceRotation = 0;
                                    break;
                            }

                            // Front example: sensor orientation 270 and display 0 give 270, then
                            // (360-270)%360 = 90.
                            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                _cameraRotation = (info.orientation + deviceRotation) % 360;
                                _cameraRotation = (360 - _cameraRotation) % 360;  // compensate the mirror

                            } else {
                                // Back example: orientation 90 and display 90 give (90-90+360)%360
                                // = 0.
                                _cameraRotation = (info.orientation - deviceRotation + 360) % 360;
                            }

                            _camera = Camera.open(i);
                            _camera.setDisplayOrientation(_cameraRotation);

                            // Scale to correct height
                            Camera.Size sizeDevice = _camera.getParameters().getPreviewSize();
                            CustomView.Rect frame = CustomView.Rect.fromLayoutParams(surfaceView.getLayoutParams());
                            // The height is the frame width times preview width over preview
                            // height. A 1280x720 preview in a 1000 px wide frame gives a height of
                            // 1777.
                            frame.size.height = (int) ((float) sizeDevice.width / (float) sizeDevice.height * (float) frame.width());
                            // Centres the taller surface vertically. In a 1000 px high camera view
                            // the origin is (1000-1777)/2 = -388, so the overflow is split above
                            // and below.
                            frame.origin.y = (_cameraView.getBounds().height() - frame.height()) / 2;
                            surfaceView.setLayoutParams(frame.toLayoutParams());
                        } catch (RuntimeException ex) {
                        }
                        break;
                    }
                }

                // If no matching camera opened, Camera.open() falls back to the first back-facing
                // camera; when there is none, or it cannot be opened either, there is no preview.
                if (_camera == null) {
                    try {
                        _camera = Camera.open();
                    } catch (RuntimeException ex) {
                    }
                }
                // With still no camera, the surface stays empty and capture does nothing.
                if (_camera == null) {
                    return;
                }
                try {
                    // If the holder cannot be attached, the camera is released at once rather than
                    // left open with no display.
                    _camera.setPreviewDisplay(holderCamera);
                } catch (IOException ex) {
                    _camera.release();
                    _camera = null;
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (_camera != null) {
                    // Preview starts only once the surface has a size. This callback can run more
                    // than once for the same surface.
                    _camera.startPreview();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (_camera != null) {
                    // Runs when the SurfaceView is detached, as cameraHide does, and frees the
                    // camera for the next cameraShow.
                    _camera.stopPreview();
                    _camera.release();
                    _camera = null;
                }
            }
        });
    }
    private void cameraHide() {
        if (_cameraView == null) {
            return;
        }
        // Removing the SurfaceView detaches it, which triggers surfaceDestroyed and releases the
        // camera.
        while (_cameraView.getChildCount() > 0) {
            _cameraView.removeViewAt(0);
        }
        _cameraView.removeFromSuperview();
        _cameraView = null;
    }

    // Inherited Base View
    @Override
    public void show() {
        super.show();
        // The preview appears only after the permission flow reports back.
        this.cameraShow();
    }
    @Override
    public void hide() {
        super.hide();
        // Removing the preview releases the camera whenever the screen is hidden.
        this.cameraHide();
    }
    @Override
    protected void loadView() {
        super.loadView();
        // Only ContainerImage children with a path that decodes become frames; all other children
        // are skipped. _images can therefore be shorter than the child list, or empty.
        if (_momentsContainer.getChildren() != null) {
            for (ContentContainer containerChild : _momentsContainer.getChildren()) {
                if (containerChild instanceof ContainerImage) {
                    ContainerImage containerImage = (ContainerImage) containerChild;
                    if (containerImage.getFilePathImage() == null) {
                        continue;
                    }
                    Bitmap bitmap = Styles.getBitmapFromFile(containerImage.getFilePathImage(), _viewContent.getBounds().size);
                    if (bitmap == null) {
                        continue;
                    }
                    _images.add(bitmap);
                }
            }
        }

        // Moves the content view out of the inherited scroll view into this view, at the scroll
        // view's frame, then drops the scroll view.
        _viewContent.removeFromSuperview();
        addView(_viewContent);
        _viewContent.setFrame(CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams()));
        _viewContent.setPadding(0, 0, 0, 0);
        this.removeView(_viewScroll);
        _viewScroll = null;

        // Fits four and a half thumbnails across with 2 px gaps. A width of 1080 with 3 images
        // gives (1080-8)/4.5 = 238.
        int squareSize = (int) ((this.getBounds().width() - (_images.size() + 1) * 2) / 4.5f);
        _viewScrollImages = new HorizontalScrollView(getContext());
        _viewContent.addView(_viewScrollImages);
        // The strip is 4 px taller than a thumbnail, leaving a 2 px margin above and below.
        CustomView.Rect frame = new CustomView.Rect(0, 0, _viewContent.getBounds().width(), squareSize + 4);
        _viewScrollImages.setLayoutParams(frame.toLayoutParams());

        _viewContentImages = new CustomView(getContext());
        _viewScrollImages.addView(_viewContentImages);
        _viewContentImages.setFrame(new CustomView.Rect(0, 0, (_images.size() * squareSize) + (_images.size() + 1) * 2, frame.height()));

        for (int i = 0; i < _images.size(); i++) {
            ImageView imageView = new ImageView(getContext());
            _viewContentImages.addView(imageView);
            _buttonsImages.add(imageView);
            // Thumbnail i starts at x = (square+2)*i+2. With a square of 238 they sit at 2, 242
            // and 482.
            imageView.setLayoutParams(new CustomView.Rect((squareSize + 2) * i + 2, 2, squareSize, squareSize).toLayoutParams());
            imageView.setImageBitmap(_images.get(i));
            imageView.setClickable(true);
            imageView.setOnClickListener(this);
            imageView.setBackgroundColor(Styles.colorGray2());

            View viewBorder = new View(getContext());
            _viewContentImages.addView(viewBorder);
            _buttonsBorders.add(viewBorder);
            // The border sits on top with the thumbnail's layout. It is not clickable, so taps
            // reach the thumbnail underneath.
            viewBorder.setLayoutParams(imageView.getLayoutParams());
            GradientDrawable drawableBorder = new GradientDrawable();
            drawableBorder.setStroke(Styles.ConvertDPToPX(1.0f), Styles.color1());
            drawableBorder.setColor(Color.TRANSPARENT);
            viewBorder.setBackground(drawableBorder);
            viewBorder.setClickable(false);
        }

        frame = CustomView.Rect.fromLayoutParams(_viewScrollImages.getLayoutParams());
        int originYNext = frame.bottom() + 2;
        _viewImageSelected = new ImageView(getContext());
        _viewContent.addView(_viewImageSelected);
        // The large image is a square the width of the view less 2 px on each side, placed 2 px
        // below the strip.
        frame = new CustomView.Rect(2, originYNext, this.getBounds().width() - 4, this.getBounds().width() - 4);
        _viewImageSelected.setLayoutParams(frame.toLayoutParams());

        Bitmap imageButtons = ((BitmapDrawable) getContext().getResources().getDrawable(R.drawable.button_photo_trigger)).getBitmap();

        originYNext = frame.bottom() + 2;
        _viewCapture = new CustomView(getContext());
        _viewContent.addView(_viewCapture);
        // The capture bar is just tall enough for the trigger image plus 4 px.
        _viewCapture.setFrame(new CustomView.Rect(0, originYNext, this.getBounds().width(), imageButtons.getHeight() + 4));
        _viewCapture.setBackgroundColor(Color.BLACK);

        // Calculate Space for Buttons
        if (_viewCapture.getFrame().bottom() > _viewContent.getBounds().height()) {
            int overlap = _viewCapture.getFrame().bottom() - _viewContent.getBounds().height();
            _viewCapture.setFrame(_viewCapture.getFrame().offset(0, -overlap));
            frame.size.height -= overlap;
            frame.size.width = frame.height();
            frame.origin.x = (_viewContent.getBounds().width() - frame.width()) / 2;
        } else {
            int extra = _viewContent.getBounds().height() - _viewCapture.getFrame().bottom();
            CustomView.Rect frameCapture = _viewCapture.getFrame();
            frameCapture.size.height += extra;
            _viewCapture.setFrame(frameCapture);
        }

        // Create Buttons
        _buttonCapture = baseViewCreateButtonWithImage(imageButtons);
        _viewCapture.addView(_buttonCapture);
        _buttonCapture.setCenter(new CustomView.Point(_viewCapture.getBounds().width() / 2, _viewCapture.getBounds().height() / 2));

        // The switch button is added only when there is more than one distinct facing. It is
        // centred between the capture button's right edge and the right edge of the bar.
        if (_cameraPositions.size() > 1) {
            _buttonPositionCamera = baseViewCreateButtonWithImage(R.drawable.button_camera_change);
            _viewCapture.addView(_buttonPositionCamera);
            _buttonPositionCamera.setCenter(new CustomView.Point(_buttonCapture.getFrame().right() + ((_viewCapture.getBounds().width() - _buttonCapture.getFrame().right()) / 2),
                    _viewCapture.getBounds().height() / 2));
        }
    }

    /**
     * Left empty; all layout is built once in loadView.
     */
    protected void baseTemplateUpdateLayout() {
    }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        _barNavigationLabelTitle.setText(R.string.MomentsNavigationTitle);
    }
    protected boolean baseTemplateLoadsBarTab() { return false; }
    protected boolean baseTemplateLoadsBarSocial() { return false; }
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        super.propertyChange(e);
        // Any "permissions" change from the container builds the preview directly, without making
        // a new request.
        if (e.getSource() == _container) {
            if ("permissions".equals(e.getPropertyName())) {
                this.cameraShow(false);
            }
        }
    }


    // Inherited Base Template
    @Override
    protected void initialize(Object propertyNewValue) {
        super.initialize(propertyNewValue);
        _momentsContainer = (ContainerMoments) propertyNewValue;

        _buttonsImages = new ArrayList<>();
        _buttonsBorders = new ArrayList<>();
        _images = new ArrayList<Bitmap>();
        // The loop keeps the first camera's facing unless a front camera appears, in which case
        // front is chosen. Cameras [back, front] give front; [back] alone gives back.
        _cameraPosition = CAMERA_FACING_UNKNOWN;
        _cameraPositions = new ArrayList<>();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT || _cameraPosition == CAMERA_FACING_UNKNOWN) {
                _cameraPosition = info.facing;
            }
            if (_cameraPositions.contains(info.facing) == false) {
                _cameraPositions.add(info.facing);
            }
        }
    }
    @Override
    public void load() {
        super.load();

        // Shows the first frame large and marks its thumbnail once loading is complete.
        this.updateSelectedImage();
    }
    /**
     * Set in initialize, then read by loadView and capture for the image children and the capture
     * command.
     */
    private ContainerMoments _momentsContainer;
}
