package meridian;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's own shadow makes ZoomButtonsController's constructor do nothing, which leaves the map buttons
 * (MapButtonsController) without their zoom controls; this one runs the framework's constructor.
 */
@Implements(ZoomButtonsController.class)
public class RealZoomButtonsController {
    @RealObject ZoomButtonsController real;

    @Implementation
    protected void __constructor__(View ownerView) {
        // Runs ZoomButtonsController(View) on the real object. ClassParameter selects that
        // constructor overload.
        Shadow.invokeConstructor(ZoomButtonsController.class, real, ClassParameter.from(View.class, ownerView));
    }
}
