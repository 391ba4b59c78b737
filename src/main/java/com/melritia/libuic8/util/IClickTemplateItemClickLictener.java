/*
 * Callback reporting a clicked FragmentDialogImage.LabelText together with an integer mode.
 */
package com.melritia.libuic8.util;

import com.melritia.libuic8.fragment.FragmentDialogImage;

public interface IClickTemplateItemClickLictener {
    void onTemplateItemClicked(FragmentDialogImage.LabelText clicked,int origMode);


}
