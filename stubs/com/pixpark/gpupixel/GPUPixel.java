// Stand-in for GPUPixel's GPUPixel entry class: the stand-in renderer has no GPU context to set up.
package com.pixpark.gpupixel;

import android.content.Context;

public class GPUPixel {

    public static void Init(Context context) {
    }
}
