// Stand-in for the view animation helper library, which no registry here serves: it sets the alpha.
package com.viewanim.helper;

import android.view.View;

public class ViewAlpha {

    public static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
