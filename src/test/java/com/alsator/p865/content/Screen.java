package com.alsator.p865.content;

import android.view.View;
import android.view.ViewGroup;

import com.alsator.p865.AppRun;
import com.alsator.p865.view.templates.ContainerPreviewBaseTemplate;

import java.lang.reflect.Field;

/**
 * What the content tests need beyond AppRun: the icon buttons of the shown screen (they carry no text, so they are
 * found by the template's own field for them), scrolling a list as a swipe does, and the shown view of a class.
 */
final class Screen {

	private Screen() {
	}

	/** The shown view a shown template keeps in the field with this name (e.g. "_buttonSearch"). */
	static View button(AppRun app, String fieldName) {
		// Searches from the root, depth first; the first shown match wins.
		View found = find(app.root(), fieldName);
		if (found == null)
			throw new AssertionError("no shown view in a field " + fieldName);
		return found;
	}

	private static View find(View view, String fieldName) {
		// A hidden view and everything under it are skipped, so templates kept off screen never
		// match.
		if (!view.isShown())
			return null;
		// getDeclaredField sees only one class's own fields, so each superclass below View is
		// tried in turn.
		for (Class<?> c = view.getClass(); c != null && c != View.class; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				Object value = field.get(view);
				// A field that is null, not a view, or hidden falls through to the children.
				if (value instanceof View && ((View) value).isShown())
					return (View) value;
			} catch (NoSuchFieldException e) {
				// not declared at this level
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View result = find(((ViewGroup) view).getChildAt(i), fieldName);
				if (result != null)
					return result;
			}
		return null;
	}

	/** Swipes the shown list up until the preview of the item with the title is on screen, and returns it. */
	static View scrollToPreview(AppRun app, String title) {
		// The private overload's null means not yet on screen; after scrolling, the public one
		// throws if the preview is still missing.
		app.scrollUntil(() -> preview(app.root(), title) != null);
		return preview(app, title);
	}

	/** The shown preview of the content item with the title (for a preview that shows an image, not the title). */
	static View preview(AppRun app, String title) {
		View found = preview(app.root(), title);
		if (found == null)
			throw new AssertionError("no shown preview of " + title);
		return found;
	}

	private static View preview(View view, String title) {
		if (!view.isShown())
			return null;
		// Only previews with a click listener count, so what is returned can be tapped.
		if (view instanceof ContainerPreviewBaseTemplate && view.hasOnClickListeners()
				&& title.equals(((ContainerPreviewBaseTemplate) view).getContainer().getTitle()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View result = preview(((ViewGroup) view).getChildAt(i), title);
				if (result != null)
					return result;
			}
		return null;
	}
}
