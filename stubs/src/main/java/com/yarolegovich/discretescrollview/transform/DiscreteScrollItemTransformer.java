// Replacement for discrete-scrollview's item transformer interface
// (com.yarolegovich.discretescrollview.transform): that library is not served. DiscreteScrollView calls
// transformItem for each visible item with its distance from the centre in item widths (0 = centred).
package com.yarolegovich.discretescrollview.transform;

import android.view.View;

public interface DiscreteScrollItemTransformer {
    void transformItem(View item, float position);
}
