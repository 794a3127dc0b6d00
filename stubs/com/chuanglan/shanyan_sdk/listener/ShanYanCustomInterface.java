// Stands in for the Shanyan one-tap login SDK (com.chuanglan.shanyan_sdk): a custom view's click on the login page.
package com.chuanglan.shanyan_sdk.listener;

import android.content.Context;
import android.view.View;

public interface ShanYanCustomInterface {
    void onClick(Context context, View view);
}
