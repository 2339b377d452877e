package com.app.rtt.viewer;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs the platform's own ZoomButtonsController constructor, which Robolectric's shadow skips while it
 * leaves the class's other methods real: osmdroid's MapView calls them as soon as it gets a tile source.
 */
@Implements(ZoomButtonsController.class)
public class RealZoomButtonsController {
	@RealObject
	private ZoomButtonsController real;

	@Implementation
	protected void __constructor__(View ownerView) {
		Shadow.invokeConstructor(ZoomButtonsController.class, real, ClassParameter.from(View.class, ownerView));
	}
}
