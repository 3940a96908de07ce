/*
 * Checks that each public static int of the holder classes resolves, through the app's Resources,
 * to a resource of the expected type whose entry name equals the field's name; the drawables must
 * also load.
 */
package cz.renrotix.securitycamera.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import cz.renrotix.securitycamera.AppTestBase;
import unnamed.DrawableIds;
import unnamed.ResourceIds3;
import unnamed.StringResources;
import unnamed.ViewIds;

/** The ids the holder classes give are the ids of the resources of the same name. */
public class ResourceIdsTest extends AppTestBase {

    @Test
    public void holderIdsNameTheirResources() throws Exception {
        Resources res = context.getResources();
        check(res, ViewIds.class, "id");
        check(res, StringResources.class, "string");
        check(res, ResourceIds3.class, "color");
        check(res, DrawableIds.class, "drawable");
        // Naming alone doesn't show a drawable can be built, so each drawable id is also loaded
        // here, failing with the field's name.
        for (Field f : DrawableIds.class.getFields()) {
            assertNotNull(f.getName(), context.getDrawable(f.getInt(null)));
        }
        assertNotNull(AnimatedVectorDrawableCompat.create(context, DrawableIds.ic_download_anim));
    }

    private static void check(Resources res, Class<?> holder, String type) throws IllegalAccessException {
        for (Field f : holder.getFields()) {
            // Only public static int fields count as ids; other constants are skipped.
            if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
            int id = f.getInt(null);
            // For example, a field named foo in ViewIds must resolve to "id/foo"; type and entry
            // are compared as one string, so a mismatch in either shows in one failure message.
            assertEquals(holder.getSimpleName() + "." + f.getName(), type + "/" + f.getName(),
                    res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id));
        }
    }
}
