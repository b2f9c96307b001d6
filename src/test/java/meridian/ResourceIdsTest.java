/*
 * Walks every nested type class of three R classes by reflection and looks each public field up by
 * its name and type in the application's resources. Each field that exists is read as a static int
 * and must resolve back to that same type and entry name. Fields with no matching resource are
 * skipped, and a final count shows that real checks ran.
 */
package meridian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The committed R classes and res/ agree: every R int whose resource exists resolves to its own type and name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {

    @Test
    public void everyCommittedIdNamesItsOwnResource() throws IllegalAccessException {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        int resolved = 0;
        for (Class<?> r : new Class<?>[] {org.gallelix.findnyp.R.class, meridian.app.R.class, meridian.lib.R.class}) {
            for (Class<?> type : r.getClasses()) {
                for (Field f : type.getFields()) {
                    String what = r.getName() + "." + type.getSimpleName() + "." + f.getName();
                    // getIdentifier gives 0 for a name and type absent from the package, so the
                    // int is never compared.
                    if (res.getIdentifier(f.getName(), type.getSimpleName(), pkg) == 0) continue; // not in res/
                    int id = f.getInt(null);
                    assertEquals(what, type.getSimpleName(), res.getResourceTypeName(id));
                    assertEquals(what, f.getName(), res.getResourceEntryName(id));
                    resolved++;
                }
            }
        }
        // If every lookup returned 0, for example under a wrong package name, the loop would check
        // nothing and still pass; this count stops that.
        assertTrue("resources resolved: " + resolved, resolved > 100);
    }
}
