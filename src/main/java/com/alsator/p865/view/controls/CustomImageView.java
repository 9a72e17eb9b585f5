package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * Image view that shows its image and background clipped to a circle, used for user photos and icons.
 */
public class CustomImageView extends ImageView {

	private final Path _path = new Path();

	public CustomImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on each draw so the circle follows size changes. The Path object is
		// reused so that onDraw allocates nothing.
		_path.reset();
		// The radius is half the shorter side, so a 200x100 view gets a centred circle of radius
		// 50.
		_path.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// The clip has to be in place before super.onDraw, so that the image is drawn inside it.
		canvas.clipPath(_path);
		super.onDraw(canvas);
	}
}
