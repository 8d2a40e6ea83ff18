/*
 * Checks how the app plugs into Glide. The manifest must declare exactly one module, a
 * GlideConfiguration. A ClearingTarget must keep the request Glide gives it in the RequestRef it
 * was built with. getSize must report the original size to its callback and then throw.
 */
package com.mivorio.dev628657.app615407;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void glideFindsTheModuleInTheManifest() {
        // ManifestParser builds the modules named in the app manifest's meta-data.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    @Test
    public void targetKeepsItsRequestInTheRef() {
        RequestRef ref = new RequestRef();
        ClearingTarget<GlideDrawable> target = new ClearingTarget<>(ref);
        // The file does not exist and the size is fixed at 10 by 10. Only the request being
        // attached is checked, not whether the load succeeds.
        Glide.with(context).load("file:///none.jpg").override(10, 10).into(target);
        assertNotNull(ref.getRequest());
        // The ref and the target return the same request object.
        assertSame(ref.getRequest(), target.getRequest());
    }

    @Test
    public void getSizeReportsTheOriginalSizeThenThrows() {
        final int[] size = new int[2];
        try {
            // The callback records both values before getSize throws, so the catch can check what
            // was reported.
            new ClearingTarget<Object>(new RequestRef()).getSize(new SizeReadyCallback() {
                @Override
                public void onSizeReady(int width, int height) {
                    size[0] = width;
                    size[1] = height;
                }
            });
            throw new AssertionError("getSize returned");
        } catch (IllegalArgumentException expected) {
            assertEquals(Target.SIZE_ORIGINAL, size[0]);
            assertEquals(Target.SIZE_ORIGINAL, size[1]);
        }
    }
}
