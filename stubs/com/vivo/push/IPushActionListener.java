// Stands in for the Vivo push SDK's com.vivo.push.IPushActionListener (0: done).
package com.vivo.push;

public interface IPushActionListener {

    void onStateChanged(int state);
}
